/*
 * Opens the co-browse call screen through its own intent builder and checks what it shows and how
 * it leaves. A call with a dialog id collapses to picture-in-picture on back, up or leaving, while
 * one without a dialog id just finishes. Broadcasts sent during the call become javascript: URLs
 * that press buttons in the call page's WebView, and an end-call broadcast closes the screen only
 * for its own dialog. A new intent for another dialog replaces the call in place, and recreation
 * keeps the dialog and the active co-browse state until the screen is closed and destroyed.
 */
package com.evdedex.infra.messaging_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.LPConversationsHistoryStateToDisplay;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.auth.LPAuthenticationType;
import com.evdedex.infra.messaging_ui.activity.CobrowseActivity;
import com.evdedex.infra.messaging_ui.fragment.CobrowseFragment;
import com.evdedex.infra.messaging_ui.utils.cobrowse.CobrowseUtils;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.background.CoBrowseManager;
import com.evdedex.stubs.AndroidKeyStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CobrowseScreenTest {

    /**
     * Page the WebView is expected to load; the replacement test appends "2" to get a distinct
     * second URL.
     */
    private static final String URL = "https://call.example/session/1";
    private Application app;

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        MessagingFactory.getInstance().init(app);
        // Sets the CSDS URL configuration to localhost:1 after the factory init, so the tests run
        // against a local address.
        com.evdedex.infra.configuration.Configuration.set(com.evdedex.infra.messaging.R.string.csds_url, "localhost:1");
    }

    @After
    public void tearDown() {
        ForegroundService.getInstance().unregisterAll();
    }

    /**
     * Builds the intent from a throwaway host activity, since newIntent needs a context, then
     * fully sets up the call screen; isVideoCall decides the "Video call" or "Voice call" title.
     */
    private ActivityController<CobrowseActivity> open(String dialogId, boolean isVideoCall) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = CobrowseActivity.newIntent(host, URL, dialogId, "brand-co", isVideoCall);
        return Robolectric.buildActivity(CobrowseActivity.class, intent).setup();
    }

    /**
     * The call screen adds its fragment under the tag "CobrowseFragment", and that fragment's root
     * view is the WebView.
     */
    private static WebView webView(CobrowseActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("CobrowseFragment");
        return (WebView) fragment.getView();
    }

    /**
     * Runs everything queued on the main looper, so broadcasts and posted work are delivered
     * before an assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensTheCallPageWithItsTitle() {
        // the conversation the host showed: the call screen brings its brand back to the foreground
        MessagingFactory.getInstance().getController().moveToForeground("brand-co", new LPAuthenticationParams(LPAuthenticationType.SIGN_UP),
                new ConversationViewParams(LPConversationsHistoryStateToDisplay.OPEN));
        // Clearing registrations right away means the isBrandForeground check below passes only if
        // opening the call screen registers the brand again.
        ForegroundService.getInstance().unregisterAll();

        CobrowseActivity activity = open("dialog-1", true).get();
        assertEquals("Video call", activity.getTitle().toString());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Exactly one fragment, and the WebView has loaded URL unchanged.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(URL, shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(CoBrowseManager.instance.isCobrowseActive("brand-co"));
        assertTrue(ForegroundService.getInstance().isBrandForeground("brand-co"));

        // The toolbar's title is the last TextView child found; it must be flagged as an
        // accessibility heading.
        TextView title = null;
        android.view.ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                title = (TextView) toolbar.getChildAt(i);
            }
        }
        assertTrue(ViewCompat.isAccessibilityHeading(title));
        assertEquals("Voice call", open("dialog-2", false).get().getTitle().toString());
    }

    @Test
    public void backUpAndHomeCollapseToPictureInPicture() {
        CobrowseActivity back = open("dialog-1", true).get();
        // A call with a dialog id treats back as a request to shrink into picture-in-picture, so
        // the activity stays alive.
        back.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(back.isInPictureInPictureMode());
        assertFalse(back.isFinishing());

        CobrowseActivity up = open("dialog-1", false).get();
        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(up.onOptionsItemSelected(home));
        assertTrue(up.isInPictureInPictureMode());

        ActivityController<CobrowseActivity> homeController = open("dialog-1", false);
        // userLeaving simulates the user pressing Home, which also enters picture-in-picture.
        homeController.userLeaving();
        assertTrue(homeController.get().isInPictureInPictureMode());

        // in the window the toolbar and the consumer's own views hide; back out, they show
        CobrowseActivity activity = homeController.get();
        // Calling the callback directly stands in for the system; after idling, the action bar is
        // hidden and the last script loaded into the page ends with style.opacity=0.0.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        idle();
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().endsWith("style.opacity=0.0"));
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void withoutADialogTheScreenCloses() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = CobrowseActivity.newIntent(host, URL, "dialog-1", "brand-co", false);
        // Dropping the cobrowse.dialog_id extra leaves the screen without a dialog: back then
        // finishes it, with no picture-in-picture and no fragment ever added.
        intent.removeExtra("cobrowse.dialog_id");
        CobrowseActivity activity = Robolectric.buildActivity(CobrowseActivity.class, intent).setup().get();
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isInPictureInPictureMode());
        assertTrue(activity.isFinishing());
        assertEquals(0, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void pictureInPictureButtonsDriveTheCallPage() {
        CobrowseActivity activity = open("dialog-1", true).get();
        WebView page = webView(activity);
        // Each broadcast is limited to the app's own package; after idling, the page's last loaded
        // URL is a script that clicks the matching control, here the first element with class
        // cobrowse-mute-button.
        app.sendBroadcast(new Intent("action.mute_mic").setPackage(app.getPackageName()));
        idle();
        assertEquals("javascript:document.getElementsByClassName(\"cobrowse-mute-button\")[0].click()", shadowOf(page).getLastLoadedUrl());
        app.sendBroadcast(new Intent("action.flip_camera").setPackage(app.getPackageName()));
        idle();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("cobrowse-flip-camera-button"));
        app.sendBroadcast(new Intent("action.mute_video").setPackage(app.getPackageName()));
        idle();
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("cobrowse-video-button"));

        // An end-call broadcast carrying another dialog.id is ignored; only the one naming
        // dialog-1 finishes the screen.
        app.sendBroadcast(new Intent("action.end_call").setPackage(app.getPackageName()).putExtra("dialog.id", "other-dialog"));
        idle();
        assertFalse(activity.isFinishing());
        app.sendBroadcast(new Intent("action.end_call").setPackage(app.getPackageName()).putExtra("dialog.id", "dialog-1"));
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherDialogReplacesTheCallAndRecreationKeepsIt() {
        ActivityController<CobrowseActivity> controller = open("dialog-1", true);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Delivers a new intent for dialog-2 as a voice call with URL plus "2"; the same activity
        // updates its title, intent and loaded page.
        controller.newIntent(CobrowseActivity.newIntent(host, URL + "2", "dialog-2", "brand-co", false));
        idle();
        CobrowseActivity activity = controller.get();
        assertEquals("Voice call", activity.getTitle().toString());
        assertEquals("dialog-2", activity.getIntent().getStringExtra("cobrowse.dialog_id"));
        assertEquals(URL + "2", shadowOf(webView(activity)).getLastLoadedUrl());

        // After recreation there is still a single fragment, back still enters picture-in-picture,
        // and co-browse stays active for the brand.
        controller.recreate();
        CobrowseActivity recreated = controller.get();
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
        recreated.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(recreated.isInPictureInPictureMode()); // the dialog id survived
        assertTrue(CoBrowseManager.instance.isCobrowseActive("brand-co")); // and the call

        // Closing silently finishes the screen; once it is destroyed, co-browse is no longer
        // active for the brand.
        CobrowseUtils.closeCobrowseActivitySilently(app);
        idle();
        assertTrue(recreated.isFinishing());
        controller.destroy();
        assertFalse(CoBrowseManager.instance.isCobrowseActive("brand-co"));
    }
}
