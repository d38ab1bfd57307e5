package com.evdedex.infra.statemachine.interfaces;

/**
 * An event of a state machine, as scheduled by an IEventScheduler.
 */
public interface IEvent {
}
