package com.calvibex.unbuencafe;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a content screen from a gallery.
 */
public final class ContentLauncher {

	public static void startContent(final Activity activity, final Intent contentIntent) {
		activity.startActivity(contentIntent);
	}
}
