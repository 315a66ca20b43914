/*
 * Checks that the settings screen shows the engine's six settings at their defaults and that a
 * change made there reaches an engine that is already running. The engine is started and drawn
 * once to confirm the default background. The activity is then built, and the snow checkbox is
 * ticked through its preference object. The test reads the "wallpapersettings" file directly to
 * see the value was stored, then draws one more frame on the same engine, which must now show the
 * snow background.
 */
package com.evlevel.wallpaper.bobblepanda.free;

import static com.evlevel.wallpaper.bobblepanda.free.WallpaperTest.BACKGROUND;
import static com.evlevel.wallpaper.bobblepanda.free.WallpaperTest.BACKGROUND_SNOW;
import static com.evlevel.wallpaper.bobblepanda.free.WallpaperTest.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {

    @Test
    public void showsTheEngineSettingsAtItsDefaultsAndTheEngineFollowsAChange() {
        // The engine exists before the activity does, so the later snow frame shows that a running
        // engine picks up the change without being recreated.
        Wallpaper.WallpaperEngine engine = WallpaperPreview.start(WallpaperPreview.service());
        Bitmap frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        // The pixel near the bottom-left corner is read as the background colour, here and again
        // after the change.
        assertColor(BACKGROUND, WallpaperPreview.draw(engine, frame), 3, 1915);

        WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
        // Counts only the preferences at the top level of the screen.
        assertEquals(6, settings.getPreferenceScreen().getPreferenceCount());
        assertTrue(((CheckBoxPreference) settings.findPreference("showLeavesPref")).isChecked());
        assertEquals("Normal", ((ListPreference) settings.findPreference("headPref")).getValue());
        assertEquals("Few", ((ListPreference) settings.findPreference("leavesPref")).getValue());
        assertTrue(((CheckBoxPreference) settings.findPreference("prefBobble")).isChecked());
        assertTrue(((CheckBoxPreference) settings.findPreference("prefTap")).isChecked());
        CheckBoxPreference snow = (CheckBoxPreference) settings.findPreference("prefSnow");
        assertFalse(snow.isChecked());

        snow.setChecked(true);
        // Reading the file by name confirms that the checkbox wrote to the file set in
        // WallpaperSettings.onCreate, which the engine reads.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("wallpapersettings", 0)
                .getBoolean("prefSnow", false));
        // The very next frame must already use the snow background.
        assertColor(BACKGROUND_SNOW, WallpaperPreview.draw(engine, frame), 3, 1915);
    }
}
