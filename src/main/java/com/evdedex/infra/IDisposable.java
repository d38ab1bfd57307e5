/*
 * Declares a single dispose call for objects that release what they hold.
 */
package com.evdedex.infra;

public interface IDisposable {
    void dispose();
}
