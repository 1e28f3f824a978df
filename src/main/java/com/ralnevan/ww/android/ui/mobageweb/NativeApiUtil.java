package com.ralnevan.ww.android.ui.mobageweb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import com.ralnevan.global.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

final class NativeApiUtil {

    /**
     * Creates a cropped and resized thumbnail for the given image to fit the
     * thumbnail size of 160x160. The image is shrinked to the thumbnail size
     * with ratio kept. Then the center of the image is cropped if the width (or
     * height) is greater than the thumbnail size.
     */
    public static Bitmap createThumbnail(Bitmap source) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        float thumbSize = 160;
        // The ratio uses the smaller of the two scale factors, so the shorter side becomes exactly
        // 160 and the longer side stays at least 160. For example, 640x480 gives min(4, 3) = 3,
        // which resizes to 213x160. An image smaller than 160 on a side gets a ratio below 1 and
        // is enlarged.
        float resizeRatio = Math.min(sourceWidth / thumbSize, sourceHeight
                / thumbSize);
        // The casts truncate, so the shorter side can come out a pixel under 160 from float
        // rounding. cropCenter then uses the smaller size rather than 160.
        int resizeWidth = (int) (sourceWidth / resizeRatio);
        int resizeHeight = (int) (sourceHeight / resizeRatio);
        Bitmap resizeBitmap = Bitmap.createScaledBitmap(source, resizeWidth,
                resizeHeight, false);

        // crop the center
        Bitmap croppedBitmap = cropCenter(resizeBitmap);

        // release resizeBitmap if it is newly created
        if (resizeBitmap != source && resizeBitmap != croppedBitmap) {
            // Bitmap.createScaledBitmap may hand back the source itself when the size is
            // unchanged, and cropCenter hands back its source when the crop covers all of it.
            // Recycling in those cases would destroy the caller's bitmap or the thumbnail.
            resizeBitmap.recycle();
        }

        return croppedBitmap;
    }

    /**
     * Copies the center part of the source bitmap, at most 160x160 in size.
     * Crop ratios are relative to the source image width and height and are
     * clamped to the range 0 to 1.
     */
    public static Bitmap cropCenter(Bitmap source) {
        // Sets the crop ratios
        float cropRatioX = 0.5F;
        float cropRatioY = 0.5F;
        float thumbSizeX = 160;
        float thumbSizeY = 160;

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Each side is capped at the source size so createBitmap never reads past the edge. A
        // 100x300 source yields a 100x160 result.
        int targetWidth = (int) Math.min(thumbSizeX, sourceWidth);
        int targetHeight = (int) Math.min(thumbSizeY, sourceHeight);

        // With the ratio at 0.5 the window sits centred: for a 213-wide source, (213 - 160) * 0.5
        // = 26.5, truncated to 26. The clamp keeps any ratio between the left and right edges.
        int targetX = (int) ((sourceWidth - targetWidth) * Math.min(1, Math
                .max(0, cropRatioX)));
        int targetY = (int) ((sourceHeight - targetHeight) * Math.min(1,
                Math.max(0, cropRatioY)));

        return Bitmap.createBitmap(source, targetX, targetY, targetWidth,
                targetHeight);
    }

    /**
     * Converts the given bitmap to Base64-encoded JPEG data URI. If the given
     * bitmap is null, an empty string is returned.
     * 
     * @param bitmap
     *            the bitmap to be converted
     */
    public static String toDataUri(Bitmap bitmap) {
        String dataUri = "";
        if (bitmap != null) {
            // The row bytes times height is the uncompressed size, so the buffer never needs to
            // grow for the JPEG output.
            ByteArrayOutputStream bufferedOut = new ByteArrayOutputStream(
                    bitmap.getRowBytes() * bitmap.getHeight());

            // Quality 70 trades size for fidelity. NO_WRAP keeps the Base64 output on one line,
            // since line breaks would corrupt a data URI.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bufferedOut);

            dataUri = "data:image/jpeg;base64,"
                    + Base64.encodeToString(bufferedOut.toByteArray(),
                            Base64.NO_WRAP);
        }
        return dataUri;
    }

    public static boolean isIntentHandled(Context context, Intent intent) {
        List<?> handlers = context.getPackageManager().queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY counts only activities that can receive an implicit startActivity
        // call. An empty list means starting the intent would fail.
        return handlers.size() > 0;
    }

    public static File createTempImageFile(Context context, String prefix,
            String extension) {
        File tempDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            tempDir = context
                    .getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            // mkdirs returns false when the directory already exists, so only log when it is also
            // missing afterwards.
            if (tempDir != null && !tempDir.mkdirs() && !tempDir.exists()) {
                Logger.debug("NativeAPIUtil",
                        "Failed to create directory " + tempDir.getPath()
                                + " on external storage");
            }
        } else {
            Logger.warn("NativeAPIUtil", "External storage is not mounted r/w");
        }

        // When storage is unmounted or getExternalFilesDir returns null, tempDir stays null and
        // createTempFile falls back to the default temp directory. On IOException null is
        // returned.
        File tempFile = null;
        try {
            tempFile = File.createTempFile(prefix, extension, tempDir);
        } catch (IOException e) {
            Logger.error("NativeAPIUtil", "Unable to create temp file in "
                    + tempDir);
        }

        return tempFile;
    }

}
