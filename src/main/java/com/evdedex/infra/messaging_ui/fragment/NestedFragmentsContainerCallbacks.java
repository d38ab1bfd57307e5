/*
 * Declares the callbacks a nested fragment uses to ask its hosting container to close fragments,
 * switch toolbar and display modes, and report survey ratings. It also provides a nested
 * implementation whose every method does nothing, which can serve as a default receiver.
 */
package com.evdedex.infra.messaging_ui.fragment;

import androidx.annotation.StringRes;

public interface NestedFragmentsContainerCallbacks {

    /**
     * Calls through this class are silently ignored, so nothing is sent or shown.
     */
    class NullNestedFragmentsContainerCallbacks implements NestedFragmentsContainerCallbacks{

        @Override
        public void sendCSAT(int starsNumber, int yesNoValue) {

        }

        @Override
        public void onSurveySubmitted(String conversationId, int starRating) {

        }

        @Override
        public void slideOutFragment() {

        }

        @Override
        public void slideOutFeedbackFragment() {

        }

        @Override
        public void setSecureFormMode(boolean isCityDemo, String formTitle) {

        }

        @Override
        public void slideOutSecureFormFragment() {

        }

        @Override
        public void slideOutCobrowseFragment() {

        }

        @Override
        public void setFullImageMode(boolean demoMode) {

        }

        @Override
        public void setCaptionPreviewMode(boolean isCaptionPreviewMode, String caption) {

        }

        @Override
        public void showCobrowseToolbar(int stringResTitle) {

        }
    }

    /**
     * Parameter names differ from the nested class's overrides (conversationNumber versus
     * yesNoValue, surveyId versus conversationId); only the order and types of parameters bind an
     * override.
     */
    void sendCSAT(int starsNumber, int conversationNumber);
    void onSurveySubmitted(String surveyId, int starsNumber);
    void slideOutFragment();
    void slideOutFeedbackFragment();
    void slideOutSecureFormFragment();
    void slideOutCobrowseFragment();
    void setSecureFormMode(boolean isOpen, String topbarTitle);
    /**
     * Lint checks that callers pass a string resource id here; the nested override does not repeat
     * the annotation.
     */
    void showCobrowseToolbar(@StringRes int stringResTitle);
    void setFullImageMode(boolean demoMode);
    void setCaptionPreviewMode(boolean isCaptionPreviewMode, String caption);
}
