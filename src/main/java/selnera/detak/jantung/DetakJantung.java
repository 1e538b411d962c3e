/*
 * Turns taps on a view into a running heart-rate readout. Each touch-down on the tap view stamps
 * the time into counters, and average_continuous derives beats per minute, frequency in hertz and
 * wavelength from the beats kept. Old beats are trimmed by a beat count or a time window chosen in
 * settings. getPrefs loads those settings into fields and must run after the row views are found;
 * it runs again, together with resetBeats, when the settings screen returns. A long press clears
 * the readings, and the back key shows an interstitial ad and asks before finishing the activity.
 */
package selnera.detak.jantung;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class DetakJantung extends Activity implements OnTouchListener, OnLongClickListener {
	/**
	 * Wave speed in m/s and the default for speed; the wavelength is speed divided by beat
	 * frequency.
	 */
	public static float DEF_SPEED = 343;
	public View playground;
	public TextView tap, bpm, hz, wl, coord;
	public View waveRow, hertzRow;
	/**
	 * After getPrefs, anim_type holds a drawable resource id rather than the stored option number;
	 * brady and tachy are the BPM bounds that colour the readout.
	 */
	public int anim_type, averaging, s_decay, brady, tachy;
	public float speed = DEF_SPEED;
	/**
	 * Number of intervals between the kept beats. It is decremented with every dropped timestamp,
	 * so it equals counters.size() - 1 just before each BPM calculation.
	 */
	public float counter = 0;
	public long firstbeat;
	public boolean donated = false, showwave = false, showhertz = false;
	public boolean animate = true; 
	
	private InterstitialAd interstitial;
	

	/**
	 * Tap times in epoch milliseconds, oldest first, stored as Long.
	 */
	List counters = new ArrayList();

	/**
	 * Gives true only when the package is installed with a positive versionCode; an unknown name
	 * is caught and gives false.
	 */
	public boolean appExists(String appPackage) {
		PackageManager pm = getPackageManager();
		boolean app_exist = false;
		try {
			PackageInfo info = pm.getPackageInfo(appPackage, 0);
			if (info.versionCode > 0)
				app_exist = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_exist = false;
		}
		return app_exist;

	}

	/**
	 * Appends units to the numbers already placed in the three views, so it must follow their
	 * setText calls.
	 */
	public void appendLabels() {
		bpm.setText(bpm.getText() + " BPM");
		hz.setText(hz.getText() + " Hz");
		wl.setText(wl.getText() + " m");
	}

	/**
	 * Records one beat and refreshes every readout. BPM is intervals times 60000 over the span
	 * from firstbeat to now: two taps 800 ms apart give 60000 * 1 / 800 = 75.0 BPM, 1.25 Hz and 60
	 * * 343 / 75 = 274.4 m.
	 */
	public void average_continuous() {
		long now = System.currentTimeMillis();
		counters.add(now);
		if (averaging != 0) {
			// values above 1000 keep a fixed number of beats, others a time window in seconds
			if (averaging > 1000) {
				// For example, 1005 keeps the 5 newest timestamps, which is 4 intervals.
				int keep = averaging - 1000;
				while (counters.size() > keep) {
					counters.remove(0);
					counter = counter - 1;
				}
				firstbeat = (Long) counters.get(0);
			} else if (averaging > 0) {
				// The timestamp just added is never older than the window, so this loop cannot
				// empty the list.
				while ((now - (Long) counters.get(0)) > (averaging * 1000)) {
					counters.remove(0);
					counter = counter - 1;
				}
				firstbeat = (Long) counters.get(0);
			}
		}
		bpm.setTextColor(Color.BLACK);
		// A single kept timestamp means there is no interval yet, which also covers the first tap
		// after resetBeats. firstbeat is set here because resetBeats leaves it untouched.
		if ((counters.size() - 1) == 0) {
			firstbeat = now;
			bpm.setText("(Detak Pertama)");
		} else {
			// Scaling by 100 before Math.round and dividing afterwards keeps two decimals.
			float bpm_value = (Math.round(100 * (60000f * counter / ((now - firstbeat)))) / 100f);
			bpm.setText((bpm_value) + "");
			if (bpm_value < brady)
				bpm.setTextColor(Color.BLUE);
			else if (bpm_value > tachy)
				bpm.setTextColor(Color.RED);

			hz.setText((Math.round(1000 * (bpm_value / 60f)) / 1000f) + "");
			// Wavelength in metres is 60 * speed / BPM, rounded to three decimals.
			wl.setText((Math.round(1000 * ((60 * speed) / bpm_value)) / 1000f) + "");
			appendLabels();

		}
		// Incremented after the calculation, so the next tap sees the interval count up to this
		// beat.
		counter++;
		// Span of the kept beats in seconds, to two decimals.
		float now_secs = (Math.round(100 * ((now - firstbeat) / 1000f)) / 100f);
		String[] avs = getResources().getStringArray(R.array.average_name);
		// s_decay is the same index getPrefs used into the true-value array, so this label matches
		// the active window.
		String add_series = "(" + avs[s_decay] + ")";
		coord.setText("Detak: " + (int) counter + "; \t" + "Rata-Rata "
				+ now_secs + " Detik \t" + add_series);
	}

	public void getPrefs() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Preferences writes a default back whenever s_speed, s_brady or s_tachy is not numeric,
		// so these parses see digits.
		speed = Float.parseFloat(prefs.getString("s_speed", (DEF_SPEED + "")));
		showhertz = prefs.getBoolean("s_hertz", false);
		showwave = prefs.getBoolean("s_wl", false);
		anim_type = Integer
				.parseInt(prefs.getString("s_anim_type", "2"));

		String[] avs = getResources().getStringArray(R.array.average_trueval);

		s_decay = Integer.parseInt(prefs.getString("s_decay", "0"));
		// The stored s_decay is an index; average_trueval maps it to the window value that
		// average_continuous reads.
		averaging = Integer.parseInt(avs[s_decay]);

		brady = Integer.parseInt(prefs.getString("s_brady", "60"));
		tachy = Integer.parseInt(prefs.getString("s_tachy", "100"));

		// Options 1 and 2 pick their drawables. Any other value falls back to ekg15, the same
		// image shown on touch-up.
		switch (anim_type) {
		case 1:
			anim_type = R.drawable.ekg25;
			break;
		case 2:
			anim_type = R.drawable.ekg_wave;
			break;
		default:
			anim_type = R.drawable.ekg15;
			break;

		}

		animate = true;

		// waveRow and hertzRow must already be looked up, which is why onCreate calls getPrefs
		// only after its findViewById calls.
		if (showwave == true)
			waveRow.setVisibility(View.VISIBLE);
		else
			waveRow.setVisibility(View.GONE);

		if (showhertz == true)
			hertzRow.setVisibility(View.VISIBLE);
		else
			hertzRow.setVisibility(View.GONE);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs on return from the settings screen whatever the result code. Old beats are dropped
		// because the new settings change how they are averaged.
		getPrefs();
		resetBeats();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		AdView adView = this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		// Create the interstitial
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		// Create ad request
		AdRequest adIRequest = new AdRequest.Builder().build();
		// onAdClosed requests a fresh ad, so one may be ready for the next back press.
		interstitial.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded(){
			}
			@Override
			public void onAdFailedToLoad(int error){
			}
			@Override
			public void onAdClosed(){
				AdRequest adIRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adIRequest);
			
			}
		});
		interstitial.loadAd(adIRequest);
		
		
		// With a non-null root, inflate attaches the layout to that root and returns the root, so
		// the lookups below search the playground view's subtree.
		playground = this.getLayoutInflater().inflate(R.layout.main,
				findViewById(R.id.playground));

		tap = playground.findViewById(R.id.Tap);
		bpm = playground.findViewById(R.id.BPM);
		hz = playground.findViewById(R.id.Hertz);
		wl = playground.findViewById(R.id.WL);
		coord = playground.findViewById(R.id.Coord);

		waveRow = playground.findViewById(R.id.showWave);
		hertzRow = playground.findViewById(R.id.showHertz);
		getPrefs();

		tap.setOnTouchListener(this);
		tap.setOnLongClickListener(this);

	}

	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater m = getMenuInflater();
		m.inflate(R.menu.menu, menu);
		menu.setGroupVisible(R.id.g_donate, true);
		return true;
	}

	public boolean onLongClick(View v) {
		resetBeats();
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem menu) {
		Intent i;
		switch (menu.getItemId()) {
		case R.id.m_pref:
			i = new Intent(DetakJantung.this, Preferences.class);
			// Request code 0; the result comes back through onActivityResult.
			startActivityForResult(i, 0);
			break;
		}
		return false;
	}

	public boolean onPrepareOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * ACTION_DOWN counts the beat, so timing follows the moment of contact. Returning false lets
	 * the view keep handling the touch, which allows onLongClick to fire; a long press therefore
	 * logs a beat and then resets.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (animate)
				tap.setBackgroundResource(anim_type);
			average_continuous();
			break;
		case MotionEvent.ACTION_UP:
			if (animate)
				tap.setBackgroundResource(R.drawable.ekg15);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * firstbeat is left as it is; the next tap sets it again because the list will then hold one
	 * entry.
	 */
	public void resetBeats() {
		bpm.setText("");
		hz.setText("");
		wl.setText("");
		coord.setText("");
		counter = 0;
		counters.clear();
	}

	public void toastIt(CharSequence creds) {
		Toast toast = Toast.makeText(getApplicationContext(), creds,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Consumes the back key and shows a dialog that cannot be cancelled, so only the Ya button
		// finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			interstitial.show();
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setCancelable(false);
			b.setIcon(R.drawable.icon);
			b.setTitle(R.string.app_name);
			b.setMessage("Tutup Aplikasi?");
			b.setPositiveButton("Ya",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialogInterface,
								int i) {

							dialogInterface.dismiss();
							exit();
						}
					});
			b.setNegativeButton("Tidak",
					new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialogInterface,
								int i) {
							dialogInterface.dismiss();
						}
					});
			AlertDialog alert = b.create();
			alert.show();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	private void exit() {
		DetakJantung.this.finish();
	}

}
