package com.evdedex.infra.statemachine.interfaces;

/**
 * An interface representing event/action scheduling for state machine
 */
public interface IEventScheduler {

    /**
     * Schedule an event after a delay
     * @param event The event to schedule
     * @param delayInMilliseconds The delay in milliseconds
     * @return Cancelable The result that can be used for cancel
     */
    Cancelable schedule(IEvent event, long delayInMilliseconds);

    /**
     * Shutdown the event scheduler.
     */
    void shutdown();

    /**
     * An interface describing an object that can be canceled
     */
    interface Cancelable {

        /**
         * Cancel the scheduling of the event
         */
        void cancel();
    }
}
