/*
 * Blurs a bitmap by copying its pixels into an int array and running two rounds of a
 * sliding-window box blur. Each round blurs the rows and then the columns through a transposing
 * pass, and the result goes into a new bitmap. drawableToBitmap turns any Drawable into a Bitmap
 * so that it can be blurred.
 */
package com.VelriRen.security.chat.lock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Background helpers: a box blur on the pixel array and a Drawable to Bitmap conversion.
 */
public class ImageBlur {

    // Number of horizontal + vertical box passes; two passes look close to a gaussian blur.
    private static final int PASSES = 2;

    /**
     * Returns a blurred copy of sentBitmap; the input is left untouched. A radius below 1 (or a
     * null bitmap) gives null.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, int radius) {
        if (sentBitmap == null || radius < 1)
            return null;

        int w = sentBitmap.getWidth();
        int h = sentBitmap.getHeight();
        // Two buffers of w * h ints; the passes alternate between them, so no pass reads the array
        // it is writing.
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        sentBitmap.getPixels(pix, 0, w, 0, 0, w, h);

        for (int i = 0; i < PASSES; i++) {
            // Each call blurs along rows and writes the result transposed, so the second call
            // blurs the columns and puts the pixels back in place.
            boxBlurTransposed(pix, tmp, w, h, radius);
            boxBlurTransposed(tmp, pix, h, w, radius);
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Averages each pixel of every row of in (width x height) with its radius neighbours on both
     * sides (edges repeated) and stores it at out[x * height + y].
     */
    private static void boxBlurTransposed(int[] in, int[] out, int width, int height, int radius) {
        // div is the window width: radius 2 gives div 5, so each output channel is the integer
        // mean of 5 samples.
        int div = radius * 2 + 1;
        int last = width - 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            // Primes the window sum for x = 0. With radius 2 the indices -2..2 clamp to 0,0,0,1,2,
            // so the edge pixel is counted three times.
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[row + Math.min(Math.max(i, 0), last)];
                // >>> reads the alpha byte unsigned; >> would make it negative for opaque pixels.
                sa += c >>> 24;
                sr += (c >> 16) & 0xff;
                sg += (c >> 8) & 0xff;
                sb += c & 0xff;
            }
            for (int x = 0; x < width; x++) {
                // Each channel mean stays within 0..255, so shifting it back into place cannot
                // spill into the next byte.
                out[x * height + y] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
                // Slides the window one step right: it adds the pixel entering at x + radius + 1
                // and drops the one leaving at x - radius, both clamped to the row. The cost per
                // pixel therefore stays the same whatever the radius.
                int cIn = in[row + Math.min(x + radius + 1, last)];
                int cOut = in[row + Math.max(x - radius, 0)];
                sa += (cIn >>> 24) - (cOut >>> 24);
                sr += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
                sg += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
                sb += (cIn & 0xff) - (cOut & 0xff);
            }
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned directly, so changing the result changes the
        // drawable's image.
        if (drawable instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) drawable).getBitmap();
            if (b != null)
                return b;
        }

        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size, such as colour drawables, report -1; a 1 x 1 bitmap
        // is used in that case.
        if (w <= 0 || h <= 0) {
            w = 1;
            h = 1;
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before draw, or the drawable paints into whatever bounds it had
        // before.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
