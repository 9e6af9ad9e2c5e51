/*
 * Stand-in: an empty class of this SDK 36 name, which Robolectric 4.18.1's WallpaperManager shadow
 * names and android-all 15 lacks. Without it the first use of WallpaperManager fails.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
