/*
 * Renders PoolBallView into a 100 by 100 bitmap with Robolectric's native graphics. It checks
 * single pixels for the ball colour, the nine's stripe, and the dead and pocketed overlays.
 */
package com.cyrato.app.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PoolBallViewTest {
    /** Draws the ball at 100 by 100 pixels: centre (50, 50), radius 42. */
    private static Bitmap draw(int number, boolean dead, boolean pocketed) {
        PoolBallView ball = new PoolBallView(RuntimeEnvironment.getApplication(), number);
        ball.setPocketedSelection(pocketed);
        ball.setDead(dead);
        // Lays the view out before drawing so it has the 100 by 100 bounds that the pixel
        // positions assume.
        ball.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        ball.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void ballsAreDrawnInTheirColoursWithTheNineStriped() {
        // (50, 20) is 30 pixels above centre, inside the solid body of the 3 and the 8.
        assertEquals(Color.rgb(211, 48, 58), draw(3, false, false).getPixel(50, 20));
        assertEquals(Color.rgb(24, 25, 27), draw(8, false, false).getPixel(50, 20));
        // On the 9, (50, 14) at 36 pixels up lies above the stripe, (20, 50) lies in the stripe,
        // and (50, 60) lies in the white centre.
        Bitmap nine = draw(9, false, false);
        assertEquals(Color.rgb(246, 246, 242), nine.getPixel(50, 14));
        assertEquals(Color.rgb(245, 174, 34), nine.getPixel(20, 50));
        assertEquals(Color.WHITE, nine.getPixel(50, 60));
    }

    @Test
    public void aDeadBallIsCrossedAndAPocketedBallBadged() {
        Bitmap dead = draw(2, true, false);
        // (30, 30) lies on the cross, while (50, 18) on the vertical axis keeps the 2's blue.
        assertEquals(Color.rgb(233, 79, 79), dead.getPixel(30, 30));
        assertEquals(Color.rgb(34, 76, 173), dead.getPixel(50, 18));
        Bitmap pocketed = draw(2, false, true);
        // (70, 20), 36 pixels from centre, holds the badge. When dead is also set, the badge is
        // not drawn there.
        assertEquals(Color.rgb(8, 127, 120), pocketed.getPixel(70, 20));
        assertEquals(Color.rgb(34, 76, 173), pocketed.getPixel(30, 30));
        assertEquals(Color.rgb(34, 76, 173), draw(2, true, true).getPixel(70, 20));
    }
}
