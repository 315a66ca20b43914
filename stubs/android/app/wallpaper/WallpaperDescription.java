// Stand-in: Robolectric 4.18.1's WallpaperManager shadow names this class, which SDK 35 lacks; an empty class lets it load.
package android.app.wallpaper;

public final class WallpaperDescription {
}
