/*
 * Checks the Preferences screen under Robolectric. Values committed before start() must appear in
 * titles and summaries, and calling a preference's change listener must rewrite them. Invalid text
 * stored in a numeric field must be replaced by a default, with a toast shown. Both tests read the
 * same default SharedPreferences that the activity uses.
 */
package selnera.detak.jantung;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private final SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	private Preferences start() {
		return Robolectric.buildActivity(Preferences.class).setup().get();
	}

	/** What a preference does when its dialog closes with a new value. */
	private void change(Preference preference, String value) {
		// Only invokes the listener that the activity registered; nothing here stores the value,
		// so only its effect on the labels is checked.
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void showsAndUpdatesCurrentValues() {
		prefs.edit().putString("s_speed", "300").putString("s_brady", "55").putString("s_tachy", "110")
				.putString("s_decay", "2").putString("s_anim_type", "1").commit();
		Preferences activity = start();
		Preference speed = activity.findPreference("s_speed");
		Preference brady = activity.findPreference("s_brady");
		Preference tachy = activity.findPreference("s_tachy");
		Preference decay = activity.findPreference("s_decay");
		Preference anim = activity.findPreference("s_anim_type");
		// The stored "300" shows as 300.0, while after the change, "340" shows exactly as passed.
		assertEquals("Wave Speed (300.0 m/s)", speed.getTitle());
		assertEquals("Dibawah Batas Normal (Bradycardia < 55 bpm)", brady.getSummary());
		assertEquals("Diatas Batas Normal (Tachycardia > 110 bpm)", tachy.getSummary());
		// Decay index 2 reads "10 Detik", index 4 reads "5 Detak", and text that is not an index
		// falls back to continuous averaging.
		assertEquals("Diatas Rata Rata 10 Detik", decay.getSummary());
		assertEquals("Animasi: EKG 25", anim.getSummary());

		change(speed, "340");
		change(brady, "50");
		change(tachy, "120");
		change(decay, "4");
		change(anim, "0");
		assertEquals("Wave Speed (340 m/s)", speed.getTitle());
		assertEquals("Dibawah Batas Normal (Bradycardia < 50 bpm)", brady.getSummary());
		assertEquals("Diatas Batas Normal (Tachycardia > 120 bpm)", tachy.getSummary());
		assertEquals("Diatas Rata Rata 5 Detak", decay.getSummary());
		assertEquals("Animasi: EKG 15", anim.getSummary());
		change(decay, "x");
		assertEquals("Continuous Averaging.", decay.getSummary());
	}

	@Test
	public void badNumbersAreReset() {
		Preferences activity = start();
		String[][] cases = { { "s_brady", "abc", "60" }, { "s_tachy", "", "100" }, { "s_speed", "3,4", "343" },
				{ "s_brady", "72", "72" }, { "s_speed", "343.5", "343.5" } };
		for (String[] c : cases) {
			((EditTextPreference) activity.findPreference(c[0])).setText(c[1]);
			assertEquals(c[0] + "=" + c[1], c[2], prefs.getString(c[0], null));
		}
		// Three cases ("abc", "" and "3,4") are rejected and replaced by 60, 100 and 343, which
		// gives three toasts; "72" and "343.5" are kept.
		assertEquals(3, ShadowToast.shownToastCount());
		assertEquals("Entri Tidak Valid", ShadowToast.getTextOfLatestToast());
	}
}
