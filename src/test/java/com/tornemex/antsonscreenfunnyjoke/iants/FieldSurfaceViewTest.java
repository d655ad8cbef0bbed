/*
 * Tests FieldSurfaceView with no real surface. Each view is sized by calling layout and
 * surfaceChanged directly, then drawFrame is run on an off-screen canvas. The tests check the
 * frame index, the current bitmap and where drawMatrix puts that bitmap. Together they cover the
 * start wait for each delay mode, the frame cycle with its mirroring, and how ant size and
 * orientation shape the matrix.
 */
package com.tornemex.antsonscreenfunnyjoke.iants;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FieldSurfaceViewTest {
    /**
     * This canvas is only a drawing target: the expected bounds below follow the view's 800x480 or
     * 480x800 size, not its 100x100.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

    private static FieldSurfaceView field(int width, int height) {
        FieldSurfaceView field = new FieldSurfaceView(RuntimeEnvironment.getApplication(), null);
        field.layout(0, 0, width, height);
        field.surfaceChanged(field.getHolder(), 0, width, height);
        return field;
    }

    /** Where the frame's bitmap lands in the view. */
    private static RectF drawnBounds(FieldSurfaceView field) {
        RectF bounds = new RectF(0, 0, field.currentBitmap.getWidth(), field.currentBitmap.getHeight());
        field.drawMatrix.mapRect(bounds);
        return bounds;
    }

    @Test
    public void eachModeWaitsItsOwnStartDelay() {
        // Each pair is a mode and its expected wait in ms. Mode 2 uses delaySeconds, so 30 seconds
        // gives 30000.
        int[][] modes = {{0, 0}, {1, 10000}, {2, 30000}};
        for (int[] mode : modes) {
            FieldSurfaceView field = field(800, 480);
            field.delayMode = mode[0];
            field.delaySeconds = 30;
            long before = System.currentTimeMillis();
            field.surfaceCreated(field.getHolder());
            // The thread is stopped at once, because only nextFrameTime matters here; it is set
            // when the surface is created and checked with up to 1 s of slack.
            field.drawThread.running = false;
            field.drawThread.interrupt();
            long waited = field.nextFrameTime - before;
            assertTrue("mode " + mode[0] + " waited " + waited, waited >= mode[1] && waited < mode[1] + 1000);
        }
        FieldSurfaceView waiting = field(800, 480);
        // With the first frame ten seconds away, drawFrame draws nothing and frameIndex keeps its
        // starting value of -1.
        waiting.nextFrameTime = System.currentTimeMillis() + 10000;
        waiting.drawFrame(canvas);
        assertEquals(-1, waiting.frameIndex);
    }

    @Test
    public void framesRunInTurnAndEachPassMirrorsAnew() {
        FieldSurfaceView field = field(800, 480);
        field.setAntsSize(0);
        // Frames 0 to 316, 317 in all, are drawn in turn, each with its own bitmap; the message
        // names the expected frame.
        for (int frame = 0; frame <= 316; frame++) {
            field.drawFrame(canvas);
            assertEquals(frame, field.frameIndex);
            assertNotNull("a_" + frame, field.currentBitmap);
        }
        float[] horizontal = {-1, 1, -1, 1};
        float[] vertical = {1, -1, -1, 1};
        for (int pass = 0; pass < 4; pass++) {
            // Forcing the last frame makes the next draw wrap to 0 and advance flipMode through 1,
            // 2, 3 and back to 0.
            field.frameIndex = 316;
            field.drawFrame(canvas);
            assertEquals(0, field.frameIndex);
            assertEquals((pass + 1) % 4, field.flipMode);
            float[] corners = {0, 0, 1, 1};
            field.drawMatrix.mapPoints(corners);
            // Mapping (0, 0) and (1, 1) shows the direction of each axis: flipMode 1 mirrors x, 2
            // mirrors y, 3 mirrors both and 0 mirrors neither.
            assertEquals(horizontal[pass], Math.signum(corners[2] - corners[0]), 0);
            assertEquals(vertical[pass], Math.signum(corners[3] - corners[1]), 0);
        }
    }

    @Test
    public void sizeScalesTheCoveringFrameAndPortraitTurnsIt() {
        FieldSurfaceView landscape = field(800, 480);
        landscape.setAntsSize(50);
        landscape.drawFrame(canvas);
        // 32x24 covers 800x480 at 25 times, then 1.5 times that, centred.
        assertEquals(new RectF(-200, -210, 1000, 690), drawnBounds(landscape));

        FieldSurfaceView portrait = field(480, 800);
        portrait.setAntsSize(0);
        portrait.drawFrame(canvas);
        // Turned 90 degrees, its 32 px side runs along the view's 800 px height.
        assertEquals(new RectF(-60, 0, 540, 800), drawnBounds(portrait));
    }
}
