package com.calvibex.unbuencafe;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the action bar up, and declares the hooks
 * that each screen fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract void setContentView();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean isToolbarEnabled();
	public abstract String[] getParentClassNamesArray();

	/**
	 * Called once the screen is up, so that ads load after the content.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(final int titleId) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Up returns to the parent screen, which started this one.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen has a parent to go Up to.
	 */
	public static class NavigationHelper {

		/**
		 * @param activity the screen asking
		 * @param style the navigation style of the app
		 * @return true when the screen's parent names an existing activity other than itself.
		 */
		public boolean canReachParent(final AndromoActivity activity, final String style) {
			for (final String className : activity.getParentClassNamesArray()) {
				if (!className.equals(activity.getClass().getName())) {
					try {
						Class.forName(className);
						return true;
					} catch (ClassNotFoundException e) {
						// Not part of this app: look at the next one.
					}
				}
			}
			return false;
		}
	}
}
