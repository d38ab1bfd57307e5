/*
 * Runs the steps a host app takes with the SDK under Robolectric with native graphics, and prints
 * each result with an [example] prefix. The one test method sets up logging and
 * AndroidKeyStoreStandIn, starts a StandInServer, initialises MessagingFactory, points the CSDS
 * setting at the server and brings the brand to the foreground. It waits on a latch for the first
 * connection or error callback. It then opens and closes CobrowseActivity, writes a dialog row
 * into lp_infra_tables.db, and sends a captioned photo through CaptionPreviewFragment, reading
 * back what the server received. idle lets posted and delayed main-looper work run between the
 * steps.
 */
package com.evdedex.example;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.evdedex.api.EvdeDexCallback;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.Infra;
import com.evdedex.infra.LPConversationsHistoryStateToDisplay;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.auth.LPAuthenticationType;
import com.evdedex.infra.configuration.Configuration;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.log.LogLevel;
import com.evdedex.infra.log.TestLoggingDelegate;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.messaging.R;
import com.evdedex.infra.messaging_ui.activity.CobrowseActivity;
import com.evdedex.infra.messaging_ui.fragment.CaptionPreviewFragment;
import com.evdedex.infra.messaging_ui.utils.cobrowse.CobrowseUtils;
import com.evdedex.messaging.LpError;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.background.CoBrowseManager;
import com.evdedex.stubs.AndroidKeyStoreStandIn;
import com.evdedex.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example host app: does what an app that embeds the SDK does, under Robolectric, and prints
 * what each step returned. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHostApp {

    /**
     * The brand id used by every SDK call, by the dialogs row and by the co-browse intent, so that
     * all of them refer to one brand.
     */
    private static final String BRAND = "example-brand";

    private static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }

    /** Saves what the activity's window shows as target/NAME.png. */
    private static String screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Draws the decor view at its current laid-out size; a window not yet laid out has width
        // or height 0, for which Bitmap.createBitmap throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.getPath();
    }

    /**
     * Moves time on in 50 ms steps, rounding up: idle(100) runs 2 steps, idle(500) runs 10, and
     * idle(120) runs 3 because t takes the values 0, 50 and 100. Each step sleeps for real so that
     * work on other threads can progress, advances Robolectric's clock by the same 50 ms so that
     * delayed main-looper posts come due, then runs what is due; zero or negative millis runs no
     * step.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50)); // the SDK's clock, for delayed work
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        // Logging is set before any SDK call, so SDK messages at INFO and above reach
        // TestLoggingDelegate from init onwards.
        LPLog.INSTANCE.setLoggingDelegate(new TestLoggingDelegate());
        LPLog.INSTANCE.setLoggingLevel(LogLevel.INFO);

        // the device's keystore and the servers, which the host side brings here
        AndroidKeyStoreStandIn.install();
        // try-with-resources closes the server when run ends, whether it ends normally or through
        // an exception.
        try (StandInServer server = new StandInServer().start()) {
            print("stand-in server", "https://" + server.domain());

            Application app = RuntimeEnvironment.getApplication();
            // MessagingFactory init comes before getController and before the Infra application
            // context is read on the next lines.
            MessagingFactory.getInstance().init(app);
            Messaging messaging = MessagingFactory.getInstance().getController();
            print("init", "controller initialised " + messaging.isInitialized() + ", application " + Infra.instance.getApplicationContext().getPackageName());

            // The CSDS domain is set before moveToForeground so that the connection which follows
            // uses the server's domain; the read-back prints the stored value.
            Configuration.set(R.string.csds_url, server.domain());
            print("setting", "CSDS at " + Configuration.getString(R.string.csds_url));

            // Counted down by whichever callback comes first: a connection change in either
            // direction, or an error. The wait below therefore ends on success and on failure
            // alike.
            final CountDownLatch connected = new CountDownLatch(1);
            messaging.mEventsProxy.setCallback(new EvdeDexCallback() {
                @Override
                public void onAgentTyping(boolean isTyping) {
                    print("agent typing", isTyping);
                }

                @Override
                public void onConnectionChanged(boolean isConnected) {
                    print("connection", isConnected ? "connected" : "disconnected");
                    connected.countDown();
                }

                @Override
                public void onError(LpError error, String message) {
                    print("connection failed", error + " " + message);
                    connected.countDown();
                }
            });
            // Asks for an unauthenticated consumer and a view of the open conversation; the
            // outcome arrives through the callback set just above.
            messaging.moveToForeground(BRAND, new LPAuthenticationParams(LPAuthenticationType.UN_AUTH),
                    new ConversationViewParams(LPConversationsHistoryStateToDisplay.OPEN));
            // The boolean that await returns is not checked, so after 15 seconds without a
            // callback, run goes on and the prints that follow show what state was reached.
            connected.await(15, TimeUnit.SECONDS);
            print("CSDS", "pusher at " + messaging.mAccountsController.getServiceUrl(BRAND, "pusher"));
            print("site settings", "analytics enabled " + PreferenceManager.getInstance().getBooleanValue(
                    PreferenceManager.SITE_SETTINGS_SDK_ANALYTICS_ENABLED_PREFERENCE_KEY, PreferenceManager.APP_LEVEL_PREFERENCES, true));
            print("login", "consumer " + messaging.amsUsers.getConsumerId(BRAND));
            print("socket", "ready " + messaging.mAccountsController.getAccount(BRAND).isSocketReady());
            print("loggos", "domain " + Infra.instance.getLoggos().getDomain());

            // the co-browse call screen, as the host opens it from a call invitation
            Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
            // setup takes the activity through create, start and resume, so its window is laid out
            // and can be drawn for the screenshot.
            CobrowseActivity call = Robolectric.buildActivity(CobrowseActivity.class,
                    CobrowseActivity.newIntent(launcher, "https://" + server.domain() + "/call/1", "dialog-1", BRAND, true)).setup().get();
            print("co-browse screen", "title \"" + call.getTitle() + "\", call active " + CoBrowseManager.instance.isCobrowseActive(BRAND)
                    + ", saved " + screenshot(call, "cobrowse"));
            // Back goes through the dispatcher, as a system back press would; the next print shows
            // whether the call then went into picture-in-picture mode.
            call.getOnBackPressedDispatcher().onBackPressed();
            print("co-browse back", "picture-in-picture " + call.isInPictureInPictureMode());
            // idle follows the silent close so that main-looper work posted by the close runs
            // before isFinishing is read.
            CobrowseUtils.closeCobrowseActivitySilently(app);
            idle(100);
            print("co-browse closed", call.isFinishing());

            // the brand's open conversation, as the messaging server gave it: the send needs one
            SQLiteDatabase db = app.openOrCreateDatabase("lp_infra_tables.db", 0, null);
            // The dialogs table must already exist in the database, or execSQL throws
            // SQLiteException. The row ties dialog-1 and conversation-1 to the brand with state 0,
            // and its dialog id matches the one in the co-browse intent.
            db.execSQL("insert into dialogs (dialogId, conversationId, brandId, targetId, state) values (?, ?, ?, ?, ?)",
                    new Object[]{"dialog-1", "conversation-1", BRAND, BRAND, 0});
            db.close();

            // the caption preview of a photo the consumer picked, then Send
            File photo = new File(app.getCacheDir(), "photo.png");
            // A 120 by 80 picture in one colour, written losslessly to the cache directory, gives
            // the preview a real file behind its file Uri.
            Bitmap picture = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xFF2E7D32);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            CaptionPreviewFragment preview = CaptionPreviewFragment.newInstance(BRAND, Uri.fromFile(photo).toString(), 0, false);
            // commitNow adds the fragment synchronously, so its view exists for requireView below.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, preview).commitNow();
            host.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw(); // a frame: Picasso fits the photo
            // Half a second, in ten 50 ms steps, for the photo to load before the caption is typed
            // and the screenshot is taken.
            idle(500);
            ((EditText) preview.requireView().findViewById(com.evdedex.infra.messaging_ui.R.id.lpui_enter_message_text)).setText("Our garden");
            print("caption preview", "saved " + screenshot(host, "caption-preview"));
            preview.requireView().findViewById(com.evdedex.infra.messaging_ui.R.id.lpui_enter_message_send).performClick();
            // Waits for ms.PublishEvent socket messages, asking for one, and takes the first. Its
            // event carries the caption as message and the file's relativePath, which the next
            // line looks up in server.files() to print the uploaded size in bytes.
            JSONObject published = server.awaitSocket("ms.PublishEvent", 1).get(0).getJSONObject("body").getJSONObject("event");
            print("send", "published \"" + published.getString("message") + "\" with " + published.getJSONObject("file").getString("relativePath")
                    + " (" + server.files().get(published.getJSONObject("file").getString("relativePath")).length + " bytes on the file server)");
        }
    }
}
