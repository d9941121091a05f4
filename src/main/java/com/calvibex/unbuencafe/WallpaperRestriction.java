package com.calvibex.unbuencafe;

import android.app.ActivityManager;

/**
 * Whether setting the wallpaper is to be kept from this user.
 */
public final class WallpaperRestriction {

	/**
	 * @return true while a test monkey drives the device, so that it cannot change the wallpaper.
	 */
	public static boolean isActive() {
		return ActivityManager.isUserAMonkey();
	}
}
