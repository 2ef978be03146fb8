/*
 * Stand-in for a host class: Robolectric 4.18.1's WallpaperManager shadow names
 * android.app.wallpaper.WallpaperDescription, which SDK 35's android-all lacks. Without this empty
 * class WallpaperManager does not load under Robolectric.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
