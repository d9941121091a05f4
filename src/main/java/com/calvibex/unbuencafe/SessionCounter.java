/*
 * Keeps a session count in private preferences: the first getCount call in each process adds one
 * and saves it, and later calls read the saved number back, so a stored 4 gives 5 on every call in
 * this process.
 */
package com.calvibex.unbuencafe;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the app's sessions: each new process counts once.
 */
public final class SessionCounter {

	private static final String PREFERENCES_NAME = "session_counter";
	private static final String COUNT_KEY = "count";

	private static boolean counted = false;

	public static synchronized int getCount(final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		int count = preferences.getInt(COUNT_KEY, 0);
		if (!counted) {
			counted = true;
			count++;
			preferences.edit().putInt(COUNT_KEY, count).apply();
		}
		return count;
	}
}
