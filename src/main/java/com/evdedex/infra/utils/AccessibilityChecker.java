/*
 * Reports whether touch exploration is switched on, reading it from the Context's
 * AccessibilityManager afresh on each call.
 */
package com.evdedex.infra.utils;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityChecker {

    public static boolean exploreByTouchEnabled(Context ctx) {
        AccessibilityManager am = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am.isTouchExplorationEnabled();
    }
}
