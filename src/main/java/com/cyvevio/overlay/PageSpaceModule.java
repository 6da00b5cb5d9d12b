/*
 * Handles findFreeRect on a background thread. Both PNGs are decoded at quarter resolution, and
 * each pixel is marked as ink by its luma and, when a template of the same size is present, by its
 * difference from the template. A summed-area table of ink counts is built from that. Top-left
 * corners are then scanned row by row in steps of two sampled pixels inside the edge inset. The
 * first box whose margin-widened area holds no ink and whose own area overlaps no excluded
 * rectangle is returned as left/top in full pixels; the result is null if none fits.
 */
package com.cyvevio.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

// Finds a blank spot on a rendered page where a box of the given size fits.
//
// Free = the rectangle (plus the margin) holds no ink and touches no excluded rectangle.
// A pixel counts as ink when it is dark and, if a clean template render is given, its luma differs
// clearly from the template's pixel behind it.

public class PageSpaceModule extends ReactContextBaseJavaModule {

    private static final String TAG = "CyvevioSpace";
    /** luma difference from the template that counts as ink */
    private static final int DIFF_LUMA = 60;
    /** pixels at or above this luma are never ink */
    private static final int INK_LUMA = 200;
    /** scan at 1/4 resolution */
    private static final int SAMPLE = 4;

    public PageSpaceModule(ReactApplicationContext ctx) { super(ctx); }

    @Override
    public String getName() { return "CyvevioPageSpace"; }

    @ReactMethod
    public void findFreeRect(String fullPngPath, String templatePngPath,
                             double boxW, double boxH, double margin, double edgeInset,
                             ReadableArray excludeRects, Promise promise) {
        // Decoding and scanning run off the UI thread.
        new Thread(() -> {
            try {
                // The int casts truncate the sizes, so 99.9 becomes 99; a null from find resolves
                // the promise with null rather than rejecting it.
                promise.resolve(find(fullPngPath, templatePngPath,
                    (int) boxW, (int) boxH, (int) margin, (int) edgeInset, excludeRects));
            } catch (Throwable t) {
                Log.w(TAG, "findFreeRect failed", t);
                promise.reject("E_SPACE", t.getMessage(), t);
            }
        }, "cyvevio-space").start();
    }

    // rects are reported back in full render pixels (native pixels of the displayed PNG)
    private WritableMap find(String fullPng, String templatePng, int boxW, int boxH, int margin,
                             int edgeInset, ReadableArray excludeRects) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A factor of 4 shrinks each side, so a 1200×1600 render is scanned as 300×400.
        opts.inSampleSize = SAMPLE;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap full = BitmapFactory.decodeFile(fullPng, opts);
        if (full == null) {
            Log.w(TAG, "could not decode " + fullPng);
            return null;
        }
        Bitmap tmpl = (templatePng == null || templatePng.isEmpty()) ? null
            : BitmapFactory.decodeFile(templatePng, opts);
        // A template of a different size is dropped, and the scan then goes on darkness alone.
        if (tmpl != null && (tmpl.getWidth() != full.getWidth() || tmpl.getHeight() != full.getHeight())) {
            Log.w(TAG, "template render size differs — ignoring it");
            tmpl.recycle();
            tmpl = null;
        }

        int w = full.getWidth(), h = full.getHeight();
        // Pixels are copied into arrays so both bitmaps can be recycled before the scan.
        int[] fp = new int[w * h];
        full.getPixels(fp, 0, w, 0, 0, w, h);
        full.recycle();
        int[] tp = null;
        if (tmpl != null) {
            tp = new int[w * h];
            tmpl.getPixels(tp, 0, w, 0, 0, w, h);
            tmpl.recycle();
        }

        // Integral image of ink so any candidate rect is answered in O(1).
        int[] sum = new int[(w + 1) * (h + 1)];
        // Counted only for the log lines.
        int occupied = 0;
        for (int y = 0; y < h; y++) {
            int row = 0;
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int l = luma(fp[i]);
                boolean ink = l < INK_LUMA && (tp == null || Math.abs(l - luma(tp[i])) > DIFF_LUMA);
                if (ink) { row++; occupied++; }
                // Each cell holds the ink in rows 0..y and columns 0..x: the cell above plus this
                // row's running count, with the first row and column of sum left as zero padding.
                // With a 2×2 image whose top-left pixel alone is ink, every interior cell is 1.
                sum[(y + 1) * (w + 1) + (x + 1)] = sum[y * (w + 1) + (x + 1)] + row;
            }
        }

        // Rectangles to avoid, given in full render pixels.
        int ex = excludeRects == null ? 0 : excludeRects.size();
        int[][] excl = new int[ex][4];
        for (int k = 0; k < ex; k++) {
            ReadableMap r = excludeRects.getMap(k);
            // Scaled outward: left and top are floored, right and bottom are ceiled, so left 10
            // and right 21 become 2 and 6.
            excl[k][0] = (int) Math.floor(r.getDouble("left") / SAMPLE);
            excl[k][1] = (int) Math.floor(r.getDouble("top") / SAMPLE);
            excl[k][2] = (int) Math.ceil(r.getDouble("right") / SAMPLE);
            excl[k][3] = (int) Math.ceil(r.getDouble("bottom") / SAMPLE);
        }

        // Rounding up keeps a box from shrinking in sampled pixels: 101 wide becomes 26.
        int bw = ceilDiv(boxW, SAMPLE), bh = ceilDiv(boxH, SAMPLE);
        int mg = ceilDiv(margin, SAMPLE), eg = ceilDiv(edgeInset, SAMPLE);
        int step = 2;
        // The box without its margin must stay eg clear of every edge. Because x and y advance by
        // 2, reported positions move in steps of 8 full pixels from the inset.
        for (int y = eg; y + bh + eg <= h; y += step) {
            for (int x = eg; x + bw + eg <= w; x += step) {
                // The margin area is clipped to the image, so near an edge only existing pixels
                // are checked.
                int x0 = Math.max(0, x - mg), y0 = Math.max(0, y - mg);
                int x1 = Math.min(w, x + bw + mg), y1 = Math.min(h, y + bh + mg);
                // Four lookups give the ink count in [x0,x1) × [y0,y1).
                int n = sum[y1 * (w + 1) + x1] - sum[y0 * (w + 1) + x1]
                    - sum[y1 * (w + 1) + x0] + sum[y0 * (w + 1) + x0];
                if (n > 0) continue;
                boolean touches = false;
                for (int[] e : excl) {
                    // Exclusions are tested against the box itself, not its margin, and the strict
                    // comparisons mean that sharing only an edge does not count as touching.
                    if (x < e[2] && e[0] < x + bw && y < e[3] && e[1] < y + bh) { touches = true; break; }
                }
                if (touches) continue;
                WritableMap out = Arguments.createMap();
                out.putInt("left", x * SAMPLE);
                out.putInt("top", y * SAMPLE);
                Log.i(TAG, "free spot at " + (x * SAMPLE) + "," + (y * SAMPLE) + " for "
                    + boxW + "x" + boxH + " (occupied px " + occupied + (tp == null ? ", no template to compare)" : ")"));
                return out;
            }
        }
        Log.i(TAG, "no free spot for " + boxW + "x" + boxH + " (occupied px " + occupied + ")");
        return null;
    }

    private static int luma(int argb) {
        int a = (argb >>> 24) & 0xff;
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        // Integer weights over 1000: pure red gives 255×299/1000 = 76.
        int l = (r * 299 + g * 587 + b * 114) / 1000;
        // transparency counts as empty page
        return a < 128 ? 255 : l;
    }

    /**
     * For non-negative a, ceilDiv(9, 4) = 12/4 = 3, and a zero size stays 0.
     */
    private static int ceilDiv(int a, int b) { return (a + b - 1) / b; }
}
