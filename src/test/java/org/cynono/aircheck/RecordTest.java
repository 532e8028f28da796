/*
 * Robolectric tests drive recording through the inherited MainScreen helpers and then inspect the
 * files written. Each test sets stored settings, turns the radio on, presses rec and stop or calls
 * record, and checks status text, file names, header fields, the peak sample or AMR frames. The
 * private helpers read a file little-endian, list a folder sorted, and find the largest absolute
 * 16-bit sample.
 */
package org.cynono.aircheck;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** Recording from the rec button with the radio on: the host's audio is a square wave of ±TONE. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends MainScreen {
	private ByteBuffer wav(File file) throws Exception {
		// WAV header fields and samples are little-endian, so the order must be set before getInt
		// and getShort read them.
		return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
	}

	private String[] recordings(File dir) {
		String[] names = dir.list();
		// File.list gives no order; sorting puts zero-padded names in numeric order, 001.wav
		// before 002.wav.
		Arrays.sort(names);
		return names;
	}

	private int peak(ByteBuffer wav) {
		int peak = 0;
		// Skips the 44-byte header and steps 2 bytes per sample; Math.abs on the int-promoted
		// short turns -32768 into 32768.
		for (int i = 44; i < wav.limit(); i += 2) peak = Math.max(peak, Math.abs(wav.getShort(i)));
		return peak;
	}

	@Test
	public void waveRecordingAndTheNextOne() throws Exception {
		on();
		settings().edit().putBoolean("s44100", false).putBoolean("s22050", true).commit();
		click(R.id.rec);
		assertEquals(aircheck.getString(R.string.recording), text(R.id.status));
		// Polls up to 100 times 50 ms, about 5 s, idling the host so the elapsed text can update.
		for (int i = 0; i < 100 && !text(R.id.elapsed).equals("00:01"); i++) {
			Thread.sleep(50);
			Host.idle();
		}
		assertEquals("00:01", text(R.id.elapsed));
		assertTrue(((ProgressBar) view(R.id.level)).getProgress() > 0);
		click(R.id.stop);
		File dir = aircheck.getFilesDir();
		ByteBuffer wav = wav(new File(dir, "001.wav"));
		assertEquals(0x46464952, wav.getInt(0));
		// Offset 4 holds the file size minus 8, 24 the sample rate, 28 the byte rate and 40 the
		// data size; 22050 Hz at 44100 bytes per second is 2 bytes per sample.
		assertEquals(wav.limit() - 8, wav.getInt(4));
		assertEquals(22050, wav.getInt(24));
		assertEquals(44100, wav.getInt(28));
		assertEquals(wav.limit() - 44, wav.getInt(40));
		// At 44100 bytes per second, this is at least the one second shown as elapsed.
		assertTrue(wav.getInt(40) >= 44100);
		assertEquals(Host.TONE, peak(wav));
		record(200);
		assertArrayEquals(new String[] {"001.wav", "002.wav"}, recordings(dir));
	}

	@Test
	public void amrNbRecording() throws Exception {
		settings().edit().putBoolean("wave", false).putBoolean("amr_nb", true).commit();
		on();
		record(300);
		byte[] amr = Files.readAllBytes(new File(aircheck.getFilesDir(), "001.amr").toPath());
		assertArrayEquals(Aircheck.amr_hdr, Arrays.copyOf(amr, 6));
		// After the 6-byte header the file must be whole frames, at least three.
		assertTrue(amr.length >= 6 + 3 * Host.AMR_FRAME);
		assertEquals(0, (amr.length - 6) % Host.AMR_FRAME);
		for (int i = 6; i < amr.length; i += Host.AMR_FRAME) assertEquals(Host.AMR_MODE_7, amr[i]);
	}

	@Test
	public void externalRecordingGoesToTheChosenFolder() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "radio");
		assertTrue(dir.mkdir());
		on();
		settings().edit().putBoolean("storage", true).putString("ext_dir", "radio").putString("prefix", "am").commit();
		record(200);
		assertArrayEquals(new String[] {"am001.wav"}, recordings(dir));
		assertEquals(44100, wav(new File(dir, "am001.wav")).getInt(24));
	}

	@Test
	public void externalStorageErrors() {
		on();
		settings().edit().putBoolean("storage", true).putString("ext_dir", "none").commit();
		click(R.id.rec);
		assertEquals(aircheck.getString(R.string.rec_dir_nf), Host.message(Host.dialog()));
		settings().edit().putString("ext_dir", "").commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		click(R.id.rec);
		assertEquals(aircheck.getString(R.string.rec_ro), Host.message(Host.dialog()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(R.id.rec);
		assertEquals(aircheck.getString(R.string.unmounted), Host.message(Host.dialog()));
		assertEquals(0, Environment.getExternalStorageDirectory().list().length);
		assertFalse(view(R.id.stop).isClickable());
	}

	@Test
	public void pauseDropsSamples() throws Exception {
		on();
		long begin = System.currentTimeMillis();
		click(R.id.rec);
		Thread.sleep(300);
		click(R.id.rec);
		assertEquals(aircheck.getString(R.string.pause), text(R.id.status));
		Thread.sleep(1500);
		click(R.id.rec);
		Thread.sleep(300);
		click(R.id.stop);
		long ms = System.currentTimeMillis() - begin;
		// 44100 Hz × 2 bytes is 88200 bytes per second, so the data size divided by 88 is roughly
		// milliseconds of audio.
		int recorded = wav(new File(aircheck.getFilesDir(), "001.wav")).getInt(40) / 88;
		// About 600 ms are recorded in a span over 2100 ms; staying under the span minus 1000
		// shows the 1500 ms pause was not written.
		assertTrue(recorded + " of " + ms + " ms", recorded > 0 && recorded < ms - 1000);
	}

	@Test
	public void nameIsTheFirstFreeNumber() throws Exception {
		on();
		settings().edit().putString("prefix", "fm").commit();
		File dir = aircheck.getFilesDir();
		// fm001 and fm003 are taken, so the first free number is 002.
		assertTrue(new File(dir, "fm001.wav").createNewFile());
		assertTrue(new File(dir, "fm003.wav").createNewFile());
		record(200);
		assertArrayEquals(new String[] {"fm001.wav", "fm002.wav", "fm003.wav"}, recordings(dir));
	}

	@Test
	public void emptyRecordingIsDeleted() throws Exception {
		on();
		click(R.id.rec);
		// The second press pauses at once, so nothing is written and the empty file is removed.
		click(R.id.rec);
		Thread.sleep(300);
		click(R.id.stop);
		assertEquals(0, aircheck.getFilesDir().list().length);
	}

	@Test
	public void boostScalesAndClamps() throws Exception {
		on();
		settings().edit().putInt("boost", 1).commit();
		record(200);
		assertEquals(Host.TONE * 3 / 2, peak(wav(new File(aircheck.getFilesDir(), "001.wav"))));
		settings().edit().putInt("boost", 3).commit();
		record(200);
		// Boost 3 goes past the 16-bit range, so samples are clamped; the negative half sits at
		// -32768, whose absolute value is Short.MAX_VALUE + 1.
		assertEquals(Short.MAX_VALUE + 1, peak(wav(new File(aircheck.getFilesDir(), "002.wav"))));
	}
}
