/*
 * Declares registering a brand with a target, checking foreground state by brand, by target or for
 * a brand in general, and removing registrations by brand, by target or all at once.
 */
package com.evdedex.infra;

public interface ForegroundServiceInterface {
    void register(String brandId, String target);

    void unregisterBrand(String brandId);

    void unregisterAll();

    boolean isBrandForeground();

    boolean isBrandForeground(String brandId);

    boolean isTargetForeground(String target);

    void unregisterTarget(String target);
}
