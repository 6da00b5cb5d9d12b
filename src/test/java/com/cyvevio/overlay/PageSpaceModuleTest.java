/*
 * Writes 400×400 PNG renders to temporary files, one white and one with a black top-left 100×100
 * corner, and asks the page-space finder for a free box on them. The tests check where the first
 * free spot lands, how template ink and exclusion rectangles change it, and that an oversized box
 * or an unreadable file gives null.
 */
package com.cyvevio.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The free-spot finder on 400×400 renders that hold ink in their top-left 100×100 corner. */
@RunWith(RobolectricTestRunner.class)
public class PageSpaceModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private PageSpaceModule finder;
    private String inked;
    private String blank;

    @Before
    public void makeRenders() throws Exception {
        finder = FromJs.module("CyvevioPageSpace");
        inked = render("inked.png", true);
        blank = render("blank.png", false);
    }

    /**
     * The canvas is clipped before the second fill, so only the corner turns black.
     */
    private String render(String name, boolean ink) throws Exception {
        Bitmap page = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        if (ink) {
            canvas.clipRect(0, 0, 100, 100);
            canvas.drawColor(Color.BLACK);
        }
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private ReadableMap find(String page, String template, double box, JavaOnlyArray exclude) throws Exception {
        FromJs.Result result = new FromJs.Result();
        // Width and height are both the given box size, and the result comes back through the
        // promise.
        finder.findFreeRect(page, template, box, box, 8, 16, exclude, result);
        return result.await();
    }

    @Test
    public void findsTheFirstSpotClearOfInk() throws Exception {
        // Sampled at 1/4: ink ends at 25, the margin is 2, so x steps from the inset 4 to 28.
        ReadableMap spot = find(inked, null, 80, null);
        // The 28 sampled steps times 4 give 112 px. The top is the inset 4 × 4 = 16 px.
        assertEquals(112, spot.getInt("left"));
        assertEquals(16, spot.getInt("top"));
    }

    @Test
    public void templateInkExclusionsAndMisses() throws Exception {
        ReadableMap spot = find(inked, inked, 80, null);
        // With the same ink in the template, the corner stops blocking, so the spot moves back to
        // the 16 px inset.
        assertEquals(16, spot.getInt("left"));

        JavaOnlyMap rect = new JavaOnlyMap();
        rect.putDouble("left", 0);
        rect.putDouble("top", 0);
        rect.putDouble("right", 100);
        rect.putDouble("bottom", 100);
        JavaOnlyArray exclude = new JavaOnlyArray();
        exclude.pushMap(rect);
        // An empty template acts as none. The excluded 100×100 rectangle alone pushes the spot to
        // 104.
        assertEquals(104, find(blank, "", 80, exclude).getInt("left"));

        // A 380 box with the inset cannot fit on a 400 page, so the answer is null.
        assertNull(find(blank, null, 380, null));
        File notImage = tmp.newFile("not-an-image.png");
        Files.write(notImage.toPath(), "text".getBytes());
        // A file that does not decode as an image also gives null.
        assertNull(find(notImage.getPath(), null, 80, null));
    }
}
