/*
 * Shrinks an image file to fit a bounding box in two stages. A decode of the bounds only picks a
 * power-of-two sample size, and an exact scale then brings the decoded bitmap inside the box
 * before it is written as JPEG. Every bitmap created is recycled before return, and a failed write
 * deletes the partial output.
 */
package com.im.imlogic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public final class IMBitmapHelper {
    private IMBitmapHelper() {}

    /**
     * Decodes src, scales it down (keeping its aspect ratio) to fit maxWidth x maxHeight and writes
     * it to dst as a JPEG of the given quality (0-100). Returns 0, or -1 for bad arguments, -2 when
     * src is not a decodable image, -3 when it cannot be scaled, -4 when dst cannot be written.
     */
    public static int zoomAndClipImageFile(String src, String dst, int maxWidth, int maxHeight, int quality) {
        if (src == null || src.isEmpty() || dst == null || dst.isEmpty() || maxWidth <= 0 || maxHeight <= 0) {
            return -1;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled; a file that is not
        // an image leaves them non-positive.
        BitmapFactory.decodeFile(src, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return -2;
        }
        // Decode at the largest power-of-two reduction that still covers the target size.
        int sample = 1;
        // For example, 4000x3000 into a 1000x1000 box: at sample 1 the test 2000x1500 passes, so
        // sample becomes 2; then 1000x750 fails on height, so the image is decoded at about
        // 2000x1500.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        if (bitmap == null) {
            return -2;
        }
        try {
            // Continuing the example, 2000x1500 gives scale min(0.5, 0.667) = 0.5 and a 1000x750
            // result. An image already inside the box gets scale 1 and is not enlarged.
            float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
            if (scale < 1f) {
                int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
                int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
                if (scaled == null) {
                    return -3;
                }
                // createScaledBitmap may return the same object, and recycling it then would
                // destroy the result.
                if (scaled != bitmap) {
                    bitmap.recycle();
                    bitmap = scaled;
                }
            }
            File out = new File(dst);
            File parent = out.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            boolean written;
            try (FileOutputStream stream = new FileOutputStream(out)) {
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(0, Math.min(100, quality)), stream);
            }
            if (!written) {
                out.delete();
                return -4;
            }
            return 0;
        } catch (Exception e) {
            new File(dst).delete();
            return -4;
        } finally {
            // Runs on every exit from the try, including success, so bitmap is always freed,
            // whether it is the decoded one or the scaled copy.
            bitmap.recycle();
        }
    }
}
