package com.evdedex.messaging.controller;

import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.model.Consumer;
import com.evdedex.messaging.controller.connection.IConnectionParamsCache;
import com.evdedex.messaging.model.AmsAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The brands' accounts: their authentication, connection parameters and token.
 */
public class AccountsController {

    private final Map<String, AmsAccount> mAccounts = new ConcurrentHashMap<>();

    /**
     * Null until the brand was moved to the foreground once.
     */
    public AmsAccount getAccount(String brandId) {
        return brandId == null ? null : mAccounts.get(brandId);
    }

    public AmsAccount addAccount(String brandId) {
        AmsAccount account = mAccounts.get(brandId);
        if (account == null) {
            account = new AmsAccount(brandId);
            mAccounts.put(brandId, account);
        }
        return account;
    }

    public IConnectionParamsCache getConnectionParamsCache(String brandId) {
        AmsAccount account = getAccount(brandId);
        return account == null ? null : account.getConnectionParamsCache();
    }

    /**
     * The domain of the brand's service, as the CSDS gave it; null when unknown.
     */
    public String getServiceUrl(String brandId, String service) {
        IConnectionParamsCache cache = getConnectionParamsCache(brandId);
        return cache == null ? null : cache.getServiceDomain(service);
    }

    public LPAuthenticationParams getLPAuthenticationParams(String brandId) {
        AmsAccount account = getAccount(brandId);
        return account == null ? null : account.getLPAuthenticationParams();
    }

    /**
     * The pins of the host's "domain;pin" entries, for requests to the brand's services.
     */
    public List<String> getCertificatePinningKeys(String brandId) {
        List<String> pins = new ArrayList<>();
        LPAuthenticationParams params = getLPAuthenticationParams(brandId);
        if (params != null) {
            for (String entry : params.getCertificatePinningKeys()) {
                pins.add(entry.substring(entry.indexOf(';') + 1));
            }
        }
        return pins;
    }

    /**
     * The consumer's LP token; null before the login.
     */
    public String getToken(String brandId) {
        AmsAccount account = getAccount(brandId);
        Consumer consumer = account == null ? null : account.getConsumerManager().getActiveConsumer();
        return consumer == null ? null : consumer.getLpToken();
    }
}
