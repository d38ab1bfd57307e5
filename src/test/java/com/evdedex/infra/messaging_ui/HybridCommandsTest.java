/*
 * Checks the hybrid commands that let a host app open the camera, photo picker or file chooser and
 * toggle read-only mode. A command either answers its callback with an error, or answers "ok" and
 * reaches the host listener through a broadcast receiver registered in setUp. Both the callback
 * and the listener append to one list, and run() idles the main looper and then drains it, so each
 * test compares the order of everything heard. Sharing is allowed only through two app-level
 * preferences plus a configuration flag.
 */
package com.evdedex.infra.messaging_ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.os.Looper;

import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.LPConversationsHistoryStateToDisplay;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.auth.LPAuthenticationType;
import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.messaging_ui.hybrid.MessagingUICommands;
import com.evdedex.infra.messaging_ui.hybrid.actions.HybridSDKActions;
import com.evdedex.infra.messaging_ui.hybrid.actions.broadcast.OnHybridSDKActionListener;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException;
import com.evdedex.stubs.AndroidKeyStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class HybridCommandsTest {

    private Application app;
    /**
     * Shared record of callback answers and listener calls, in arrival order; run() empties it
     * after each check.
     */
    private final List<String> heard = new ArrayList<>();

    /** The host's listener, behind the SDK's receiver. */
    private final OnHybridSDKActionListener listener = new OnHybridSDKActionListener() {
        @Override
        public void openCamera() {
            heard.add("camera");
        }

        @Override
        public void openPhotoPicker() {
            heard.add("photo picker");
        }

        @Override
        public void openFileChooser() {
            heard.add("file chooser");
        }

        @Override
        public void onReadOnlyModeChanged(boolean isReadOnlyMode) {
            heard.add("read only " + isReadOnlyMode);
        }
    };

    /** The answers of commands: "ok" or the exception's class. */
    private final ICallback<Unit, HybridSDKException> callback = new ICallback<Unit, HybridSDKException>() {
        @Override
        public void onSuccess(Unit value) {
            heard.add("ok");
        }

        @Override
        public void onError(HybridSDKException error) {
            heard.add(error.getClass().getSimpleName());
        }
    };

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        MessagingFactory.getInstance().init(app);
        // Preferences and configuration are wiped so sharing flags from another test never leak
        // in, before csds_url is set again.
        PreferenceManager.getInstance().clearAll();
        Configuration.clearAll();
        Configuration.set(com.evdedex.infra.messaging.R.string.csds_url, "localhost:1"); // no server: stays offline
        // The receiver wraps listener and is registered on the application, so broadcasts from the
        // commands reach the host side.
        BroadcastReceiver receiver = HybridSDKActions.createHybridActionsReceiver(listener);
        HybridSDKActions.registerHybridActionsReceiver(app, receiver);
    }

    @After
    public void tearDown() {
        ForegroundService.getInstance().unregisterAll();
    }

    /**
     * Brings brand-h to the foreground with sign-up authentication and the given history state;
     * OPEN lets commands run, CLOSE makes them fail with
     * IncorrectConversationHistoryStateException.
     */
    private void show(LPConversationsHistoryStateToDisplay state) {
        MessagingFactory.getInstance().getController().moveToForeground("brand-h", new LPAuthenticationParams(LPAuthenticationType.SIGN_UP),
                new ConversationViewParams(state));
    }

    /**
     * Turns on both the kill-switch and the site-settings photo sharing preference at app level,
     * which the media tests set before expecting success.
     */
    private void allowSharing() {
        PreferenceManager.getInstance().setBooleanValue(PreferenceManager.KILL_SWITCH_PHOTO_SHARING_ENABLED_PREFERENCE_KEY, PreferenceManager.APP_LEVEL_PREFERENCES, true);
        PreferenceManager.getInstance().setBooleanValue(PreferenceManager.SITE_SETTINGS_PHOTO_SHARING_ENABLED_PREFERENCE_KEY, PreferenceManager.APP_LEVEL_PREFERENCES, true);
    }

    /**
     * Idles the main looper first so pending broadcasts reach the listener, then returns a copy of
     * what was heard and clears the list.
     */
    private List<String> run() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<>(heard);
        heard.clear();
        return result;
    }

    @Test
    public void readOnlyModeReachesTheListener() {
        show(LPConversationsHistoryStateToDisplay.OPEN);
        MessagingUICommands.changeReadOnlyMode(true, callback);
        assertEquals("[ok, read only true]", run().toString());

        show(LPConversationsHistoryStateToDisplay.CLOSE);
        MessagingUICommands.changeReadOnlyMode(false, callback);
        assertEquals("[IncorrectConversationHistoryStateException]", run().toString());
    }

    @Test
    public void mediaCommandsReachTheListener() {
        show(LPConversationsHistoryStateToDisplay.OPEN);
        allowSharing();
        MessagingUICommands.openCamera(callback);
        MessagingUICommands.openFileChooser(callback);
        MessagingUICommands.openPhotoPicker(callback);
        // The three "ok" answers come first, then the listener calls in the order the commands
        // were issued.
        assertEquals("[ok, ok, ok, camera, file chooser, photo picker]", run().toString());
    }

    @Test
    public void eachFailedCheckIsItsOwnError() {
        MessagingUICommands.openCamera(callback); // not in the foreground
        assertEquals("[HybridSDKException]", run().toString());

        // Sharing preferences are still cleared here, yet the closed history state is what fails,
        // so that check comes before the sharing ones.
        show(LPConversationsHistoryStateToDisplay.CLOSE);
        MessagingUICommands.openCamera(callback);
        assertEquals("[IncorrectConversationHistoryStateException]", run().toString());

        show(LPConversationsHistoryStateToDisplay.OPEN);
        MessagingUICommands.openCamera(callback); // kill switch not set
        assertEquals("[FileSharingNotSupportedException]", run().toString());

        // Kill switch on but site setting off: the file chooser fails on the site-settings check
        // instead.
        PreferenceManager.getInstance().setBooleanValue(PreferenceManager.KILL_SWITCH_PHOTO_SHARING_ENABLED_PREFERENCE_KEY, PreferenceManager.APP_LEVEL_PREFERENCES, true);
        PreferenceManager.getInstance().setBooleanValue(PreferenceManager.SITE_SETTINGS_PHOTO_SHARING_ENABLED_PREFERENCE_KEY, PreferenceManager.APP_LEVEL_PREFERENCES, false);
        MessagingUICommands.openFileChooser(callback);
        assertEquals("[PhotoSharingSiteSettingsNotSupportedException]", run().toString());

        allowSharing();
        // Both preferences allow sharing, so only the enable_photo_sharing configuration flag set
        // to false is left to fail the photo picker.
        Configuration.set(R.bool.enable_photo_sharing, false);
        MessagingUICommands.openPhotoPicker(callback);
        assertEquals("[PhotoSharingNotSupportedException]", run().toString());
    }
}
