package com.evdedex.infra.utils;

import com.evdedex.infra.log.LPLog;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;

/**
 * Reads the consumer's ids from the JWT that the IDP issues: its subject is the consumer id, and
 * the claim "original_consumer_id" the id the consumer had before a step-up.
 */
public class TokenUtils {

    private static final String TAG = "TokenUtils";
    private static final String CLAIM_ORIGINAL_CONSUMER_ID = "original_consumer_id";

    public static String getConsumerUserId(String jwt) {
        JWTClaimsSet claims = getClaims(jwt);
        return claims == null ? null : claims.getSubject();
    }

    public static String getOriginalConsumerIdFromJWT(String jwt) {
        JWTClaimsSet claims = getClaims(jwt);
        try {
            return claims == null ? null : claims.getStringClaim(CLAIM_ORIGINAL_CONSUMER_ID);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    private static JWTClaimsSet getClaims(String jwt) {
        if (jwt == null) {
            return null;
        }
        try {
            return JWTParser.parse(jwt).getJWTClaimsSet();
        } catch (java.text.ParseException e) {
            LPLog.INSTANCE.w(TAG, "Can't read the JWT's claims", e);
            return null;
        }
    }
}
