package com.evdedex.infra.messaging_ui.fragment;

import androidx.annotation.StringRes;

/**
 * Callbacks from the conversation fragment to its host for toggling UI modes and updating the
 * toolbar.
 */
public interface ConversationFragmentCallbacks {

    void setFeedBackMode(boolean mode, IFeedbackActions listener);

    void onSurveySubmitted(IFeedbackActions listener);

    void setSecureFormMode(boolean mode, String formId);

    void setFullImageMode(boolean mode);

    void setCaptionPreviewMode(boolean mode, String fileName);

    /**
     * stringRes must be a string resource id, as the annotation requires.
     */
    void showCobrowseToolbar(@StringRes int stringRes);

    void hideCobrowseToolbar();

    /**
     * Corectly hides / shows the Conversation Toolbar
     * @param displayState display state
     */
    void hideConversationToolBar(boolean displayState);

    /**
     * Update agent details in conversation history tool bar
     * @param agentDisplayName agent name
     * @param avatarUrl agent avatar
     */
    void updateAgentDetails(String agentDisplayName, String avatarUrl);

    /**
     * Update agent typing indicator in conversation history tool bar
     * @param isTyping agent typing status
     */
    void updateAgentTypingIndication(boolean isTyping);

    /**
     * Updates the current conversation agent id.
     */
    void updateCurrentConversationAgentId(String agentId);

    /**
     * No-op implementation: every method ignores its arguments and returns at once, so calls
     * through it change nothing. Any method added to the interface needs an empty override here,
     * or this class stops compiling.
     */
    class NullConversationFragmentCallbacks implements ConversationFragmentCallbacks {

        @Override
        public void setFeedBackMode(boolean mode, IFeedbackActions listener) {

        }

        @Override
        public void onSurveySubmitted(IFeedbackActions iFeedbackActions) {
        }

        @Override
        public void setSecureFormMode(boolean mode, String formId) {

        }

        @Override
        public void setFullImageMode(boolean mode) {

        }

        @Override
        public void setCaptionPreviewMode(boolean mode, String fileName) {

        }

        @Override
        public void showCobrowseToolbar(int stringRes) {

        }

        @Override
        public void hideCobrowseToolbar() {

        }

        @Override
        public void hideConversationToolBar(boolean displayState) {

        }

        @Override
        public void updateAgentDetails(String agentDisplayName, String avatarUrl) {

        }

        @Override
        public void updateAgentTypingIndication(boolean isTyping) {

        }

        @Override
        public void updateCurrentConversationAgentId(String agentId) {

        }
    }

}
