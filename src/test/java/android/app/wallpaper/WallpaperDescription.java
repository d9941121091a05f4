package android.app.wallpaper;

/**
 * Test-only stand-in for a host class: Robolectric 4.18.1's wallpaper shadow names this API 36
 * class, which Android 15 lacks. WallpaperManager can't load without it.
 */
public final class WallpaperDescription {
}
