package com.evdedex.infra.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import androidx.core.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evdedex.infra.Infra;
import com.evdedex.infra.log.LPMobileLog;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * <h1>ImageUtils</h1>
 * Static class that helps with image manipulations
 */
public class ImageUtils {

    /**
     * Image type folders
     */
    public static String PREVIEW_IMAGE_FOLDER = "preview/";
    public static String FULL_IMAGE_FOLDER = "full/";

    /**
     * Image types
     */
    public enum ImageFolderType {
        PREVIEW,
        FULL
    }

    public static final String TAG = "ImageUtils";
    public static final String PNG = "png";
    public static final String JPG = "jpg";
    public static String IMAGES_FOLDER = "images/";
    public static final String SAMSUNG = "samsung";


    /**
     * Converts an image byte array to base64 encoded string
     * @param image an image as byte array
     * @return {@link String} - Base 64 representation of the image
     */
    public static String bitmapToBase64(byte[] image) {
        // Integer division, so 1500 bytes logs as "1 kb".
        LPMobileLog.d(TAG, "bitmapToBase64: Bitmap size: " + image.length / 1000 + " kb");

        return Base64.encodeToString(image, Base64.DEFAULT);
    }

    /**
     * Converts {@link String} base64 encoded string to byte array
     * @param base64 a string image file
     * @return {@link byte[]}
     */
    public static byte[] base64ToByteArray(String base64) {
        byte[] b = null;
        if (base64 != null) {
            LPMobileLog.d(TAG, "base64ToByteArray: converting base64 to byte array");
            // Strips a data URI header such as "data:image/png;base64," so only the payload is
            // decoded. The greedy match removes everything up to the last "base64,".
            base64 = base64.replaceFirst("data.*base64,", "");
            b = Base64.decode(base64, Base64.DEFAULT);
        }

        return b;
    }


    /**
     * Converts {@link Bitmap} to base64 encoded string
     *
     * @param bitmap the bitmap
     * @return {@link String} - Base 64 representation of the bitmap
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect here.
        bitmap.compress(CompressFormat.PNG, 100, baos);
        byte[] b = baos.toByteArray();
        LPMobileLog.d(TAG, "bitmapToBase64: Bitmap size: " + b.length / 1000 + " kb");

        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /**
     * Takes an image uri and produces a scaled and rotated bitmap.
     * @param imageUri      Uri to the image resource. (input)
     * @param longDimension The long dimension (width or height) of the image that will be created.
     * @param rotation      Image EXIF orientation.
     * @param fromCamera    if image taken from camera
     * @return Bitmap of scaled image.
     */
    public static Bitmap createResizedBitmap(Uri imageUri, int longDimension, int rotation, boolean fromCamera) throws IOException {

        // The square bound together with centerInside keeps the aspect ratio inside a box of
        // longDimension on each side. For example, 4000x3000 with 800 becomes 800x600.
        // onlyScaleDown leaves smaller images at their own size.
        Bitmap scaledBitmap = Picasso.get()
                .load(imageUri)
                .resize(longDimension, longDimension)
                .onlyScaleDown()
                .centerInside()
                .get();

        Matrix matrix = new Matrix();
        // Expects an EXIF orientation code, not degrees. A degree value such as 90 matches no case
        // and gives a rotation of 0.
        matrix.postRotate(decodeExifOrientation(rotation, fromCamera));
        Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }


    /**
     * Download bitmap image from image URL
     *
     * @param context    Context
     * @param imageUrl   image URL
     * @param imageWidth max width of the image
     * @param imageHight max height of the image
     * @return Bitmap image
     */
    public static Bitmap createBitmapFromURL(Context context, String imageUrl, int imageWidth, int imageHight) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        try {

            return PicassoUtils.get(context)
                    .load(imageUrl)
                    .resize(Math.max(imageWidth, 250), Math.max(imageHight, 250))
                    .onlyScaleDown()
                    .get();

        } catch (Exception e1) {
            try {
                // If the resized load fails for any reason, the image is loaded again at full
                // size. Null is returned only if both attempts fail.
                return PicassoUtils.get(context)// fall back to loading without resizing
                        .load(imageUrl)
                        .get();

            } catch (Exception e2) {
                return null;
            }
        }
    }

    /**
     * Get bitmap
     *
     * @param imagePath of image
     * @return the image as a bitmap
     */
    @NonNull
    public static Bitmap getBitmap(String imagePath) {
        Bitmap bitmap;
        Options bitmapOptions = new Options();
        bitmap = BitmapFactory.decodeFile(imagePath, bitmapOptions);

        // create a scaled copy of the same size
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
        return bitmap;
    }

    /**
     * Get image rotation
     *
     * @param imagePath  image path
     * @param fromCamera whether image was taken from camera or not
     * @return image rotation
     * @note We need to pass fromCamera, because different devices report different rotation if using default or gallery camera
     */
    public static int getImageRotation(String imagePath, boolean fromCamera) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);

            // If the tag is missing, the default is NORMAL, which gives 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            rotation = decodeExifOrientation(orientation, fromCamera);

        } catch (IOException e) {
            LPMobileLog.i(TAG, "getImageRotation: cannot get exif information on image. Return rotation 0");
        }

        return rotation;
    }


    /**
     * Get file path from {@link Uri}
     *
     * @param context          android context
     * @param selectedImageUri The content Uri of the image
     * @return The path of the image pointed to by the content Uri
     */
    public static String getImagePath(Context context, Uri selectedImageUri) {
        String imagePath = null;
        // Compares against literal scheme names. Any other scheme logs an error and returns null.
        if (selectedImageUri.getScheme().equals("content")) {
            final String fpAuthorityPrefix = Infra.getFileProviderAuthorityPrefix();
            final String fpAuthority = fpAuthorityPrefix + context.getApplicationInfo().packageName;

            //Authority of our own FileProvider
            if (selectedImageUri.getAuthority().equals(fpAuthority)) {
                File newFile = new File(context.getFilesDir(), selectedImageUri.getPath());
                imagePath = newFile.getAbsolutePath();
            } else {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = context.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                if (cursor != null) {
                    // An empty cursor or a provider without the DATA column gives no path.
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        imagePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
                    }
                    cursor.close();

                    // If the provider gives no DATA path, the Uri string is returned as the path.
                    if (TextUtils.isEmpty(imagePath)) {
                        imagePath = selectedImageUri.toString();
                    }
                }
            }

        } else if (selectedImageUri.getScheme().equals("file")) {
            LPMobileLog.d(TAG, "getImagePath: Uri scheme is file. We get the path of the file");
            imagePath = selectedImageUri.getPath();

        } else {
            LPMobileLog.e(TAG, "getImagePath: Unknown scheme. Cannot get image path");
        }

        LPMobileLog.d(TAG, "getImagePath: path = " + imagePath);

        return imagePath;
    }

    /**
     * Compress a Bitmap into a byte array
     *
     * @param bitmap   the bitmap
     * @param quality  of image
     * @param resource the image file extension
     * @return image as byte array
     */
    public static byte[] getOutputStreamFromBitmap(Bitmap bitmap, int quality, String resource) {
        byte[] byteArray = null;
        try {
            LPMobileLog.d(TAG, "getOutputStreamFromBitmap: file extension: " + resource);
            CompressFormat format = CompressFormat.JPEG;
            // Only "png" in any case selects PNG. Every other extension, such as "jpg" or "webp",
            // is compressed as JPEG.
            if (resource.toLowerCase().equals(PNG)) {
                format = CompressFormat.PNG;
            }

            LPMobileLog.d(TAG, "getOutputStreamFromBitmap: compressing bitmap to byte array");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The quality value should be 0 to 100 and is ignored for PNG.
            bitmap.compress(format, quality, stream);
            byteArray = stream.toByteArray();
            stream.close();

        } catch (IOException exception) {
            LPMobileLog.w(TAG, "getOutputStreamFromBitmap: ", exception);

        }

        return byteArray;
    }


    /**
     * Save base64 image to Disk
     *
     * @param context Context
     * @param base64  - base64 String representation of the image
     * @param brandId brand Id
     * @return path to the saved file
     */
    public static String saveBase64ToDisk(Context context, String base64, String brandId) {
        if (base64 != null) {

            byte[] contents = base64ToByteArray(base64);
            if (contents != null) {
                // Always saved to the preview folder with a .jpg name, whatever encoding the bytes
                // actually use.
                return saveBitmapToDisk(context, contents, brandId, ImageFolderType.PREVIEW, null);

            }
        }

        return null;
    }


    /**
     * Saves a byte array as an image to Disk and returns the path to the saved file
     *
     * @param context          Context
     * @param imageByteArray   Image Bytes
     * @param brandId          brand Id
     * @param imageFolderType  - image type - PREVIEW or FULL
     * @param imageExtension - file extension (jpg if null)
     * @return path to the saved file
     */
    public static String saveBitmapToDisk(Context context, byte[] imageByteArray, String brandId, ImageFolderType imageFolderType, String imageExtension) {
        if (imageExtension == null) {
            imageExtension = JPG;
        }
        // A random UUID name, for example "<uuid>.jpg", so saves never collide.
        String fileName = UUID.randomUUID().toString() + "." + imageExtension;
        return saveBitmapToDisk(context, imageByteArray, brandId, fileName, imageFolderType);
    }


    /**
     * Saves a byte array as an image to Disk and returns the path to the saved file
     *
     * @param context          Context
     * @param imageByteArray   Image Bytes
     * @param brandId          brand Id
     * @param fileName         - fileName to save
     * @param imageFolderType - image type - PREVIEW or FULL
     * @return path to the saved file
     */
    public static String saveBitmapToDisk(Context context, byte[] imageByteArray, String brandId, String fileName, ImageFolderType imageFolderType) {

        String folderType = "";

        // These folder fields are public and non-final, so their values are read at call time.
        switch (imageFolderType) {
            case PREVIEW:
                folderType = PREVIEW_IMAGE_FOLDER;
                break;

            case FULL:
                folderType = FULL_IMAGE_FOLDER;
                break;
        }

        // Builds "/images/<brandId>/preview/" or "/images/<brandId>/full/".
        String imagePath = "/" + IMAGES_FOLDER + brandId + "/" + folderType;
        File filePath = FileUtils.getFilePath(context, imagePath, fileName);

        if (filePath == null) {
            return null;
        }
        return saveBitmapToDisk(imageByteArray, filePath);

    }


    /**
     * Takes image bytes and saves the file to disk. Returns path to the saved file
     *
     * @param imageByteArray image Bytes
     * @param filePath       The filePath to save the file to.
     * @return path to the saved file
     */
    public static String saveBitmapToDisk(byte[] imageByteArray, File filePath) {

        LPMobileLog.d(TAG, "saveBitmapToDisk: filePath: " + filePath.getAbsolutePath());
        FileOutputStream fos = null;

        try {
            // Overwrites any existing file at this path.
            fos = new FileOutputStream(filePath);
            fos.write(imageByteArray);

        } catch (FileNotFoundException e) {
            LPMobileLog.e(TAG, "saveBitmapToDisk: File not found", e);
            return null;

        } catch (IOException e) {
            LPMobileLog.e(TAG, "saveBitmapToDisk: IOException", e);
            return null;

        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }

            } catch (IOException e) {
                LPMobileLog.e(TAG, "saveBitmapToDisk: error closing file", e);
                return null;
            }
        }

        // Returns path to the saved file
        LPMobileLog.d(TAG, "saveBitmapToDisk: file absolute path: " + filePath.getAbsolutePath());
        return filePath.getAbsolutePath();
    }

    /**
     * Creates temporary image file and returns its Uri
     *
     * @param context The application context.
     * @param brandId The brand ID
     * @return {@link Uri} Returns the content Uri for the image file.
     * @throws IOException
     */
    public static Uri createImageFileForCamera(Context context, String brandId) throws IOException {
        File imagesFolder = new File(context.getFilesDir(), IMAGES_FOLDER + brandId + "/" + FULL_IMAGE_FOLDER);

        // The result is not checked. If the folder cannot be created, createTempFile throws.
        imagesFolder.mkdirs();

        final String fpAuthorityPrefix = Infra.getFileProviderAuthorityPrefix();
        final String fpAuthority = fpAuthorityPrefix + context.getApplicationInfo().packageName;
        // getUriForFile throws IllegalArgumentException if the authority's configured paths do not
        // cover this folder. createTempFile inserts random digits between "image" and ".jpg".
        Uri imageUri = FileProvider.getUriForFile(
                context,
                fpAuthority,
                File.createTempFile("image", ".jpg", imagesFolder));

        return imageUri;
    }

    /**
     * Calculates the image rotation from its EXIF orientation
     *
     * @param exifOrientation EXIF orientation
     * @param fromCamera      if image taken from camera
     * @return image rotation
     * @note We need to pass fromCamera, because different devices report different rotation if using default or gallery camera
     */
    public static int decodeExifOrientation(int exifOrientation, boolean fromCamera) {
        int rotation = 0;

        // Getting image rotation
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                rotation = 0;
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
        }

        // This adjustment applies to every caller, including rotations read from EXIF by
        // getImageRotation.
        rotation = handleSpecificDevices(fromCamera, rotation);

        return rotation;
    }

    /**
     * Adapt image rotation to specific devices (in case they render the images incorrectly)
     * For example: Samsung devices do not auto-rotate images if not using native camera. In that case image should be rotated back..
     *
     * @param exifOrientation image orientation
     * @param fromCamera      if image taken from camera
     * @return adapted images orientation if needed
     */
    private static int handleSpecificDevices(boolean fromCamera, int exifOrientation) {
        int rotation = exifOrientation;

        final String manufacturer = Build.MANUFACTURER;

        // Samsung devices do not auto-rotate images if not using native camera.
        // In that case image should be rotated back..
        if (!fromCamera && manufacturer.equalsIgnoreCase(SAMSUNG)) {
            rotation = 0;
        }

        return rotation;
    }


    /**
     * Converts a bitmap to a {@link Drawable} that will fit the parameter.
     * This is done by drawing the bitmap in a given height and width over a transparent backgound.
     *
     * @param appContext    App Context
     * @param windowManager Window Manager
     * @param myImage       The bitmap of the image.
     * @return Drawable.
     */
    public static Drawable createImageOnCanvas(Context appContext, WindowManager windowManager, Bitmap myImage) {
        int[] attrs = new int[]{android.R.attr.actionBarSize};
        TypedArray ta = appContext.getTheme().obtainStyledAttributes(attrs);
        int actionBarHeight = (int) ta.getDimension(0, 0);
        ta.recycle();

        // Get device dimention to resize screen accordingly.
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        // The image is stretched to the full screen width and the height left below the action
        // bar, so its aspect ratio is not kept.
        myImage = Bitmap.createScaledBitmap(myImage, screenWidth, screenHeight - actionBarHeight, false);

        // Create blank bitmap of new size
        Bitmap overlayBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

        // Create canvas from bitmap, paint on canvas and create drawable.
        Canvas canvas = new Canvas(overlayBitmap);
        // The offsets place the image at the bottom, leaving a transparent strip the height of the
        // action bar at the top. For example, on a 1080x1920 screen with a 168 px bar, the image
        // is 1080x1752 and is drawn at (0, 168).
        canvas.drawBitmap(myImage, screenWidth - myImage.getWidth(), screenHeight - myImage.getHeight(), null);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(Utils.getResources(), overlayBitmap);

        return bitmapDrawable;
    }

}
