/*
 * Checks the main screen's radio on the phone that Host sets up: power, stepping and wrapping at
 * the band's edges, typed frequencies and their errors, volume, speaker routing, scans and
 * presets. It also covers settings that change the band or behaviour, what survives a restart, and
 * the landscape layout. Each test starts Aircheck through MainScreen and drives its views. It
 * reads back the display, dialogs, toasts, the audio mode, the routing that Host.Routing records,
 * and the FM chip itself through Host.chip.
 */
package org.cynono.aircheck;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, from Aircheck as the launcher starts it; FM_STATIONS is 8010,9500. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest extends MainScreen {
	private String freq() {
		return text(R.id.freq);
	}

	private static boolean powered() {
		// The chip writes its state into the 8-byte buffer; a nonzero first byte counts as
		// powered.
		byte[] arg = new byte[8];
		Host.chip(Host.RSTATE_GET, arg);
		return arg[0] != 0;
	}

	/** Long-presses the display and enters text in the frequency dialog */
	private AlertDialog enter(String text) {
		// The long press opens the frequency dialog; the input dialog is returned so callers can
		// check it stays open under an error.
		view(R.id.freq_back).performLongClick();
		AlertDialog input = Host.dialog();
		((EditText) input.findViewById(R.id.freq_inp)).setText(text);
		Host.press(input, BUTTON_POSITIVE);
		return input;
	}

	private void scan(int id) throws InterruptedException {
		click(id);
		// The scan button takes no clicks while a scan runs; poll up to 500 rounds of 20 ms, about
		// 10 s, until it takes them again.
		for (int i = 0; i < 500 && view(id).isClickable(); i++) {
			Thread.sleep(20);
			Host.idle();
		}
	}

	@Test
	public void startOpensTheRadioOff() {
		start();
		assertFalse(aircheck.isFinishing());
		// Off means an empty display and no tuning.
		assertEquals("", freq());
		assertFalse(view(R.id.tune_up).isClickable());
		assertFalse(powered());
	}

	@Test
	public void startEndsWhereTheCpuIsNoArm() {
		// Host.phone set armv7l; amd64 makes start show the error, and its OK closes the screen.
		System.setProperty("os.arch", "amd64");
		start();
		AlertDialog error = Host.dialog();
		assertEquals(aircheck.getString(R.string.arch_err), Host.message(error));
		Host.press(error, BUTTON_POSITIVE);
		assertTrue(aircheck.isFinishing());
	}

	@Test
	public void powerOnAndOff() {
		on();
		AudioManager audio = aircheck.getSystemService(AudioManager.class);
		assertTrue(powered());
		// Power on starts at 76.1 here and puts audio in communication mode until power off.
		assertEquals("76.1", freq());
		assertTrue(view(R.id.tune_up).isClickable());
		assertTrue(view(R.id.rec).isClickable());
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		click(R.id.power);
		assertFalse(powered());
		assertEquals("", freq());
		assertFalse(view(R.id.tune_up).isClickable());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	@Test
	public void powerOnIsRefusedWhileTheChipIsInUse() {
		start();
		// The chip is already powered up from outside the screen, so power on is refused with
		// dev_busy and the toggle stays unchecked.
		Host.chip(Host.POWERUP, null);
		click(R.id.power);
		assertEquals(aircheck.getString(R.string.dev_busy), Host.message(Host.dialog()));
		assertFalse(((ToggleButton) view(R.id.power)).isChecked());
		assertFalse(view(R.id.tune_up).isClickable());
	}

	@Test
	public void tuneStepsAndWrapsAtTheBandsEdges() throws InterruptedException {
		on();
		// 76.1 is the band's bottom: a step down wraps to 89.9 at the top and a step up from there
		// wraps back; each click moves 0.1.
		click(R.id.tune_down);
		assertEquals("89.9", freq());
		click(R.id.tune_up);
		assertEquals("76.1", freq());
		click(R.id.tune_up);
		assertEquals("76.2", freq());
		// A long press repeats while the button is held
		view(R.id.tune_up).setPressed(true);
		// Held for 300 ms, the repeat must pass 76.4, at least three steps beyond 76.2; the 100 ms
		// after release lets steps already posted run.
		view(R.id.tune_up).performLongClick();
		Thread.sleep(300);
		view(R.id.tune_up).setPressed(false);
		Thread.sleep(100);
		Host.idle();
		assertTrue(freq(), Float.parseFloat(freq()) > 76.4f);
	}

	@Test
	public void frequencyEntryRejectsBadInputAndReopens() {
		on();
		// Empty input has its own message; non-numeric text, 95.0 above the 89.9 top and a
		// negative value give freq_err.
		String[] inputs = {"", "abc", "95.0", "-1"};
		int[] errors = {R.string.freq_empty, R.string.freq_err, R.string.freq_err, R.string.freq_err};
		for (int i = 0; i < inputs.length; i++) {
			AlertDialog input = enter(inputs[i]);
			AlertDialog error = Host.dialog();
			assertEquals(inputs[i], aircheck.getString(errors[i]), Host.message(error));
			Host.press(error, BUTTON_POSITIVE);
			assertTrue(inputs[i], input.isShowing());
			// Each error leaves the input open; closing it here lets the next long press open a
			// fresh one.
			input.dismiss();
		}
		assertEquals("76.1", freq());
		enter("80.05");
		// A value between steps is shown rounded, 80.05 as 80.1.
		assertEquals("80.1", freq());
	}

	@Test
	public void frequencyEntrySnapsToTheRegionsGrid() {
		on();
		// The region change takes effect on the running screen; 88.0 then shows as 87.9.
		settings().edit().putInt("region", 2).commit();
		enter("88.0");
		assertEquals("87.9", freq());
	}

	@Test
	public void volumeSetsTheChip() {
		on();
		byte[] arg = new byte[1];
		aircheck.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		aircheck.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		// One volume-down press, down then up, lowers the bar to 14 and the chip reports the same;
		// moving the bar sets the chip as well.
		assertEquals(14, ((SeekBar) view(R.id.volume)).getProgress());
		Host.chip(Host.VOLUME_GET, arg);
		assertEquals(14, arg[0]);
		((SeekBar) view(R.id.volume)).setProgress(5);
		Host.chip(Host.VOLUME_GET, arg);
		assertEquals(5, arg[0]);
	}

	@Test
	public void speakerRoutesTheSound() {
		on();
		click(R.id.speaker);
		// Routing keeps the last forced use: the speaker sets media to 1 and back to 0, and power
		// off with the speaker on resets it to 0.
		assertEquals(1, (int) Host.Routing.forced.get(Host.FOR_MEDIA));
		click(R.id.speaker);
		assertEquals(0, (int) Host.Routing.forced.get(Host.FOR_MEDIA));
		click(R.id.speaker);
		click(R.id.power);
		assertEquals(0, (int) Host.Routing.forced.get(Host.FOR_MEDIA));
	}

	@Test
	public void scanStopsOnAStation() throws InterruptedException {
		on();
		scan(R.id.scan_up);
		// Scanning up from 76.1 stops at 80.1, and scanning down from there ends on 80.1 again.
		assertEquals("80.1", freq());
		scan(R.id.scan_down);
		assertEquals("80.1", freq());
	}

	@Test
	public void scanWithoutAStationReturnsAndSaysSo() throws InterruptedException {
		on();
		settings().edit().putInt("region", 2).commit();
		// Region 2 moves the frequency to 87.9; a scan up that meets no station comes back there
		// and says so in a toast.
		scan(R.id.scan_up);
		assertEquals("87.9", freq());
		assertEquals(aircheck.getString(R.string.scan_nf), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondScanClickStops() throws InterruptedException {
		on();
		settings().edit().putInt("region", 2).commit();
		click(R.id.scan_up);
		Thread.sleep(100);
		// A second click 100 ms in stops the scan where it is: away from 87.9, not moving later,
		// and with no toast.
		click(R.id.scan_up);
		String stopped = freq();
		assertNotEquals("87.9", stopped);
		Thread.sleep(100);
		Host.idle();
		assertEquals(stopped, freq());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void presetsRegisterTuneAndClear() {
		on();
		Button pre = view(R.id.pre0);
		pre.performLongClick();
		AlertDialog set = Host.dialog();
		// pre_cur fills the field with the tuned frequency; OK saves it with the label as the
		// button's text.
		set.findViewById(R.id.pre_cur).performClick();
		assertEquals("76.1", ((EditText) set.findViewById(R.id.freq_inp)).getText().toString());
		((EditText) set.findViewById(R.id.pre_text)).setText("NHK");
		Host.press(set, BUTTON_POSITIVE);
		assertEquals("NHK", pre.getText().toString());
		click(R.id.tune_up);
		click(R.id.pre0);
		assertEquals("76.1", freq());
		// Modify: the preset's own values fill the dialog; out-of-range input keeps the old one
		pre.performLongClick();
		// On a filled preset the long press lists choices: item 0 modifies it and item 1 clears
		// it.
		shadowOf(Host.dialog()).clickOnItem(0);
		AlertDialog modify = Host.dialog();
		assertEquals("76.1", ((EditText) modify.findViewById(R.id.freq_inp)).getText().toString());
		((EditText) modify.findViewById(R.id.freq_inp)).setText("108.0");
		Host.press(modify, BUTTON_POSITIVE);
		// 108.0 is refused and the preset keeps 76.1 until 95.05 is accepted.
		assertEquals(aircheck.getString(R.string.freq_err), Host.message(Host.dialog()));
		Host.press(Host.dialog(), BUTTON_POSITIVE);
		((EditText) modify.findViewById(R.id.freq_inp)).setText("95.05");
		Host.press(modify, BUTTON_POSITIVE);
		// 95.1 lies beyond Japan's band, so the preset tunes to its upper edge
		click(R.id.pre0);
		assertEquals("89.9", freq());
		pre.performLongClick();
		shadowOf(Host.dialog()).clickOnItem(1);
		// Once the clear is confirmed the button is blank, and pressing it leaves the radio at
		// 76.1, where tune up wrapped it from 89.9.
		Host.press(Host.dialog(), BUTTON_POSITIVE);
		assertEquals("", pre.getText().toString());
		click(R.id.tune_up);
		click(R.id.pre0);
		assertEquals("76.1", freq());
	}

	@Test
	public void presetRangeIsTheWholeFmBand() {
		on();
		view(R.id.pre1).performLongClick();
		AlertDialog set = Host.dialog();
		((EditText) set.findViewById(R.id.freq_inp)).setText("76.0");
		Host.press(set, BUTTON_POSITIVE);
		assertEquals(aircheck.getString(R.string.freq_err), Host.message(Host.dialog()));
		Host.press(Host.dialog(), BUTTON_POSITIVE);
		((EditText) set.findViewById(R.id.freq_inp)).setText("107.9");
		((EditText) set.findViewById(R.id.pre_text)).setText("FM");
		Host.press(set, BUTTON_POSITIVE);
		assertEquals("FM", ((Button) view(R.id.pre1)).getText().toString());
	}

	@Test
	public void optionsMenuOpensFilesAndSettings() {
		start();
		shadowOf(aircheck).clickMenuItem(R.id.files);
		Intent files = shadowOf(aircheck).getNextStartedActivity();
		assertEquals(Files.class.getName(), files.getComponent().getClassName());
		shadowOf(aircheck).clickMenuItem(R.id.settings);
		Intent settings = shadowOf(aircheck).getNextStartedActivity();
		assertEquals(Settings.class.getName(), settings.getComponent().getClassName());
	}

	@Test
	public void stateIsKeptAcrossRestarts() {
		on();
		click(R.id.tune_up);
		((SeekBar) view(R.id.volume)).setProgress(9);
		click(R.id.speaker);
		view(R.id.pre2).performLongClick();
		AlertDialog set = Host.dialog();
		((EditText) set.findViewById(R.id.freq_inp)).setText("80.1");
		((EditText) set.findViewById(R.id.pre_text)).setText("TBS");
		Host.press(set, BUTTON_POSITIVE);
		// Destroying the screen powers the chip down; the next on() brings back the frequency,
		// volume, speaker and preset saved before.
		controller.pause().stop().destroy();
		assertFalse(powered());
		on();
		assertEquals("76.2", freq());
		assertEquals(9, ((SeekBar) view(R.id.volume)).getProgress());
		assertTrue(((ToggleButton) view(R.id.speaker)).isChecked());
		assertEquals("TBS", ((Button) view(R.id.pre2)).getText().toString());
		click(R.id.pre2);
		assertEquals("80.1", freq());
	}

	@Test
	public void regionChangeRefitsTheFrequency() {
		on();
		settings().edit().putInt("region", 1).commit();
		// Region 1 lifts 76.1 into its band as 87.6; 100.0 becomes 99.9 under region 2 and 89.9,
		// region 0's top, under region 0.
		assertEquals("87.6", freq());
		enter("100.0");
		settings().edit().putInt("region", 2).commit();
		assertEquals("99.9", freq());
		settings().edit().putInt("region", 0).commit();
		assertEquals("89.9", freq());
	}

	@Test
	public void unpluggedHeadsetWarnsWhenAsked() {
		start();
		// With "antena" set, a headset plug broadcast with state 0 while powered warns in a toast.
		settings().edit().putBoolean("antena", true).commit();
		click(R.id.power);
		aircheck.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
		Host.idle();
		assertEquals(aircheck.getString(R.string.headset), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void speakerIsOffOnReturnWhenAsked() {
		start();
		click(R.id.speaker);
		controller.pause().stop().destroy();
		// sp_off makes the next start turn the speaker off, though it was left on.
		settings().edit().putBoolean("sp_off", true).commit();
		start();
		assertFalse(((ToggleButton) view(R.id.speaker)).isChecked());
	}

	@Test
	public void backKeepsTheRadioPlaying() {
		on();
		// Back while on keeps the screen and the radio running; once off, back finishes it.
		aircheck.onBackPressed();
		assertFalse(aircheck.isFinishing());
		assertTrue(powered());
		click(R.id.power);
		aircheck.onBackPressed();
		assertTrue(aircheck.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeMovesThePresetsAside() {
		start();
		// The land layout shows the side preset area, hides the portrait one, and puts pre5 in the
		// side grid.
		assertEquals(View.VISIBLE, view(R.id.pre_land).getVisibility());
		assertEquals(View.GONE, view(R.id.pre_port).getVisibility());
		assertSame(view(R.id.pre_land_g), view(R.id.pre5).getParent());
	}
}
