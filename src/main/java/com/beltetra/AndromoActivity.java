/*
 * Base activity for the station screens. onCreate sets the layout and installs or hides the
 * toolbar. onPostCreate colours the toolbar from the theme, hands those colours to the subclass,
 * and posts a runnable that calls onDelayedAdLoad later on the UI thread. Up navigation scans
 * getParentClassNamesArray() for a class that this app's manifest declares as an activity, other
 * than the screen itself. AndromoActivityHelper answers isParentReachable() with the same lookup
 * that onOptionsItemSelected uses to pick the parent. onCreate relies on setContentView() having
 * put R.id.toolbar in place before it looks for the toolbar.
 */
package com.beltetra;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the station screens. onCreate sets the screen's layout (setContentView()) and makes its
 * R.id.toolbar the action bar, with Up to the parent screen when isParentReachable() says a parent
 * can be reached. After the screen's own onCreate the toolbar gets the theme's colours, which are
 * then handed to onToolbarSwatchReady; once the window is shown, onDelayedAdLoad is called.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers the screens' isParentReachable().
	 */
	public static class AndromoActivityHelper {

		public AndromoActivityHelper() {
		}

		/**
		 * True when one of the screen's parent class names (getParentClassNamesArray()) is another
		 * activity of this app, which Up can open.
		 *
		 * @param navigationStyle the navigation style the screen was made for; the screens use
		 *            "material", where the parent is reached through the toolbar's Up.
		 */
		public boolean isParentReachable(Activity activity, String navigationStyle) {
			// Only an AndromoActivity can have a parent here; any other activity gives false
			// without a lookup.
			return activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).findParentClassName() != null;
		}
	}

	/**
	 * Held in a field so that onDestroy can remove the same Runnable object that onPostCreate
	 * posted.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the findViewById below, which would otherwise find no toolbar in the
		// window.
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// A layout without R.id.toolbar is left as it is: no toolbar is installed or hidden.
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				setSupportActionBar(toolbar);
				// getSupportActionBar() is non-null right after setSupportActionBar; the Up arrow
				// shows only when isParentReachable() is true.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				// GONE rather than INVISIBLE, so the toolbar takes no space in the layout.
				toolbar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Colours the toolbar once the screen's onCreate has built its views (the player controls the
	 * swatch colours go to), and asks for the ads once the window is shown.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The background is the theme's colorPrimary, the text the toolbar theme's text colour; -1
		// stands for a colour that is not there (no toolbar, or no such theme value).
		int color = -1;
		int textColor = -1;
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			// A one-element attribute array, so index 0 below is colorPrimary; the TypedArray is
			// recycled as soon as it has been read.
			TypedArray values = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
			color = values.getColor(0, -1);
			values.recycle();
			// A result of 0 is taken as no toolbar_theme; the title then keeps its colour and
			// textColor stays -1.
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbar.setTitleTextColor(textColor);
			}
			// Only a colour found in the theme is applied; otherwise the toolbar keeps its own
			// background.
			if (color != -1) {
				toolbar.setBackgroundColor(color);
			}
		}
		// Called in every case, with -1 for both values when the toolbar is missing or disabled,
		// so the subclass gets exactly one call per creation.
		onToolbarSwatchReady(color, textColor);

		// A posted runnable runs later on the UI thread, not inside onPostCreate, so ad loading
		// begins after the start-up callbacks in progress.
		getWindow().getDecorView().post(delayedAdLoad);
	}

	@Override
	protected void onDestroy() {
		// Removes the post if it is still pending, so onDelayedAdLoad is not called on a screen
		// that is being destroyed.
		getWindow().getDecorView().removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Shows a string as the toolbar's title (and the activity's).
	 */
	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	/**
	 * Ends the screens' onCreateOptionsMenu(Menu), once they have inflated and trimmed their menu.
	 *
	 * @param addOwnItems whether this class adds items of its own; it has none, and the screens
	 *            pass false.
	 * @return true, so the menu is shown.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up (the toolbar's home item) opens the parent screen, over which this one closes, when the
	 * parent can be reached.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item with a reachable parent takes this path; findParentClassName() is
		// called again here to get the class to open.
		String parent = item.getItemId() == android.R.id.home && isParentReachable()
				? findParentClassName() : null;
		if (parent != null) {
			Intent intent = new Intent().setClassName(this, parent);
			// CLEAR_TOP closes any activities above an existing copy of the parent in the task, so
			// pressing Up does not pile screens onto the stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			// Needed when the parent was not in the task: CLEAR_TOP then clears nothing, and this
			// screen would otherwise stay below the parent.
			finish();
			return true;
		}
		// Any other item, or Up with no parent, goes to the default handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called once the window is shown: the time for the screen to load its ads.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * The first of getParentClassNamesArray() that is an activity of this app other than this one,
	 * or null.
	 */
	private String findParentClassName() {
		String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				// Empty names and the screen's own class are skipped, so Up never reopens the same
				// screen; for example, {"", com.beltetra.Main} checks only com.beltetra.Main.
				if (name == null || name.length() == 0 || name.equals(getClass().getName())) {
					continue;
				}
				try {
					// getActivityInfo throws NameNotFoundException when the manifest declares no
					// such activity; only whether the call succeeds matters, and its result is not
					// used.
					getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// Not an activity of this app: try the next one.
				}
			}
		}
		return null;
	}

	/**
	 * Sets the screen's layout, which holds the toolbar R.id.toolbar.
	 */
	protected abstract void setContentView();

	/**
	 * Gets the toolbar's colours after the screen's onCreate: the background and the text colour,
	 * each -1 when there is none.
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	/**
	 * Whether the screen has a toolbar; without one, R.id.toolbar is hidden.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Whether Up can reach a parent screen; the screens ask an AndromoActivityHelper.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * The class names of the screen's parent screens.
	 */
	public abstract String[] getParentClassNamesArray();

	/** Whether the screen shows one item's details. */
	protected abstract boolean isDetailActivity();

	/** Whether the screen colours its window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** The screen's title for analytics reports. */
	protected abstract String getActivityTitleForAnalytics();

	/** The screen's kind for analytics reports. */
	protected abstract String getActivityTypeForAnalytics();
}
