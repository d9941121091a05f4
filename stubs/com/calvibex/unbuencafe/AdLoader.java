/*
 * Stand-in for the ad service, which is not part of this project: it loads and shows no ad, and
 * leaves the ad area empty.
 */
package com.calvibex.unbuencafe;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

	public static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
	}
}
