/*
 * Checks the screen that lists, plays, shares, renames, copies, moves and deletes recordings, on
 * the phone that Host.phone sets up. Each test writes WAV or AMR files with chosen lengths and
 * times into the app's files directory or the external storage root. It then opens the screen with
 * a storage choice saved in the "prefs" preferences and waits in load() for the background
 * listing. Row actions go through the context menu, driven by choose() and name(). List checks
 * read the adapter's row maps or fresh row views once frame() has laid the rows out.
 */
package org.cynono.aircheck;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/** The Files screen's jobs, on recordings in internal and external storage */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	/**
	 * Positions of the items in a row's context menu, as item() and choose() index them.
	 */
	private static final int DELETE = 0, RENAME = 1, COPY = 2, MOVE = 3, SHARE = 4;
	/**
	 * The two roots that recordings live in; the media broadcasts carry the external one's file
	 * URI as their data.
	 */
	private File internal, external;
	private Files files;
	private ListView list;

	@Before
	public void setUp() {
		// Runs first so that each test starts with external storage mounted, whatever the test
		// before left behind.
		Host.phone();
		internal = RuntimeEnvironment.getApplication().getFilesDir();
		external = Environment.getExternalStorageDirectory();
	}

	/** A WAV recording of 8000 Hz, or an AMR-NB one, of the given seconds and time */
	private static File recording(File dir, String name, int seconds, long time) throws Exception {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The extension alone picks the format, so a file renamed after writing carries a
			// header that disagrees with its name, as headersThatDontMatchAreLeftOut needs.
			if (name.endsWith(".amr")) {
				out.write(Aircheck.amr_hdr);
				// Fifty zeroed frames of AMR_FRAME bytes per second, which Host's duration reads
				// back at 20 ms each: 3725 s gives 186250 frames and 3725000 ms.
				out.write(new byte[seconds * 50 * Host.AMR_FRAME]);
			} else {
				// A 44-byte little-endian RIFF header for 16-bit mono PCM at 8000 Hz, so the data
				// runs 16000 bytes a second; 61 s gives 976000 data bytes, which Host turns back
				// into 61000 ms.
				ByteBuffer hdr = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
				hdr.put("RIFF".getBytes()).putInt(36 + seconds * 16000).put("WAVEfmt ".getBytes());
				hdr.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000);
				hdr.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(seconds * 16000);
				out.write(hdr.array());
				out.write(new byte[seconds * 16000]);
			}
		}
		// Set after the stream is closed, so the writes can't replace the time that the date
		// column and the time sorts read.
		file.setLastModified(time);
		return file;
	}

	private void open(int storage) {
		// Storage 0 lists internal, 1 external and 2 both; commit writes the choice before the
		// activity is built and reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putInt("storage", storage).commit();
		files = Robolectric.buildActivity(Files.class).setup().get();
		list = files.getListView();
		load();
	}

	/** Waits for the worker that lists the recordings, or copies one, to hand its result on */
	private void load() {
		// Up to 500 rounds of 10 ms, about 5 s, each running what the worker posted; the list
		// counts as ready once the empty view has text and no working dialog is showing.
		for (int i = 0; i < 500; i++) {
			Host.idle();
			if (((TextView) files.findViewById(android.R.id.empty)).length() > 0 && !busy()) {
				frame();
				return;
			}
			try { Thread.sleep(10); } catch (InterruptedException e) {}
		}
		fail("no list");
	}

	/** The next frame lays the list out, as it is before a person can touch it again */
	private void frame() {
		// Moves the main looper's clock on 100 ms and runs what falls due, so the rows exist as
		// children that menu() can find.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void option(int id) {
		shadowOf(files).clickMenuItem(id);
		frame();
	}

	private boolean busy() {
		// Any showing dialog that is not an AlertDialog counts as work still under way; confirm
		// and name dialogs are AlertDialogs, so they don't hold load() up.
		return org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> d.isShowing() && !(d instanceof AlertDialog));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> row(int i) {
		// Each item is the map of one row's fields, such as "file" for its name and "duration" in
		// milliseconds.
		return (Map<String, Object>) list.getAdapter().getItem(i);
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) row(i).get("file"));
		return names;
	}

	private View view(int i) {
		// Builds a fresh view from the adapter instead of reading a laid-out child.
		return list.getAdapter().getView(i, null, list);
	}

	/** The choice that a spinner shows */
	private CharSequence shown(int spinner) {
		View chosen = ((Spinner) files.findViewById(spinner)).getSelectedView();
		return ((TextView) chosen.findViewById(android.R.id.text1)).getText();
	}

	private void select(int spinner, int position) {
		((Spinner) files.findViewById(spinner)).setSelection(position);
		// A new storage or sort choice brings a new list, so wait for it before any row is read.
		load();
	}

	/** Opens a row's context menu, as a long press does */
	private AlertDialog menu(int i) {
		// getChildAt counts only laid-out children, so the adapter position is shifted by the
		// first visible one; the row must already be laid out.
		list.showContextMenuForChild(list.getChildAt(i - list.getFirstVisiblePosition()));
		return Host.dialog();
	}

	private MenuItem item(AlertDialog menu, int which) {
		// The menu dialog's adapter holds the MenuItems, whose isEnabled tells which actions the
		// row allows.
		return (MenuItem) shadowOf(menu).getAdapter().getItem(which);
	}

	private AlertDialog choose(int i, int which) {
		shadowOf(menu(i)).clickOnItem(which);
		// The chosen item may open its confirm or name dialog through a posted step, so idle
		// before taking the latest dialog.
		Host.idle();
		return Host.dialog();
	}

	private AlertDialog name(AlertDialog dialog, String base) {
		((EditText) dialog.findViewById(R.id.base)).setText(base);
		// OK either starts the job or opens an error or overwrite dialog, which is then the latest
		// one returned.
		Host.press(dialog, BUTTON_POSITIVE);
		return Host.dialog();
	}

	@Test
	public void listsTheRecordingsOfEachStorage() throws Exception {
		// All four files share one time; the .txt is never listed, and c.wav in external storage
		// is left out while only internal is shown.
		recording(internal, "a.wav", 61, 1000000000000L);
		recording(internal, "b.amr", 3725, 1000000000000L);
		recording(external, "c.wav", 2, 1000000000000L);
		recording(internal, "d.txt", 2, 1000000000000L);
		// Aircheck's options menu opens Files
		Aircheck aircheck = Robolectric.buildActivity(Aircheck.class).setup().get();
		shadowOf(aircheck).clickMenuItem(R.id.files);
		files = Robolectric.buildActivity(Files.class, shadowOf(aircheck).getNextStartedActivity()).setup().get();
		list = files.getListView();
		load();
		assertEquals(List.of("a.wav", "b.amr"), names());
		assertEquals(files.getString(R.string.internal), shown(R.id.storage));
		// 61 s shows as minutes and seconds, 01:01; 3725 s passes the hour and shows as 1:02:05,
		// from 3600 + 120 + 5.
		assertEquals("01:01", ((TextView) view(0).findViewById(R.id.duration)).getText().toString());
		assertEquals("1:02:05", ((TextView) view(1).findViewById(R.id.duration)).getText().toString());
		String date = DateFormat.getDateFormat(files).format(new Date(1000000000000L));
		assertTrue(((TextView) view(0).findViewById(R.id.time)).getText().toString().startsWith(date));
		// INVISIBLE rather than GONE, so internal rows keep the external mark's space without
		// showing it.
		assertEquals(View.INVISIBLE, view(0).findViewById(R.id.external).getVisibility());
		select(R.id.storage, 1);
		assertEquals(List.of("c.wav"), names());
		assertEquals(View.VISIBLE, view(0).findViewById(R.id.external).getVisibility());
		select(R.id.storage, 2);
		assertEquals(List.of("a.wav", "b.amr", "c.wav"), names());
		// Both storages, the last choice, is saved under "storage" for the next opening.
		assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getInt("storage", 0));
	}

	@Test
	public void headersThatDontMatchAreLeftOut() throws Exception {
		recording(internal, "good.wav", 1, 0);
		recording(internal, "good.amr", 1, 0);
		// Left out: a .wav holding an AMR header, an .amr holding a WAV header, and a .wav cut
		// short after "RIFF".
		recording(internal, "wave.wav", 1, 0).renameTo(new File(internal, "wave.amr"));
		recording(internal, "amr.amr", 1, 0).renameTo(new File(internal, "amr.wav"));
		try (FileOutputStream out = new FileOutputStream(new File(internal, "short.wav"))) {
			out.write("RIFF".getBytes());
		}
		open(0);
		assertEquals(List.of("good.amr", "good.wav"), names());
	}

	@Test
	public void emptyAndUnmountedSaySo() throws Exception {
		open(0);
		// An empty directory shows the empty string in the empty view.
		assertEquals(files.getString(R.string.empty), ((TextView) files.findViewById(android.R.id.empty)).getText());
		recording(external, "c.wav", 1, 0);
		select(R.id.storage, 1);
		// The system's media broadcasts carry the mount point and rescan the list
		media(Environment.MEDIA_UNMOUNTED, Intent.ACTION_MEDIA_UNMOUNTED);
		// While unmounted, the external list is emptied and the empty view says so; the mount
		// broadcast then lists c.wav again.
		assertEquals(files.getString(R.string.unmounted), ((TextView) files.findViewById(android.R.id.empty)).getText());
		assertEquals(0, list.getAdapter().getCount());
		media(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
		assertEquals(List.of("c.wav"), names());
		// With both storages chosen and external unmounted, nothing is listed at all, not even the
		// internal a.wav.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		recording(internal, "a.wav", 1, 0);
		select(R.id.storage, 2);
		assertEquals(files.getString(R.string.unmounted), ((TextView) files.findViewById(android.R.id.empty)).getText());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aScanThatAnotherOvertakesIsDropped() throws Exception {
		recording(internal, "a.wav", 1, 0);
		recording(external, "b.wav", 1, 0);
		// Each scan waits at its MediaPlayer until the test lets it on
		Semaphore scanning = new Semaphore(0), go = new Semaphore(0);
		// The create listener runs on the scan's own thread: it signals scanning, then blocks
		// until go is released, holding the scan partway.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			scanning.release();
			go.acquireUninterruptibly();
		});
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putInt("storage", 2).commit();
		ActivityController<Files> screen = Robolectric.buildActivity(Files.class).setup();
		files = screen.get();
		list = files.getListView();
		scanning.acquire();
		// Leaving the screen and coming back while it scans starts a second scan
		screen.pause().resume();
		// Both scans are held here; go.release(2) lets them finish in either order, and the list
		// must hold each file only once.
		scanning.acquire();
		go.release(2);
		load();
		assertEquals(List.of("a.wav", "b.wav"), names());
		// The storage goes away while a scan runs: the list stays empty as unmounted
		screen.pause().resume();
		scanning.acquire();
		// The unmount arrives while the third scan is held, so that scan finishes after it and its
		// files must not show.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		files.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(external)));
		Host.idle();
		go.release();
		load();
		assertEquals(files.getString(R.string.unmounted), ((TextView) files.findViewById(android.R.id.empty)).getText());
		assertEquals(0, list.getAdapter().getCount());
	}

	private void media(String state, String action) {
		// The state is set before the broadcast goes out, and the new list is awaited after it.
		ShadowEnvironment.setExternalStorageState(state);
		files.sendBroadcast(new Intent(action, Uri.fromFile(external)));
		load();
	}

	@Test
	public void sortOrdersWithTheirTies() throws Exception {
		// a.wav exists in both storages; durations are 2, 2, 1 and 3 s and times 3, 1, 2 and 1
		// million ms, so every sort has ties to break.
		recording(internal, "b.wav", 2, 3000000);
		recording(internal, "a.wav", 2, 1000000);
		recording(external, "a.wav", 1, 2000000);
		recording(external, "c.amr", 3, 1000000);
		open(2);
		// Rows as name plus 1 for external, for name, duration and time, each ascending then
		// descending. Each descending order is the exact reverse of its ascending one. By
		// duration, a.wav 0 and b.wav 0 tie at 2 s: going up a comes first, going down b does.
		String[][] orders = {
			{"a.wav 0", "a.wav 1", "b.wav 0", "c.amr 1"},
			{"c.amr 1", "b.wav 0", "a.wav 1", "a.wav 0"},
			{"a.wav 1", "a.wav 0", "b.wav 0", "c.amr 1"},
			{"c.amr 1", "b.wav 0", "a.wav 0", "a.wav 1"},
			{"a.wav 0", "c.amr 1", "a.wav 1", "b.wav 0"},
			{"b.wav 0", "a.wav 1", "c.amr 1", "a.wav 0"}};
		for (int sort = 5; sort >= 0; sort--) {
			select(R.id.sort, sort);
			List<String> rows = new ArrayList<>();
			for (int i = 0; i < 4; i++) rows.add(row(i).get("file") + " " + (external(i) ? 1 : 0));
			assertEquals("sort " + sort, List.of(orders[sort]), rows);
		}
		// Duration descending is saved and comes back on the next opening, with c.amr at 3 s on
		// top.
		select(R.id.sort, 3);
		files.finish();
		open(2);
		assertEquals(files.getString(R.string.duration_d), shown(R.id.sort));
		assertEquals("c.amr", row(0).get("file"));
	}

	private boolean external(int i) {
		return view(i).findViewById(R.id.external).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tapPlaysAndShareSends() throws Exception {
		File amr = recording(external, "a.amr", 1, 0);
		open(1);
		// A tap hands the file to a viewer with the AMR MIME type for the .amr name.
		list.performItemClick(view(0), 0, 0);
		Intent play = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(amr), play.getData());
		assertEquals("audio/amr", play.getType());
		AlertDialog menu = menu(0);
		// Share is enabled because Host registered an app that takes ACTION_SEND.
		assertTrue(item(menu, SHARE).isEnabled());
		shadowOf(menu).clickOnItem(SHARE);
		Intent share = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(amr), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteOneAfterConfirming() throws Exception {
		recording(internal, "a.wav", 1, 0);
		recording(internal, "b.wav", 1, 0);
		open(0);
		AlertDialog confirm = choose(0, DELETE);
		assertTrue(Host.message(confirm).endsWith("a.wav"));
		Host.press(confirm, BUTTON_POSITIVE);
		assertEquals(List.of("b.wav"), names());
		assertFalse(new File(internal, "a.wav").exists());
	}

	@Test
	public void renameChecksTheNameAndAsksToOverwrite() throws Exception {
		recording(internal, "a.wav", 1, 0);
		recording(internal, "b.wav", 2, 0);
		open(0);
		AlertDialog rename = choose(0, RENAME);
		// An empty name gives an error dialog, and after its OK the rename dialog stays open for
		// another try.
		AlertDialog error = name(rename, "");
		assertEquals(files.getString(R.string.name_empty), Host.message(error));
		Host.press(error, BUTTON_POSITIVE);
		assertTrue(rename.isShowing());
		// A separator is taken out as it is typed
		name(rename, "z/");
		// z/ became z with the .wav extension kept, and the list comes back in name order.
		assertEquals(List.of("b.wav", "z.wav"), names());
		assertTrue(new File(internal, "z.wav").exists());
		assertFalse(new File(internal, "a.wav").exists());
		// z.wav, now row 1, renamed onto the existing b asks first; after OK one b.wav is left,
		// holding z's 1 s of data rather than the old 2 s.
		AlertDialog overwrite = name(choose(1, RENAME), "b");
		assertEquals(files.getString(R.string.ren_ovw), Host.message(overwrite));
		Host.press(overwrite, BUTTON_POSITIVE);
		assertEquals(List.of("b.wav"), names());
		assertEquals(1, ((Number) row(0).get("duration")).intValue() / 1000);
	}

	@Test
	public void copyAndMoveBetweenStorages() throws Exception {
		recording(internal, "a.wav", 1, 0);
		recording(external, "b.wav", 2, 0);
		open(2);
		// a.wav at row 0 is internal, so its copy goes to external; the empty name fails first,
		// and after the error the name dialog is the latest again.
		AlertDialog error = name(choose(0, COPY), "");
		assertEquals(files.getString(R.string.name_empty), Host.message(error));
		Host.press(error, BUTTON_POSITIVE);
		name(Host.dialog(), "a");
		// The copy runs on a worker, so wait for it and the new list.
		load();
		assertTrue(new File(external, "a.wav").exists());
		assertEquals(List.of("a.wav", "a.wav", "b.wav"), names());
		// Moving b.wav in: the internal copy of its name is new, the external one goes
		name(choose(2, MOVE), "b");
		load();
		assertFalse(new File(external, "b.wav").exists());
		assertTrue(new File(internal, "b.wav").exists());
		assertEquals(List.of("a.wav", "a.wav", "b.wav"), names());
		// Copying a.wav out again meets the copy made before
		AlertDialog overwrite = name(choose(0, COPY), "a");
		assertEquals(files.getString(R.string.copy_ovw), Host.message(overwrite));
		// The neutral button turns the overwrite down and reopens the name dialog; naming a again
		// asks again, and OK copies over, still leaving three rows.
		Host.press(overwrite, BUTTON_NEUTRAL);
		assertTrue(Host.dialog().isShowing());
		overwrite = name(Host.dialog(), "a");
		Host.press(overwrite, BUTTON_POSITIVE);
		load();
		assertEquals(3, names().size());
	}

	@Test
	public void deleteSeveralInDeleteMode() throws Exception {
		recording(internal, "a.wav", 1, 0);
		recording(internal, "b.wav", 1, 0);
		recording(external, "c.wav", 1, 0);
		open(2);
		option(R.id.delete);
		assertEquals(View.VISIBLE, files.findViewById(R.id.del2).getVisibility());
		// Nothing checked: OK only leaves delete mode
		files.findViewById(R.id.del2_ok).performClick();
		frame();
		assertEquals(View.GONE, files.findViewById(R.id.del2).getVisibility());
		option(R.id.delete);
		// Select all then select none leaves nothing checked, so the taps that follow check only
		// rows 0 and 2, internal a.wav and external c.wav.
		option(R.id.sel_all);
		option(R.id.sel_none);
		list.performItemClick(view(0), 0, 0);
		list.performItemClick(view(2), 2, 0);
		files.findViewById(R.id.del2_ok).performClick();
		frame();
		AlertDialog confirm = Host.dialog();
		// The message starts with the count of checked rows.
		assertEquals("2 " + files.getString(R.string.del2_msg), Host.message(confirm));
		Host.press(confirm, BUTTON_POSITIVE);
		assertEquals(List.of("b.wav"), names());
		assertFalse(new File(external, "c.wav").exists());
		option(R.id.delete);
		option(R.id.sel_all);
		files.findViewById(R.id.del2_ok).performClick();
		frame();
		Host.press(Host.dialog(), BUTTON_POSITIVE);
		// Select all then OK deletes each listed recording, leaving no .wav in internal storage.
		assertEquals(0, internal.listFiles((d, n) -> n.endsWith(".wav")).length);
	}

	@Test
	public void readOnlyExternalStorageIsKeptAsItIs() throws Exception {
		recording(internal, "a.wav", 1, 0);
		recording(external, "b.wav", 1, 0);
		// External is mounted read-only, so its files can be copied out but not changed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		open(2);
		// Row 1 is external b.wav: only copying it out to internal is allowed.
		AlertDialog menu = menu(1);
		assertFalse(item(menu, DELETE).isEnabled());
		assertFalse(item(menu, RENAME).isEnabled());
		assertTrue(item(menu, COPY).isEnabled());
		assertFalse(item(menu, MOVE).isEnabled());
		menu.dismiss();
		menu = menu(0);
		// Row 0 is internal a.wav, which can't be copied into the read-only storage.
		assertFalse(item(menu, COPY).isEnabled());
		menu.dismiss();
		option(R.id.delete);
		option(R.id.sel_all);
		files.findViewById(R.id.del2_ok).performClick();
		frame();
		// Select all in delete mode counts only the internal file.
		assertEquals("1 " + files.getString(R.string.del2_msg), Host.message(Host.dialog()));
	}
}
