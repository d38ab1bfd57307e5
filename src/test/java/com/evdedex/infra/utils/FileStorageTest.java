package com.evdedex.infra.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.evdedex.infra.Infra;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Tests DocumentUtils and ImageUtils against the Robolectric app's storage, with Infra initialized
 * in setUp. Documents are read for their name and size, then saved under files/documents/brand.
 * The bytes written are the ones passed in, and the extension comes from the name when one is
 * known. Images are saved from Base64 under files/images/brand/preview. Camera files are created
 * under images/brand/full behind a FileProvider Uri, and getImagePath maps such Uris back to file
 * paths. PickerProvider stands for a picker whose rows carry only a display name. A write into a
 * directory or onto a full device returns null.
 */
@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {

    private Application app;

    /** A photo provider (as a photo picker) whose rows have a name and no file path. */
    public static class PickerProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The only column is DISPLAY_NAME. There is no file path column, so the Uri cannot be
            // turned into a path.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{"photo.jpg"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Infra.instance.init(app);
    }

    @Test
    public void documentIsSavedUnderTheBrandWithItsExtension() throws Exception {
        File source = new File(app.getCacheDir(), "Report.final.PDF");
        // Three bytes are written, so getDocumentSize must report 3.
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        Uri uri = Uri.fromFile(source);

        assertEquals("Report.final.PDF", DocumentUtils.getDocumentName(uri, app));
        assertEquals(3, DocumentUtils.getDocumentSize(uri, app));
        String saved = DocumentUtils.saveOriginalDocument(uri, app, "brand", new byte[]{1, 2, 3});
        assertTrue(saved, saved.startsWith(new File(app.getFilesDir(), "documents/brand").getAbsolutePath()));
        // The extension is taken after the last dot and keeps its case, so Report.final.PDF gives
        // .PDF.
        assertTrue(saved, saved.endsWith(".PDF"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(saved).toPath()));

        // a provider that gives no name: saved without an extension
        String unnamed = DocumentUtils.saveOriginalDocument(Uri.parse("content://no.provider/doc/1"), app, "brand", new byte[]{4});
        // No provider is registered for this authority, yet the bytes passed in are still saved.
        // The content comes from the argument, not from the Uri.
        assertArrayEquals(new byte[]{4}, Files.readAllBytes(new File(unnamed).toPath()));
    }

    @Test
    public void imageIsSavedAndCameraFilesMapBackToTheirPath() throws Exception {
        // The two bytes go through Base64 and back, so the saved file holds exactly those bytes.
        // The file name uses only hex digits and dashes.
        String saved = ImageUtils.saveBase64ToDisk(app, ImageUtils.bitmapToBase64(new byte[]{9, 8}), "brand");
        assertTrue(saved, saved.matches(".*/files/images/brand/preview/[0-9a-f-]+\\.jpg"));
        assertArrayEquals(new byte[]{9, 8}, Files.readAllBytes(new File(saved).toPath()));

        // The camera Uri is served through the FileProvider authority named in the assertion.
        Uri camera = ImageUtils.createImageFileForCamera(app, "brand");
        assertEquals("evdedex.fileprovider.com.evdedex.infra", camera.getAuthority());
        String path = ImageUtils.getImagePath(app, camera);
        // createImageFileForCamera has already created the file that getImagePath resolves to.
        assertTrue(path, new File(path).exists());
        assertTrue(path, path.startsWith(new File(app.getFilesDir(), "images/brand/full").getAbsolutePath()));
        // A plain file Uri maps back to the same path that saveBase64ToDisk returned.
        assertEquals(saved, ImageUtils.getImagePath(app, Uri.fromFile(new File(saved))));

        Robolectric.setupContentProvider(PickerProvider.class, "picker.example");
        Uri picked = Uri.parse("content://picker.example/photo/1"); // no file path: the Uri stands for it
        // When the provider gives no file path, getImagePath returns the Uri string itself.
        assertEquals(picked.toString(), ImageUtils.getImagePath(app, picked));
    }

    @Test
    public void aFailedWriteIsNoSuccess() {
        File folder = new File(app.getFilesDir(), "not-a-file");
        folder.mkdirs();
        // The target is a directory, so the write fails and null is returned instead of a path.
        assertNull(ImageUtils.saveBitmapToDisk(new byte[]{1}, folder));
        assertNull(ImageUtils.saveBitmapToDisk(new byte[]{1}, new File("/dev/full"))); // the disk is full
    }
}
