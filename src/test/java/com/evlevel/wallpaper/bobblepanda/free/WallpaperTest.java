/*
 * Drives one wallpaper engine on a 1080x1920 surface by hand, one frame per draw call. Each call
 * advances the fake clock by 25 ms, so frame counts stand for time: 40 frames is one second. setUp
 * creates the service and engine and draws a first frame. Tests then change settings by writing
 * straight to the "wallpapersettings" file. They check the result either by sampling pixels of the
 * shared frame against the art's colours, or by reading and setting engine fields such as
 * rotation, blinking and leavesBackground. The snow colours and assertColor are reused by
 * WallpaperSettingsTest.
 */
package com.evlevel.wallpaper.bobblepanda.free;

import static com.evlevel.wallpaper.bobblepanda.free.WallpaperPreview.accelerate;
import static com.evlevel.wallpaper.bobblepanda.free.WallpaperPreview.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    // The placeholder art's colours.
    static final int BACKGROUND = Color.rgb(135, 190, 235), BACKGROUND_SNOW = Color.rgb(50, 60, 90),
            HEAD = Color.rgb(245, 240, 230), EYES = Color.rgb(20, 20, 20), EYES_CLOSED = Color.rgb(110, 40, 20),
            LEAF = Color.rgb(40, 160, 40), SNOW = Color.rgb(255, 255, 255);

    /**
     * One bitmap is redrawn by every draw, so pixel checks always read the latest frame.
     */
    final Bitmap frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    Wallpaper.WallpaperEngine engine;
    Wallpaper wallpaper;

    @Before
    public void setUp() {
        SystemClock.sleep(1000); // a device that has been up a while
        wallpaper = WallpaperPreview.service();
        engine = start(wallpaper);
        // This frame runs before every test, so the engine has leaves for placeLeaf to take.
        draw();
    }

    Bitmap draw() {
        return WallpaperPreview.draw(engine, frame);
    }

    static void assertColor(int expected, Bitmap frame, int x, int y) {
        int pixel = frame.getPixel(x, y);
        // Each colour channel must be within 15 of the expected value, and alpha is ignored; for
        // example, a red of 135 accepts anything from 120 to 150.
        assertTrue(String.format("pixel at %d,%d is %08x, not %08x", x, y, pixel, expected),
                Math.abs(Color.red(pixel) - Color.red(expected)) < 16
                        && Math.abs(Color.green(pixel) - Color.green(expected)) < 16
                        && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 16);
    }

    /** Puts the first leaf at x, y and draws it there (the leaves move by the frame's time first). */
    void placeLeaf(float x, float y) {
        Wallpaper.WallpaperEngine.Particle leaf = engine.leavesBackground.get(0);
        // With both speeds and the spin at zero, the move made at the start of the frame leaves
        // the leaf exactly where it is set.
        leaf.speed.x = leaf.speed.y = leaf.rotationSpeed = 0;
        leaf.position.x = x;
        leaf.position.y = y;
        draw();
    }

    SharedPreferences.Editor settings() {
        // Callers use commit(), which writes before returning, so the next draw already sees the
        // new value.
        return wallpaper.getSharedPreferences("wallpapersettings", 0).edit();
    }

    @Test
    public void drawsBackgroundHeadOpenEyesAndLeavesInFront() {
        // The head also covers 540,1500, so a leaf colour there shows that leaves are drawn over
        // the head.
        placeLeaf(540, 1500);
        assertColor(BACKGROUND, frame, 3, 1915);
        assertColor(HEAD, frame, 540, 1300);
        assertColor(EYES, frame, 540, 860);
        assertColor(LEAF, frame, 540, 1500);
        // The default "Few" setting gives three leaves.
        assertEquals(3, engine.leavesBackground.size());
    }

    @Test
    public void redrawsEvery25msWhileVisibleOnly() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        // After one 25 ms step, the loop has already queued its next redraw 25 ms ahead.
        assertEquals(SystemClock.uptimeMillis() + 25,
                shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
        engine.onVisibilityChanged(false);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // A next-task time of 0 means nothing is queued, so hiding the wallpaper stops the redraw
        // loop.
        assertEquals(0, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
    }

    @Test
    public void surfaceDestroyedFreesTheBitmaps() {
        Bitmap head = engine.head;
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertTrue(head.isRecycled() && engine.eyes.isRecycled() && engine.eyesClosed.isRecycled()
                && engine.background.isRecycled() && engine.leaf.isRecycled());
        assertTrue(engine.leavesBackground.isEmpty());
    }

    @Test
    public void blinksForAbout150msOnceTheBlinkTimePasses() {
        long start = SystemClock.elapsedRealtime();
        while (frame.getPixel(540, 860) != EYES_CLOSED && SystemClock.elapsedRealtime() - start < 3000) draw();
        long closedAt = SystemClock.elapsedRealtime();
        // Frames are 25 ms apart, so the first blink must come within two frames after the 2 s
        // mark.
        assertTrue("first blink after the first 2 s", closedAt - start >= 2000 && closedAt - start <= 2050);
        while (engine.blinking) {
            assertColor(EYES_CLOSED, frame, 540, 860);
            draw();
        }
        long closedFor = SystemClock.elapsedRealtime() - closedAt;
        // The eyes must stay closed for 150 to 200 ms, which is six to eight frames.
        assertTrue("closed for " + closedFor, closedFor >= 150 && closedFor <= 200);
        assertColor(EYES, frame, 540, 860);
    }

    @Test
    public void shakeBobblesTheHeadWithin25DegreesForTenSeconds() {
        // A reading of 17, well above gravity, counts as a shake; the reading at gravity that
        // follows counts as rest.
        accelerate(17);
        draw();
        accelerate(SensorManager.GRAVITY_EARTH);
        float min = 0, max = 0;
        // Together with the frame drawn just before, this makes 399 frames, just short of 10 s;
        // within them the head must reach exactly ±25 degrees.
        for (int i = 1; i < 399; i++) {
            draw();
            min = Math.min(min, engine.rotation);
            max = Math.max(max, engine.rotation);
        }
        assertEquals(-25f, min, 0);
        assertEquals(25f, max, 0);
        float rotation = engine.rotation;
        draw();
        // Frame 400 still moves the head. After it, bobbling is off and the head stops moving.
        assertNotEquals(rotation, engine.rotation, 0);
        assertFalse("stops 10 s after the shake", wallpaper.bobbling);
        rotation = engine.rotation;
        draw();
        assertEquals(rotation, engine.rotation, 0);
    }

    @Test
    public void restingDeviceDoesNotBobbleUnlessShakeToBobbleIsOff() {
        accelerate(SensorManager.GRAVITY_EARTH);
        draw();
        // At plain gravity there is no shake, so the head stays at 0.
        assertEquals(0, engine.rotation, 0);
        settings().putBoolean("prefBobble", false).commit();
        for (int i = 0; i < 420; i++) draw();
        float rotation = engine.rotation;
        draw();
        // With shake-to-bobble off, the head swings without stopping, at the default Normal step
        // of 0.5 degrees per frame.
        assertEquals(0.5f, Math.abs(engine.rotation - rotation), 1e-4);
    }

    @Test
    public void headSpeedSetsTheSwing() {
        settings().putBoolean("prefBobble", false).commit();
        String[] speeds = {"Slow", "Normal", "Fast"};
        for (int i = 0; i < speeds.length; i++) {
            settings().putString("headPref", speeds[i]).commit();
            // Starting from 0 makes one frame's change equal the per-frame step: 0.25 for Slow,
            // 0.5 for Normal and 0.75 for Fast. The absolute value allows for either swing
            // direction.
            engine.rotation = 0;
            draw();
            assertEquals(0.25f * (i + 1), Math.abs(engine.rotation), 1e-4);
        }
    }

    @Test
    public void leavesSettingSetsTheCountOnTheNextFrame() {
        String[] counts = {"Many", "Normal", "Few"};
        int[] leaves = {10, 6, 3};
        for (int i = 0; i < counts.length; i++) {
            settings().putString("leavesPref", counts[i]).commit();
            draw();
            // Many gives 10 leaves, Normal 6 and Few 3, and each count takes effect on the frame
            // after the change.
            assertEquals(leaves[i], engine.leavesBackground.size());
        }
    }

    @Test
    public void hiddenLeavesAreNotDrawn() {
        settings().putBoolean("showLeavesPref", false).commit();
        draw();
        placeLeaf(540, 1500);
        // The leaf is placed over the head, yet the head colour shows through.
        assertColor(HEAD, frame, 540, 1500);
    }

    @Test
    public void snowShowsTheSnowBackgroundAndFlakesInEachEngine() {
        // A second engine from the same service must also switch to snow.
        Wallpaper.WallpaperEngine preview = start(wallpaper);
        settings().putBoolean("prefSnow", true).commit();
        draw();
        assertColor(BACKGROUND_SNOW, WallpaperPreview.draw(preview, frame), 3, 1915);
        placeLeaf(540, 1500);
        assertColor(BACKGROUND_SNOW, frame, 3, 1915);
        assertColor(SNOW, frame, 540, 1500);
        // Snow turns the first particle's image into a flake 57 pixels wide.
        assertEquals(57, engine.leavesBackground.get(0).image.getWidth());
    }

    /** Sets Wallpaper as the live wallpaper, as the system's picker does, then taps twice, frames apart. */
    Intent doubleTap(int frames) {
        // The permission lets setWallpaperComponent succeed, so this service becomes the live
        // wallpaper.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        WallpaperManager.getInstance(wallpaper).setWallpaperComponent(new ComponentName(wallpaper, Wallpaper.class));
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 540, 960, 0);
        engine.onTouchEvent(up);
        // A single tap must not open anything.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        for (int i = 0; i < frames; i++) draw();
        engine.onTouchEvent(up);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void doubleTapOpensTheSettings() {
        // Eleven frames, or 275 ms, between taps still count as a double tap.
        Intent intent = doubleTap(11);
        assertEquals(new ComponentName(wallpaper, WallpaperSettings.class), intent.getComponent());
        // The activity is started from a service rather than an activity, which Android allows
        // only with this flag.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tapsFarApartOrWithDoubleTapOffOpenNothing() {
        // Twelve frames, or 300 ms, is too far apart, so nothing starts. With double tap off, even
        // taps one frame apart open nothing.
        assertNull(doubleTap(12));
        settings().putBoolean("prefTap", false).commit();
        assertNull(doubleTap(1));
    }
}
