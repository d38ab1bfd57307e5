package com.evdedex.infra;

/**
 * Something that holds SDK data and can remove it all (on logout).
 */
public interface Clearable {
    void clear();
}
