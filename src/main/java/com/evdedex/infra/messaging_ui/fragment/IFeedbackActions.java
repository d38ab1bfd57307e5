package com.evdedex.infra.messaging_ui.fragment;

/**
 * The actions of the feedback (survey) screen that the conversation screen hands to its host.
 */
public interface IFeedbackActions {
}
