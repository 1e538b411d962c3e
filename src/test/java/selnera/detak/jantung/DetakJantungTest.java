/*
 * Drives the DetakJantung activity under Robolectric: each test builds a fresh activity with
 * start(), then feeds it stored settings, touches on the tap view and key presses, and checks the
 * texts, colours, drawables and fields it exposes. setting() commits a preference and then calls
 * onActivityResult, so settings written before start() are read on creation and later ones need
 * that call. pressAfter() shifts stored press times back rather than waiting, because the activity
 * reads the real clock. rate() and value() build on it to read back the displayed numbers.
 */
package selnera.detak.jantung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetakJantungTest {
	/**
	 * Set only by start(); every helper reads it, so start() must run first in each test.
	 */
	private DetakJantung activity;

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private void start() {
		activity = Robolectric.buildActivity(DetakJantung.class).setup().get();
	}

	/** Stores a setting and returns from the settings screen, as the user does. */
	private void setting(String key, String value) {
		prefs().edit().putString(key, value).commit();
		// Result code 1 is also what menuOpensSettingsAndReturnReloads sends through
		// receiveResult; these tests expect this call to re-read preferences and clear the stored
		// presses.
		activity.onActivityResult(0, 1, null);
	}

	private void touch(int action) {
		// Down time, event time, x, y and meta state are all 0; a new event is built for every
		// call.
		activity.tap.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	/**
	 * Presses the tap view ms after the last press: System.currentTimeMillis() is real time, so the
	 * stored presses are moved back instead.
	 */
	private void pressAfter(long ms) {
		// Example: with the last press stored at T, shifting by 1000 leaves it at T-1000, so a
		// press now is 1000 ms later, plus the few real milliseconds the test takes. The cast is
		// needed because the list is read as raw objects.
		for (int i = 0; i < activity.counters.size(); i++)
			activity.counters.set(i, (Long) activity.counters.get(i) - ms);
		// firstbeat is moved by the same amount so that it stays consistent with the shifted
		// presses.
		activity.firstbeat -= ms;
		// Down and then up make one full press; tapMeasuresRateAndAnimates shows that down alone
		// already changes the label.
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
	}

	/** Sets the averaging window to index decay, then presses after each gap and reads the BPM. */
	private float rate(String decay, long... gaps) {
		setting("s_decay", decay);
		for (long gap : gaps)
			pressAfter(gap);
		return value(activity.bpm, "BPM");
	}

	private float value(TextView view, String unit) {
		String text = view.getText().toString();
		assertTrue(text, text.endsWith(" " + unit));
		// Example: "60.0 BPM" with unit "BPM" has length 8; 8 - 3 - 1 = 4 keeps "60.0".
		return Float.parseFloat(text.substring(0, text.length() - unit.length() - 1));
	}

	private int background() {
		// The resource id the tap background was inflated from, compared with R.drawable ids.
		return shadowOf(activity.tap.getBackground()).getCreatedFromResId();
	}

	@Test
	public void opensTapScreenWithSettingsApplied() {
		// Committed before start(), so it must be picked up when the activity is created.
		prefs().edit().putBoolean("s_hertz", true).commit();
		start();
		assertTrue(activity.findViewById(R.id.adView) != null);
		assertEquals(View.VISIBLE, activity.hertzRow.getVisibility());
		assertEquals(View.GONE, activity.waveRow.getVisibility());
		int[] at = new int[2];
		activity.tap.getLocationInWindow(at);
		// The tap view must sit below the action bar and must have been laid out with a height.
		assertTrue(at[1] >= activity.getActionBar().getHeight() && activity.tap.getHeight() > 0);
	}

	@Test
	public void tapMeasuresRateAndAnimates() {
		start();
		touch(MotionEvent.ACTION_DOWN);
		assertEquals("(Detak Pertama)", activity.bpm.getText().toString());
		// While pressed, the wave drawable is shown; after release it switches to ekg15, the
		// drawable that animation index 0 selects.
		assertEquals(R.drawable.ekg_wave, background());
		touch(MotionEvent.ACTION_UP);
		assertEquals(R.drawable.ekg15, background());
		pressAfter(1000);
		// Two presses 1000 ms apart give 60 BPM and 1 Hz. The wavelength of 343 m agrees with 343
		// m/s divided by 1 Hz. The tolerances absorb the real time that passes between the calls.
		assertEquals(60, value(activity.bpm, "BPM"), 1);
		assertEquals(1, value(activity.hz, "Hz"), 0.02);
		assertEquals(343, value(activity.wl, "m"), 6);
		String coord = activity.coord.getText().toString();
		assertTrue(coord, coord.startsWith("Detak: 2; \tRata-Rata 1.0") && coord.endsWith("(Continuous)"));
	}

	@Test
	public void animationChoicePicksDrawable() {
		start();
		setting("s_anim_type", "1");
		assertEquals(R.drawable.ekg25, activity.anim_type);
		setting("s_anim_type", "2");
		assertEquals(R.drawable.ekg_wave, activity.anim_type);
		setting("s_anim_type", "0");
		assertEquals(R.drawable.ekg15, activity.anim_type);
	}

	@Test
	public void averagingWindowFollowsSetting() {
		start();
		// a window of 5 seconds drops the press made 6 seconds ago
		assertEquals(30, rate("1", 0, 4000, 2000), 1);
		assertEquals(2, activity.counters.size());
		// 1005 keeps the last 5 presses: 4 beats in 4 seconds, the first gap of 3 seconds dropped
		assertEquals(60, rate("4", 0, 3000, 1000, 1000, 1000, 1000), 1);
		assertTrue(activity.coord.getText().toString().startsWith("Detak: 5;"));
		// continuous keeps every press
		assertEquals(30, rate("0", 0, 3000, 1000), 1);
		assertEquals(3, activity.counters.size());
	}

	@Test
	public void rateColourFollowsThresholds() {
		start();
		setting("s_brady", "70");
		setting("s_tachy", "90");
		// 60000/923 ≈ 65, 60000/800 = 75 and 60000/632 ≈ 95 BPM, which fall below, between and
		// above the thresholds of 70 and 90.
		long[] gaps = { 923, 800, 632 }; // 65, 75 and 95 BPM
		int[] colours = { Color.BLUE, Color.BLACK, Color.RED };
		for (int i = 0; i < gaps.length; i++) {
			// rate() applies the setting again, which clears earlier presses, so each rate stands
			// alone.
			rate("0", 0, gaps[i]);
			assertEquals(colours[i], activity.bpm.getCurrentTextColor());
		}
	}

	@Test
	public void longPressResets() {
		start();
		pressAfter(0);
		pressAfter(1000);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the last release settles
		touch(MotionEvent.ACTION_DOWN);
		// Holding the press for a second of looper time makes it a long press, which is expected
		// to clear both labels and all presses.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(MotionEvent.ACTION_UP);
		assertEquals("", activity.bpm.getText().toString());
		assertEquals("", activity.coord.getText().toString());
		assertEquals(0, activity.counters.size());
		pressAfter(1000);
		// After the reset, the next press counts as the first beat again.
		assertEquals("(Detak Pertama)", activity.bpm.getText().toString());
	}

	@Test
	public void menuOpensSettingsAndReturnReloads() {
		start();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		activity.onOptionsItemSelected(menu.findItem(R.id.m_pref));
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		// Leaves a stored press, so the size-0 check below shows that returning from settings
		// cleared it.
		pressAfter(0);
		prefs().edit().putString("s_speed", "300").putString("s_decay", "5").putString("s_brady", "50")
				.putString("s_tachy", "120").putString("s_anim_type", "1").putBoolean("s_hertz", true)
				.putBoolean("s_wl", true).commit();
		shadowOf(activity).receiveResult(settings, 1, null);
		assertEquals(300, activity.speed, 0);
		// Decay index 5 reads back as 1010, just as index 4 gave the 1005 described above.
		assertEquals(1010, activity.averaging);
		assertEquals(50, activity.brady);
		assertEquals(120, activity.tachy);
		assertEquals(R.drawable.ekg25, activity.anim_type);
		assertEquals(View.VISIBLE, activity.hertzRow.getVisibility());
		assertEquals(View.VISIBLE, activity.waveRow.getVisibility());
		assertEquals(0, activity.counters.size());
	}

	@Test
	public void backAsksBeforeClosing() throws Exception {
		start();
		// The field is private, so reflection is used. The flag read below belongs to the stub
		// InterstitialAd, so this test depends on that stub.
		Field ad = DetakJantung.class.getDeclaredField("interstitial");
		ad.setAccessible(true);
		Object interstitial = ad.get(activity);
		Field loaded = interstitial.getClass().getDeclaredField("loaded");
		loaded.setAccessible(true);
		// Cancel first, which must leave the activity running; then OK, which must finish it.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			// the shown interstitial closed and the next one is loaded
			assertTrue(loaded.getBoolean(interstitial));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Tutup Aplikasi?", shadowOf(dialog).getMessage().toString());
			assertFalse(shadowOf(dialog).isCancelable());
			assertFalse(activity.isFinishing());
			dialog.getButton(button).performClick();
			// Lets the dialog dismissal queued on the main looper run before isShowing is checked.
			ShadowLooper.idleMainLooper();
			assertFalse(dialog.isShowing());
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void helpers() {
		start();
		assertTrue(activity.appExists(activity.getPackageName()));
		// Robolectric's package manager knows only the app's own package, so an unknown name must
		// give false.
		assertFalse(activity.appExists("selnera.tidak.ada"));
		activity.toastIt("Halo");
		assertEquals("Halo", ShadowToast.getTextOfLatestToast());
	}
}
