package com.torvetor.Controllers;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Blurs a half-size copy of a bitmap with a box blur, run once along the rows and once along the
 * columns. The input bitmap is only read.
 */
public class BlurUtils {

    private static final int SCALE = 2;

    public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        int w = Math.max(1, sentBitmap.getWidth() / SCALE);
        int h = Math.max(1, sentBitmap.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(sentBitmap, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        if (small != sentBitmap) {
            small.recycle();
        }
        int[] transposed = new int[w * h];
        // Each pass blurs the rows and writes them out as columns, so the second pass blurs the
        // columns and turns the picture back the right way round.
        blurRowsTransposed(pixels, transposed, w, h, radius);
        blurRowsTransposed(transposed, pixels, h, w, radius);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Running-sum box blur of each row of in (w x h); pixels past the edges repeat the edge
     * pixel. The result goes to out transposed (h x w).
     */
    private static void blurRowsTransposed(int[] in, int[] out, int w, int h, int radius) {
        int div = 2 * radius + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + Math.min(Math.max(i, 0), w - 1)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int pOut = in[row + Math.max(x - radius, 0)];
                int pIn = in[row + Math.min(x + radius + 1, w - 1)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }
}
