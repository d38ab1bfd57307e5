/*
 * Keeps one process-wide record of the brands and targets now in the foreground, as two
 * independent concurrent sets. register adds to both sets; unregisterAll clears both, while every
 * other unregister call changes only its own set.
 */
package com.evdedex.infra;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which brands and targets the host app has in the foreground.
 */
public class ForegroundService implements ForegroundServiceInterface {

    private static final ForegroundService sInstance = new ForegroundService();

    /**
     * ConcurrentHashMap key sets let any thread register and query at the same time. They reject
     * null, so register with a null brand or target throws NullPointerException.
     */
    private final Set<String> mBrands = ConcurrentHashMap.newKeySet();
    private final Set<String> mTargets = ConcurrentHashMap.newKeySet();

    public static ForegroundService getInstance() {
        return sInstance;
    }

    @Override
    public void register(String brandId, String target) {
        mBrands.add(brandId);
        mTargets.add(target);
    }

    @Override
    public void unregisterBrand(String brandId) {
        mBrands.remove(brandId);
    }

    @Override
    public void unregisterAll() {
        mBrands.clear();
        mTargets.clear();
    }

    @Override
    public boolean isBrandForeground() {
        return !mBrands.isEmpty();
    }

    @Override
    public boolean isBrandForeground(String brandId) {
        // The null check comes first because contains(null) on these sets throws
        // NullPointerException.
        return brandId != null && mBrands.contains(brandId);
    }

    @Override
    public boolean isTargetForeground(String target) {
        return target != null && mTargets.contains(target);
    }

    @Override
    public void unregisterTarget(String target) {
        mTargets.remove(target);
    }
}
