package com.evdedex.infra;

/**
 * A unit of SDK work that runs when execute is called.
 */
public interface Command {
    void execute();
}
