/*
 * Checks that ScrimInsetsFrameLayout paints its insetForeground colour, red here, over the band of
 * each system-window inset and leaves the middle untouched. Before any insets are given it paints
 * nothing. The view is measured and laid out at 20x20 and drawn into ARGB bitmaps, and native
 * graphics mode makes the pixel reads real.
 */
package com.fenvetor.radioadultcontemporary;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsFrameLayoutTest {

    @Test
    public void drawsItsForegroundOverTheInsetBandsOnceInsetsAreKnown() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(), attrs);
        layout.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 20, 20);

        Bitmap before = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(before));
        assertEquals(Color.TRANSPARENT, before.getPixel(1, 1));

        // Insets left 2, top 3, right 4, bottom 5 give bands x < 2, y < 3, x >= 16 and y >= 15. So
        // (10,1), (10,16), (1,10) and (17,10) each fall in one band, and (10,10) falls in none.
        layout.fitSystemWindows(new Rect(2, 3, 4, 5));
        Bitmap after = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(after));
        assertEquals(Color.RED, after.getPixel(10, 1));   // top band
        assertEquals(Color.RED, after.getPixel(10, 16));  // bottom band
        assertEquals(Color.RED, after.getPixel(1, 10));   // left band
        assertEquals(Color.RED, after.getPixel(17, 10));  // right band
        assertEquals(Color.TRANSPARENT, after.getPixel(10, 10));
    }
}
