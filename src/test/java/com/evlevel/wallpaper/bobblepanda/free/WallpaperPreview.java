package com.evlevel.wallpaper.bobblepanda.free;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** The start: does the host's part for the wallpaper and writes its last frame to target/preview.png. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPreview {
    /** Creates the service as the system does, on a device with an accelerometer. */
    static Wallpaper service() {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return Robolectric.setupService(Wallpaper.class);
    }

    /** Creates the service's engine as the system does, on a visible 1080x1920 portrait screen. */
    static Wallpaper.WallpaperEngine start(Wallpaper wallpaper) {
        Wallpaper.WallpaperEngine engine = (Wallpaper.WallpaperEngine) wallpaper.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 1080, 1920);
        engine.onVisibilityChanged(true);
        return engine;
    }

    static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** One accelerometer reading of the given magnitude, straight down the y axis. */
    static void accelerate(float y) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {0, y, 0}).build());
    }

    /** Lets 25 ms pass, as the redraw loop does, and draws one frame. */
    static Bitmap draw(Wallpaper.WallpaperEngine engine, Bitmap frame) {
        SystemClock.sleep(25);
        engine.drawBackground(new Canvas(frame));
        return frame;
    }

    @Test
    public void run() throws Exception {
        Wallpaper.WallpaperEngine engine = start(service());
        accelerate(17);
        Bitmap frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 50; i++) draw(engine, frame);
        try (FileOutputStream out = new FileOutputStream("target/preview.png")) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
