package com.evdedex.infra.messaging_ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.controller.DBEncryptionHelper;
import com.evdedex.infra.database.DatabaseManager;
import com.evdedex.infra.database.tables.FilesTable;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.ImageUtils;
import com.evdedex.infra.messaging_ui.fragment.CaptionPreviewFragment;
import com.evdedex.messaging.Messaging;
import com.evdedex.stubs.AndroidKeyStoreStandIn;
import com.evdedex.stubs.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CaptionPreviewTest {

    /**
     * Brand under which the messaging connection, the camera folder and every fragment instance
     * are created.
     */
    private static final String BRAND = "brand-files";
    private StandInServer server;
    private Application app;
    private Messaging messaging;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreStandIn.install();
        app = RuntimeEnvironment.getApplication();
        server = new StandInServer().start();
        messaging = com.evdedex.messaging.ConnectTest.connectBrand(server, BRAND, "conv-f", "dialog-f");
    }

    /**
     * Closes the server before clearing foreground registrations and the database, so the next
     * test starts from a new connection and cleared tables.
     */
    @After
    public void tearDown() throws Exception {
        server.close();
        ForegroundService.getInstance().unregisterAll();
        DatabaseManager.getInstance().clear();
    }

    /**
     * Hosts the fragment in a fully set-up FragmentActivity and commits with commitNow, so
     * requireView works as soon as this returns.
     */
    private ActivityController<FragmentActivity> show(CaptionPreviewFragment fragment) {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /**
     * Writes the bytes to a named file in the app cache and returns its file Uri; the tests pick
     * names such as photo.jpg and report.pdf so the extension matches the content kind they check.
     */
    private static Uri file(Application app, String name, byte[] bytes) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    /** The file row of the sent message, once its load status is final. */
    private int loadStatus() throws InterruptedException {
        // Polls for up to 10 seconds, every 50 ms, reading the first row of the files table; only
        // COMPLETED or FAILED end the wait, and -1 comes back if neither appears in time.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            SQLiteDatabase db = app.openOrCreateDatabase("lp_infra_tables.db", 0, null);
            Cursor cursor = db.query(FilesTable.TABLE_NAME, new String[]{FilesTable.KEY_LOAD_STATUS}, null, null, null, null, null);
            // An empty table gives -1, which is neither final status, so polling continues.
            int status = cursor.moveToFirst() ? cursor.getInt(0) : -1;
            cursor.close();
            db.close();
            if (status == FilesTable.LoadStatus.COMPLETED.ordinal() || status == FilesTable.LoadStatus.FAILED.ordinal()) {
                return status;
            }
            Thread.sleep(50);
        }
        return -1;
    }

    @Test
    public void anImageIsSentWithItsCaption() throws Exception {
        byte[] image = {1, 2, 3, 4};
        CaptionPreviewFragment fragment = CaptionPreviewFragment.newInstance(BRAND, file(app, "photo.jpg", image).toString(), 90, false);
        show(fragment);
        View view = fragment.requireView();
        EditText caption = view.findViewById(R.id.lpui_enter_message_text);
        // Before any text is typed the hint asks for a caption, and for an image both the plain
        // send button and the file-name line stay hidden, unlike the PDF case where the name
        // shows.
        assertEquals("Add a caption", caption.getHint().toString());
        assertEquals(View.GONE, view.findViewById(R.id.lpui_enter_message_send_button).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.lpui_caption_preview_text).getVisibility());

        caption.setText("my photo");
        // The control clicked is lpui_enter_message_send, not the hidden send button checked
        // above.
        view.findViewById(R.id.lpui_enter_message_send).performClick();

        // Waits for the first ms.PublishEvent socket message; its body carries the dialog id and
        // the event with the caption and the uploaded file's relative path.
        JSONObject publish = server.awaitSocket("ms.PublishEvent", 1).get(0).getJSONObject("body");
        JSONObject event = publish.getJSONObject("event");
        assertEquals("my photo", event.getString("message"));
        assertEquals("dialog-f", publish.getString("dialogId"));
        String path = event.getJSONObject("file").getString("relativePath");
        assertArrayEquals(image, server.files().get(path));
        // The path doubles as the failure message so a wrong suffix is visible in the report.
        assertTrue(path, path.endsWith(".jpg"));
        assertEquals(FilesTable.LoadStatus.COMPLETED.ordinal(), loadStatus());

        // kept locally, and the consumer's message is the dialog's published event
        SQLiteDatabase db = app.openOrCreateDatabase("lp_infra_tables.db", 0, null);
        Cursor cursor = db.rawQuery("select m.eventId, m.text, m.encryptVer, f.local_url from messages m join files f on f.related_message_row_id = m._id", null);
        assertTrue(cursor.moveToFirst());
        // Goes through waitForEventId so a row still holding a "local:" id does not fail the check
        // before it is updated.
        assertEquals("dialog-f:1", waitForEventId(db));
        // The message text is stored encrypted; the encryptVer column picks the EncryptionVersion
        // used to decrypt it back to the caption.
        assertEquals("my photo", DBEncryptionHelper.decrypt(EncryptionVersion.fromInt(cursor.getInt(2)), cursor.getString(1)));
        // local_url of the joined files row points at a local copy whose bytes must equal the
        // original image.
        assertArrayEquals(image, Files.readAllBytes(new File(cursor.getString(3)).toPath()));
        cursor.close();
        db.close();
    }

    /**
     * Like loadStatus but for the message's event id: polls for up to 5 seconds and stops at the
     * first id that is non-null and lacks the "local:" prefix. On timeout it returns whatever the
     * last read gave, null or a local id, so the caller's assertion fails.
     */
    private static String waitForEventId(SQLiteDatabase db) throws InterruptedException {
        String eventId = null;
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Cursor cursor = db.rawQuery("select m.eventId from messages m join files f on f.related_message_row_id = m._id", null);
            eventId = cursor.moveToFirst() ? cursor.getString(0) : null;
            cursor.close();
            if (eventId != null && !eventId.startsWith("local:")) {
                break;
            }
            Thread.sleep(50);
        }
        return eventId;
    }

    @Test
    public void aDocumentShowsItsKindAndName() throws Exception {
        // The content is just a PDF header string; the preview is expected to show the
        // lp_pdf_thumbnail resource rather than the file itself, and the name line shows
        // report.pdf.
        byte[] pdf = "%PDF-1.4".getBytes();
        CaptionPreviewFragment fragment = CaptionPreviewFragment.newInstance(BRAND, file(app, "report.pdf", pdf).toString(), 0, false);
        show(fragment);
        View view = fragment.requireView();
        TextView name = view.findViewById(R.id.lpui_caption_preview_text);
        assertEquals("report.pdf", name.getText().toString());
        ImageView preview = view.findViewById(R.id.lpui_caption_preview_image);
        assertEquals(R.drawable.lp_pdf_thumbnail, shadowOf(preview.getDrawable()).getCreatedFromResId());

        ((EditText) view.findViewById(R.id.lpui_enter_message_text)).setText("the report");
        view.findViewById(R.id.lpui_enter_message_send).performClick();
        JSONObject event = server.awaitSocket("ms.PublishEvent", 1).get(0).getJSONObject("body").getJSONObject("event");
        // The event's file entry reports the kind as "PDF", and the stored upload matches the
        // header bytes unchanged.
        assertEquals("PDF", event.getJSONObject("file").getString("fileType"));
        assertArrayEquals(pdf, server.files().get(event.getJSONObject("file").getString("relativePath")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCameraPhotoIsPreviewedAndSent() throws Exception {
        // Gets the Uri the camera would write to under BRAND, then fills it with an 8x8 solid red
        // PNG the way a camera app would.
        Uri uri = ImageUtils.createImageFileForCamera(app, BRAND);
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) { // the camera writes to the Uri
            out.write(png.toByteArray());
        }
        // The last argument true marks the Uri as a camera capture, the same flag the deletion
        // test passes.
        CaptionPreviewFragment fragment = CaptionPreviewFragment.newInstance(BRAND, uri.toString(), 0, true);
        ActivityController<FragmentActivity> host = show(fragment);
        host.get().getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw(); // a frame: Picasso fits the photo
        ImageView preview = fragment.requireView().findViewById(R.id.lpui_caption_preview_image);
        long end = System.currentTimeMillis() + 10000;
        // Loops for up to 10 seconds until the preview holds a BitmapDrawable, sleeping 50 ms and
        // advancing the main looper 50 ms each pass so the load and its posted result both get
        // time.
        while (!(preview.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // Picasso's batch delay
        }
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The centre pixel of the shown bitmap, whatever its size, must be red, so the decoded
        // photo rather than a placeholder is on screen.
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        fragment.requireView().findViewById(R.id.lpui_enter_message_send).performClick();
        JSONObject event = server.awaitSocket("ms.PublishEvent", 1).get(0).getJSONObject("body").getJSONObject("event");
        // The uploaded bytes must equal the PNG bytes exactly, so the photo is sent as the camera
        // wrote it.
        assertArrayEquals(png.toByteArray(), server.files().get(event.getJSONObject("file").getString("relativePath")));
    }

    @Test
    public void aCameraPictureNotSentIsDeleted() throws Exception {
        // Creates the files/images/<brand>/full folder and a one-byte camera.jpg inside it, the
        // place a camera capture for BRAND is stored.
        File folder = new File(app.getFilesDir(), "images/" + BRAND + "/full");
        folder.mkdirs();
        File file = new File(folder, "camera.jpg"); // where the camera wrote the picture
        Files.write(file.toPath(), new byte[]{5});
        ActivityController<FragmentActivity> host = show(CaptionPreviewFragment.newInstance(BRAND, Uri.fromFile(file).toString(), 0, true));
        host.recreate(); // e.g. a rotation: the preview goes on
        // Recreation must not delete the picture, since the preview is still open.
        assertTrue(file.exists());
        host.destroy();
        // Destroying the host without sending removes the picture from disk.
        assertFalse(file.exists());
    }

    @Test
    public void aFailedUploadIsMarkedFailed() throws Exception {
        CaptionPreviewFragment fragment = CaptionPreviewFragment.newInstance(BRAND, file(app, "photo.jpg", new byte[]{9}).toString(), 0, false);
        show(fragment);
        server.close(); // the file server is gone
        fragment.requireView().findViewById(R.id.lpui_enter_message_send).performClick();
        // With the server closed before the click, loadStatus must settle on FAILED rather than
        // time out at -1.
        assertEquals(FilesTable.LoadStatus.FAILED.ordinal(), loadStatus());
    }
}
