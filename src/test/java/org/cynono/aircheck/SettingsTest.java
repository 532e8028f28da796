/*
 * Robolectric tests open the Settings activity from Aircheck's menu, tap preferences, edit and
 * confirm their dialogs, then check checkbox states, summaries, stored SharedPreferences values
 * and what Aircheck does next. open builds Settings from the intent Aircheck started, starting
 * Aircheck first when there is none. The tap helpers search the nested format and save screens'
 * dialogs when shown, else the main list, and click the preference by identity; type and choose
 * build on tap and act on the dialog that follows.
 */
package org.cynono.aircheck;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/** The Settings screen's jobs, opened from Aircheck's options menu, and their effect on Aircheck */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends MainScreen {
	private Settings settings;

	private void open() {
		// Tests that called on() already have an activity; the others start one so the menu can be
		// clicked.
		if (aircheck == null) start();
		shadowOf(aircheck).clickMenuItem(R.id.settings);
		// The menu click only records an intent; building from it runs Settings through its
		// lifecycle.
		settings = Robolectric.buildActivity(Settings.class, shadowOf(aircheck).getNextStartedActivity()).setup().get();
	}

	private Preference pref(String key) {
		return settings.findPreference(key);
	}

	/** Taps a preference in the list that shows it: the screen's own, or a nested screen's dialog */
	private void tap(String key) {
		Preference pref = pref(key);
		for (String screen : new String[] {"format", "save"}) {
			Dialog dialog = ((PreferenceScreen) pref(screen)).getDialog();
			// A nested screen's items are in its own dialog's list, not the main list, so an open
			// format or save dialog is searched first.
			if (dialog != null && dialog.isShowing() && tap((ListView) dialog.findViewById(android.R.id.list), pref)) return;
		}
		// Fails with the key as message when no visible list shows the preference.
		assertTrue(key, tap(settings.getListView(), pref));
	}

	private static boolean tap(ListView list, Preference pref) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compared by identity, since the adapter's items are the Preference objects
			// themselves.
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				// Lets work queued by the click run before the caller checks state.
				Host.idle();
				return true;
			}
		}
		return false;
	}

	private boolean checked(String key) {
		return ((android.preference.CheckBoxPreference) pref(key)).isChecked();
	}

	private String summary(String key) {
		return String.valueOf(pref(key).getSummary());
	}

	/** Types text in a text preference's editor and confirms it */
	private AlertDialog type(String key, String text) {
		tap(key);
		AlertDialog editor = Host.dialog();
		((EditText) editor.findViewById(R.id.text)).setText(text);
		Host.press(editor, BUTTON_POSITIVE);
		// Returns whichever dialog is current after confirming: an error, warning or offer, or the
		// reopened editor.
		return Host.dialog();
	}

	private void choose(String key, int item) {
		tap(key);
		shadowOf(Host.dialog()).clickOnItem(item);
		Host.press(Host.dialog(), BUTTON_POSITIVE);
	}

	@Test
	public void formatAndRateOneOfEach() throws Exception {
		open();
		assertEquals("WAV, 44100 Hz", summary("format"));
		tap("format");
		// Choosing AMR-NB unchecks WAV, forces 8000 Hz and disables the higher rates.
		tap("amr_nb");
		assertFalse(checked("wave"));
		assertTrue(checked("s8000"));
		assertFalse(checked("s44100"));
		assertFalse(pref("s22050").isEnabled());
		assertEquals("AMR-NB, 8000 Hz", summary("format"));
		assertEquals("Internal, 001.amr ...", summary("save"));
		// Unchecking the chosen one is refused
		tap("amr_nb");
		assertTrue(checked("amr_nb"));
		tap("s8000");
		assertTrue(checked("s8000"));
		// The next recording is AMR-NB
		click(R.id.power);
		record(100);
		assertTrue(new File(aircheck.getFilesDir(), "001.amr").exists());
		// Reopened, the higher rates stay disabled
		open();
		tap("format");
		assertFalse(pref("s44100").isEnabled());
		// A tap on a disabled rate leaves the stored value unchanged.
		tap("s22050");
		assertFalse(settings().getBoolean("s22050", true));
		assertEquals("AMR-NB, 8000 Hz", summary("format"));
		tap("wave");
		assertTrue(pref("s44100").isEnabled());
		// With WAV back, 22050 Hz can be chosen again and 8000 Hz is unchecked.
		tap("s22050");
		assertFalse(checked("s8000"));
		assertEquals("WAV, 22050 Hz", summary("format"));
		assertTrue(settings().getBoolean("s22050", false));
		assertFalse(settings().getBoolean("amr_nb", true));
	}

	@Test
	public void bothFormatsStoredKeepWave() {
		settings().edit().putBoolean("wave", true).putBoolean("amr_nb", true)
				.putBoolean("s8000", true).putBoolean("s22050", true).commit();
		open();
		// With both formats stored, WAV is kept and AMR-NB and its 8000 Hz rate are dropped.
		assertFalse(checked("amr_nb"));
		assertFalse(checked("s8000"));
		assertEquals("WAV, 22050 Hz", summary("format"));
	}

	@Test
	public void saveLocationFolderAndPrefix() throws Exception {
		open();
		tap("save");
		// Item 1 of the storage list is External, as the summary then shows.
		choose("storage", 1);
		assertEquals("External, 001.wav ...", summary("save"));
		AlertDialog offer = type("ext_dir", "radio");
		// A folder that does not exist draws an offer; confirming it creates the folder.
		assertEquals(settings.getString(R.string.ext_dir_nf1), Host.message(offer));
		Host.press(offer, BUTTON_POSITIVE);
		File dir = new File(Environment.getExternalStorageDirectory(), "radio");
		assertTrue(dir.isDirectory());
		// An existing folder is taken without a question
		assertFalse(type("ext_dir", "radio").isShowing());
		type("prefix", "fm");
		// The summary joins folder and prefix with the platform's file separator.
		assertEquals("External, radio" + File.separator + "fm001.wav ...", summary("save"));
		// The next recording goes there
		click(R.id.power);
		record(100);
		assertTrue(new File(dir, "fm001.wav").exists());
	}

	@Test
	public void folderChecksReopenTheEditor() {
		open();
		tap("save");
		for (String name : new String[] {".", ".."}) {
			AlertDialog error = type("ext_dir", name);
			assertEquals(settings.getString(R.string.inv_dir_dot), Host.message(error));
			Host.press(error, BUTTON_POSITIVE);
			// After the error the editor reopens holding the rejected name, and nothing is stored.
			assertEquals(name, ((EditText) Host.dialog().findViewById(R.id.text)).getText().toString());
			Host.dialog().dismiss();
			Host.idle();
		}
		assertEquals("", settings().getString("ext_dir", ""));
		AlertDialog warning = type("ext_dir", "a:b");
		assertEquals(settings.getString(R.string.inv_dir_ext), Host.message(warning));
		// The colon only warns: confirming leads on to the not-found offer, and a:b is stored.
		Host.press(warning, BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.ext_dir_nf1), Host.message(Host.dialog()));
		assertEquals("a:b", settings().getString("ext_dir", ""));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// With read-only media the missing-folder message switches to its second variant.
		assertEquals(settings.getString(R.string.ext_dir_nf2), Host.message(type("ext_dir", "none")));
	}

	@Test
	public void prefixWarnsButIsKept() {
		open();
		tap("save");
		// Each odd prefix draws its own warning, yet is stored exactly as typed.
		assertEquals(settings.getString(R.string.inv_file_ext), Host.message(type("prefix", "a?")));
		assertEquals("a?", settings().getString("prefix", ""));
		assertEquals(settings.getString(R.string.inv_file_both), Host.message(type("prefix", "a\0")));
		assertEquals("a\0", settings().getString("prefix", ""));
	}

	@Test
	public void regionAndBoostChoices() {
		on();
		open();
		choose("region", 1);
		assertEquals("Europe", summary("region"));
		// Choosing Europe retunes the radio, so the frequency text changes at once.
		assertEquals("87.6", text(R.id.freq));
		choose("boost", 2);
		assertEquals("x2", summary("boost"));
		assertEquals(2, settings().getInt("boost", 0));
	}

	@Test
	public void storedRegionAndBoostOutOfRangeFallBack() {
		// Region 3 and boost -1 lie outside their lists.
		settings().edit().putInt("region", 3).putInt("boost", -1).commit();
		open();
		assertEquals("Japan", summary("region"));
		assertEquals("None", summary("boost"));
		// The fallbacks are written back as 0, so the default 9 is never returned.
		assertEquals(0, settings().getInt("region", 9));
		assertEquals(0, settings().getInt("boost", 9));
	}

	@Test
	public void speakerOffAndAntennaCheckboxes() {
		open();
		tap("sp_off");
		tap("antena");
		// Each tap turns its stored checkbox value from false to true.
		assertTrue(settings().getBoolean("sp_off", false));
		assertTrue(settings().getBoolean("antena", false));
	}
}
