package com.evdedex.infra.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.evdedex.infra.Infra;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Infra.instance.init(app);
    }

    @Test
    public void documentIsSavedUnderTheBrandWithItsExtension() throws Exception {
        File source = new File(app.getCacheDir(), "Report.final.PDF");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        Uri uri = Uri.fromFile(source);

        assertEquals("Report.final.PDF", DocumentUtils.getDocumentName(uri, app));
        assertEquals(3, DocumentUtils.getDocumentSize(uri, app));
        String saved = DocumentUtils.saveOriginalDocument(uri, app, "brand", new byte[]{1, 2, 3});
        assertTrue(saved, saved.startsWith(new File(app.getFilesDir(), "documents/brand").getAbsolutePath()));
        assertTrue(saved, saved.endsWith(".PDF"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(saved).toPath()));
    }

    @Test
    public void imageIsSavedAndCameraFilesMapBackToTheirPath() throws Exception {
        String saved = ImageUtils.saveBase64ToDisk(app, ImageUtils.bitmapToBase64(new byte[]{9, 8}), "brand");
        assertTrue(saved, saved.matches(".*/files/images/brand/preview/[0-9a-f-]+\\.jpg"));
        assertArrayEquals(new byte[]{9, 8}, Files.readAllBytes(new File(saved).toPath()));

        Uri camera = ImageUtils.createImageFileForCamera(app, "brand");
        assertEquals("evdedex.fileprovider.com.evdedex.infra", camera.getAuthority());
        String path = ImageUtils.getImagePath(app, camera);
        assertTrue(path, new File(path).exists());
        assertTrue(path, path.startsWith(new File(app.getFilesDir(), "images/brand/full").getAbsolutePath()));
        assertEquals(saved, ImageUtils.getImagePath(app, Uri.fromFile(new File(saved))));
    }

    @Test
    public void aFailedWriteIsNoSuccess() {
        File folder = new File(app.getFilesDir(), "not-a-file");
        folder.mkdirs();
        assertNull(ImageUtils.saveBitmapToDisk(new byte[]{1}, folder));
    }
}
