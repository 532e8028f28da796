/*
 * Runs a settings screen that keeps two groups of checkboxes mutually exclusive: one recording
 * format (wave or amr_nb) and one sampling rate (s8000, s22050 or s44100). onCreate repairs
 * whatever state was stored so each group has exactly one checked box, and remembers each
 * selection in type and sampling. The change listeners then uncheck the remembered box and record
 * the new one. The format and save screen summaries are rebuilt from those fields, and
 * StoragePreference calls save_summary when the storage choice changes.
 */
package org.cynono.aircheck;

import android.app.Dialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import java.io.File;

public final class Settings extends PreferenceActivity {
	private ExtDirPreference ext_dir;
	private PrefixPreference prefix;
	private PreferenceScreen format, save;
	private StoragePreference storage;
	private CheckBoxPreference wave, amr_nb, s8000, s22050, s44100;
	
	/**
	 * Currently selected box of each group; set in onCreate before any listener can fire, so the
	 * listeners and save_summary never see them null.
	 */
	private CheckBoxPreference type, sampling;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		format = (PreferenceScreen) findPreference("format");
		
		wave = (CheckBoxPreference) findPreference("wave");
		amr_nb = (CheckBoxPreference) findPreference("amr_nb");
		s8000 = (CheckBoxPreference) findPreference("s8000");
		s22050 = (CheckBoxPreference) findPreference("s22050");
		s44100 = (CheckBoxPreference) findPreference("s44100");
		
		// If both format boxes were stored checked, wave wins and amr_nb is cleared; if neither
		// was, wave becomes the default.
		type = null;
		if (wave.isChecked()) {
			type = wave;
			amr_nb.setChecked(false);
		} else if (amr_nb.isChecked()) {
			type = amr_nb;
			wave.setChecked(false);
			// The higher rates start disabled under AMR-NB, as its listener leaves them.
			s44100.setEnabled(false);
			s22050.setEnabled(false);
		}
		if (type == null) {
			wave.setChecked(true);
			type = wave;
		}
		
		// Same repair for the rate group, with priority 44100 over 22050 over 8000, defaulting to
		// 44100 when none is checked.
		sampling = null;
		if (s44100.isChecked()) {
			sampling = s44100;
			s22050.setChecked(false);
			s8000.setChecked(false);
		} else if (s22050.isChecked()) {
			sampling = s22050;
			s44100.setChecked(false);
			s8000.setChecked(false);
		} else if (s8000.isChecked()) {
			sampling = s8000;
			s44100.setChecked(false);
			s22050.setChecked(false);
		}
		if (sampling == null) {
			s44100.setChecked(true);
			sampling = s44100;
		}
		
		format.setSummary(type.getTitle() + ", " + sampling.getTitle());
		
		// Each box gets its own listener instance, but all of them share the outer type and
		// sampling fields.
		wave.setOnPreferenceChangeListener(new type_OnPreferenceChangeListener());
		amr_nb.setOnPreferenceChangeListener(new type_OnPreferenceChangeListener());
		s44100.setOnPreferenceChangeListener(new sampling_OnPreferenceChangeListener());
		s22050.setOnPreferenceChangeListener(new sampling_OnPreferenceChangeListener());
		s8000.setOnPreferenceChangeListener(new sampling_OnPreferenceChangeListener());
		
		save = (PreferenceScreen) findPreference("save");
		storage = (StoragePreference) save.findPreference("storage");
		ext_dir = (ExtDirPreference) save.findPreference("ext_dir");
		prefix = (PrefixPreference) save.findPreference("prefix");
		
		// Passes false, so onContentChanged is not called during creation.
		save_summary(false);
	}
	
	/** Called when the window gains or loses focus; acts only on loss */
	@SuppressWarnings("deprecation")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Nested preference screens show their content in dialogs; on focus loss any open format
		// or save dialog gets the shared key listener.
		if (!hasFocus) {
			Dialog dialog = format.getDialog();
			if (dialog != null)
				dialog.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
			dialog = save.getDialog();
			if (dialog != null)
				dialog.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
		}
	}
	
	/** Called to process key events */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys are swallowed on both press and release; other keys and other actions go to
		// the default handling.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
		case KeyEvent.ACTION_UP:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true; // consume volume key events
			default:
				return super.dispatchKeyEvent(event);
			}
		default:
			break;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Builds a sample file name, e.g. storage summary "S", external storage, dir "rec", prefix
	 * "a", wave gives "S, rec/a001.wav ...".
	 */
	void save_summary(boolean contentChanged) { // package private
		StringBuilder sb = new StringBuilder();
		sb.append(storage.getSummary());
		sb.append(", ");
		if (storage.getStorage()) {
			String dir = ext_dir.getExtDir();
			// An empty directory adds no separator, so the prefix follows the comma directly.
			if (dir.length() > 0) {
				sb.append(dir);
				sb.append(File.separatorChar);
			}
		}
		sb.append(prefix.getPrefix());
		sb.append("001.");
		sb.append(type.equals(wave)? "wav": "amr");
		sb.append(" ...");
		save.setSummary(sb);
		if (contentChanged)
			onContentChanged();
	}
	
	private class type_OnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
		
		/** Called when a Preference has been changed by the user. */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean handled = false;
			// Returning false for an uncheck keeps the current box checked, so a group never ends
			// up empty.
			if ((Boolean) newValue) {
				type.setChecked(false);
				// Example: wave at 44100, user checks amr_nb, then 44100 is unchecked, 8000
				// checked, and both higher rates disabled; leaving amr_nb re-enables them.
				if (preference.equals(amr_nb)) {
					if (sampling.equals(s44100) || sampling.equals(s22050)) {
						sampling.setChecked(false);
						s8000.setChecked(true);
						sampling = s8000;
					}
					s44100.setEnabled(false);
					s22050.setEnabled(false);
				} else if (type.equals(amr_nb)) {
					s44100.setEnabled(true);
					s22050.setEnabled(true);
				}
				type = (CheckBoxPreference) preference;
				
				format.setSummary(type.getTitle() + ", " + sampling.getTitle());
				// The save summary is refreshed too, because its file extension depends on the
				// format.
				save_summary(false);
				onContentChanged();
				handled = true;
			}
			
			return handled;
		}
		
	}
	
	private class sampling_OnPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
		
		/** Called when a Preference has been changed by the user. */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean handled = false;
			if ((Boolean) newValue) {
				sampling.setChecked(false);
				// The rate does not appear in the save summary, so only the format summary is
				// rebuilt.
				sampling = (CheckBoxPreference) preference;
				
				format.setSummary(type.getTitle() + ", " + sampling.getTitle());
				onContentChanged();
				handled = true;
			}
			
			return handled;
		}
		
	}
	
}
