package android.app.wallpaper;

/**
 * Host fix, for the tests only: Robolectric 4.18.1's wallpaper shadow declares fields of this
 * Android 16 type, which the SDK 35 jar lacks, so WallpaperManager cannot load without it.
 */
public final class WallpaperDescription {
}
