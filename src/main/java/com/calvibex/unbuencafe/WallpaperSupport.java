package com.calvibex.unbuencafe;

import android.app.Activity;
import android.content.Intent;

/**
 * How the gallery sets a wallpaper: through the system's "set as" chooser, else directly from the
 * photo's stream. The system's own wallpaper setter can't be given the photo, so it isn't used.
 */
public final class WallpaperSupport {

	public static boolean usesChooser() {
		return true;
	}

	public static boolean hasExternalSetter() {
		return false;
	}

	/**
	 * Opens the system's wallpaper setter.
	 */
	public static void openExternalSetter(final Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}
