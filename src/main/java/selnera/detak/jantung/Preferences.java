/*
 * Settings screen that loads the stored values and shows each one in a title or summary.
 * Per-preference change listeners keep those texts current; they run before a new value is saved,
 * and every one returns true, so every value is accepted. After saving, onSharedPreferenceChanged
 * checks s_brady, s_tachy and s_speed and writes the default back when the text is not a number,
 * so the main activity's parsing gets digits. setResult(1) sets the result that the starting
 * activity receives in onActivityResult.
 */
package selnera.detak.jantung;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class Preferences extends PreferenceActivity
		implements
			OnSharedPreferenceChangeListener {

	public float speed_value;
	public int average_value, anim_type_value;
	public String[] avs, anim_names;
	private SharedPreferences prefs;
	public String s_brady, s_tachy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);
		speed_value = Float.parseFloat(prefs.getString("s_speed", "343"));
		s_brady  = prefs.getString("s_brady", "60");
		s_tachy  = prefs.getString("s_tachy", "100");
		anim_type_value = Integer
				.parseInt(prefs.getString("s_anim_type", "0"));
		average_value = Integer.parseInt(prefs
				.getString("s_decay", "1"));

		anim_names = getResources().getStringArray(R.array.anim_name);

		Preference speed = findPreference("s_speed");
		// The title carries the current speed. The listener below refreshes it from the incoming
		// value before that value is stored.
		speed.setTitle("Wave Speed (" + speed_value + " m/s)");
		speed.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				preference.setTitle("Wave Speed (" + newValue + " m/s)");
				return true;
			}
		});
		
		Preference brady = findPreference("s_brady");
		brady.setSummary("Dibawah Batas Normal (Bradycardia < " + s_brady + " bpm)");
		brady.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				
				preference.setSummary("Dibawah Batas Normal (Bradycardia < " + newValue + " bpm)");
				return true;
			}
		});
		
		Preference tachy = findPreference("s_tachy");
		tachy.setSummary("Diatas Batas Normal (Tachycardia > " + s_tachy + " bpm)");
		tachy.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				
				preference.setSummary("Diatas Batas Normal (Tachycardia > " + newValue + " bpm)");
				return true;
			}
		});
		
		Preference decay = findPreference("s_decay");
		avs = getResources().getStringArray(R.array.average_name);
		// Index 0 of the decay list means continuous averaging; any other index takes its window
		// name from average_name.
		if (average_value == 0)
			decay.setSummary("Continuous averaging");
		else
			decay.setSummary("Diatas Rata Rata " + avs[average_value]);

		decay.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// An empty or non-digit value leaves n at 0 and shows the continuous label; digits
				// index avs directly.
				int n = 0;

				if (newValue.toString().length() > 0)
					if (newValue.toString().matches("\\d*")) {
						n = Integer.parseInt(newValue.toString());
					}
				if(n == 0)
					preference.setSummary("Continuous Averaging.");
				else
					preference.setSummary("Diatas Rata Rata " + avs[n]);
				return true;
			}
		});

		Preference animType = findPreference("s_anim_type");
		animType.setSummary("Animasi: " + anim_names[anim_type_value]);
		animType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The stored list value doubles as the index into anim_names.
				int n = Integer.valueOf(newValue.toString());
				preference.setSummary("Animasi: " + anim_names[n]);
				return true;
			}
		});
		setResult(1);
	}

	/**
	 * Runs after a value is stored. Putting the default back commits a valid value, which fires
	 * this listener once more; that value passes the check, so the listener does not loop.
	 */
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// reset entries that would not parse as numbers
		if (key.equals("s_brady")) {
			final String s = prefs.getString(key, "0");
			// Accepts whole digits only: "72" passes, while "72.5" or an empty string is reset to
			// 60.
			if (!s.matches("[0-9]+")) {
				prefs.edit().putString(key, "60").commit();
				Toast.makeText(this, "Invalid entry", Toast.LENGTH_SHORT).show();
			}
		} else if (key.equals("s_tachy")) {
			final String s = prefs.getString(key, "0");
			if (!s.matches("[0-9]+")) {
				prefs.edit().putString(key, "100").commit();
				Toast.makeText(this, "Entri Tidak Valid", Toast.LENGTH_SHORT).show();
			}
		} else if (key.equals("s_speed")) {
			final String s = prefs.getString(key, "0");
			// Digits with an optional fraction pass, such as "343", "343." and "12.5"; ".5" fails
			// because it needs a leading digit.
			if (!s.matches("[0-9]+(\\.[0-9]*)?")) {
				prefs.edit().putString(key, "343").commit();
				Toast.makeText(this, "Entri Tidak Valid", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
