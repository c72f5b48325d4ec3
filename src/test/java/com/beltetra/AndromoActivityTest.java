/*
 * Robolectric tests of AndromoActivity, run through a minimal subclass that builds its controls
 * the way the station screens do. They check the toolbar title, that the toolbar swatch callback
 * arrives after the subclass's onCreate has inflated its controls, the delayed ad load, and Up
 * navigation. Which parent Up opens comes from getParentClassNamesArray, limited to activities the
 * package manager knows for the app. Each test sets the static parents list before building the
 * screen.
 */
package com.beltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

	/** A station screen as the screens build theirs: stub inflated right after super.onCreate. */
	public static class Screen extends AndromoActivity {
		/**
		 * Static so a test can set it before Robolectric builds the activity. Every test must
		 * assign it, because the value carries over from one test to the next.
		 */
		static String[] parents;
		private static final AndromoActivityHelper helper = new AndromoActivityHelper();
		int[] swatch;
		boolean controlsAtSwatch;
		boolean adLoadAsked;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.menu_share);
			// With NO_ID the inflated root keeps the id given in radio_controls. That root then
			// replaces the stub, which is what onToolbarSwatchReady checks for under
			// music_controls.
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			stub.inflate();
		}

		@Override
		protected void setContentView() {
			setContentView(R.layout.audio_main);
		}

		@Override
		protected void onToolbarSwatchReady(int color, int textColor) {
			swatch = new int[] { color, textColor };
			// True only if the stub had already been replaced by its LinearLayout when the swatch
			// arrived, that is, if the callback came after this onCreate.
			controlsAtSwatch = findViewById(R.id.music_controls) instanceof LinearLayout;
		}

		@Override
		public void onDelayedAdLoad() {
			super.onDelayedAdLoad();
			adLoadAsked = true;
		}

		@Override
		protected boolean isParentReachable() {
			return helper.isParentReachable(this, "material");
		}

		@Override
		public String[] getParentClassNamesArray() {
			return parents;
		}

		@Override protected boolean isToolbarEnabled() { return true; }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override protected String getActivityTitleForAnalytics() { return ""; }
		@Override protected String getActivityTypeForAnalytics() { return "Radio"; }
	}

	public static class Parent extends Activity {
	}

	/**
	 * Clicks every ImageButton child of the toolbar. The toolbar's navigation button is an
	 * ImageButton, so this presses Up whenever Up is shown.
	 */
	private static void pressUp(Toolbar toolbar) {
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
	}

	@Test
	public void upOpensTheFirstParentOfTheAppAndClosesTheScreen() {
		// The screen's own class and an unknown class come first. Up is expected to skip both and
		// open Parent, the first entry registered as an activity of the app.
		Screen.parents = new String[] { Screen.class.getName(), "com.beltetra.NoSuchScreen", Parent.class.getName() };
		// Parent is an activity of the app, as the manifest would declare it.
		ActivityInfo parent = new ActivityInfo();
		parent.packageName = "com.beltetra";
		parent.name = Parent.class.getName();
		// Without this registration the list holds no reachable parent, which is the situation in
		// the second test.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(parent);
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);

		assertEquals("Share", toolbar.getTitle().toString());
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The toolbar's colours reach the screen after its onCreate built the controls.
		assertTrue(screen.controlsAtSwatch);
		// The swatch array holds the toolbar colour first and then the text colour.
		assertEquals(0xff90caf9, screen.swatch[0]);
		assertEquals(0xde000000, screen.swatch[1]);
		// The ad load is posted to the main looper, so adLoadAsked can only be true after the
		// looper has idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.adLoadAsked);

		pressUp(toolbar);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(new ComponentName(screen, Parent.class), up.getComponent());
		// CLEAR_TOP together with isFinishing means Up goes back to an existing parent instance
		// and closes this screen.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void withoutAParentOfTheAppThereIsNoUp() {
		// Parent is not registered in this test, so no entry is an activity of the app. No Up
		// arrow is shown, and pressing the toolbar starts nothing.
		Screen.parents = new String[] { Screen.class.getName(), "com.beltetra.NoSuchScreen" };
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

		assertFalse((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		pressUp((Toolbar) screen.findViewById(R.id.toolbar));
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}
}
