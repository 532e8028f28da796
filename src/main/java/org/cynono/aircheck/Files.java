/*
 * Lists the .wav and .amr recordings in the app's internal files directory, the external
 * directory, or both, and lets the user play, share, delete, rename, and copy or move them between
 * the two storages. get_list starts a GetList worker thread that scans the directories, checks
 * each file's header, reads its duration with MediaPlayer and fills its own rows, which list.post
 * adds to the shared data list on the UI thread. Each row is a map with keys file, duration,
 * time, stor_check and format; stor_check holds the storage index (0 internal, 1 external) and the
 * delete-mode check flag. The context menu handler stores the chosen row in fields such as
 * item_file, item_i_file and move, and the dialog listeners and the copy thread read them later,
 * together with new_name and new_file. Several Spinner and TextView subclasses report measured
 * sizes back to the activity to adjust the layout.
 */
package org.cynono.aircheck;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Files extends ListActivity {
	/**
	 * Bytes a .wav file must start with for GetList to list it.
	 */
	private static final byte[] riff_hdr = {'R', 'I', 'F', 'F'};
	private SharedPreferences prefs;
	private ListView list;
	private List<Map<String, Object>> data;
	private Dialog progress;
	private LinearLayout del2;
	private TextView empty;
	private AlertDialog name_dialog;
	private EditText name_base;
	private TextView name_ext;
	private Comparator<Map<String, Object>> sort_comp;
	private Object[] sort_comps;
	private Collator sort_coll;
	private String new_name;
	private String item_name;
	private String item_name_base;
	private File item_file;
	private String ext_state;
	private File new_file;
	/**
	 * Position in data and storage index of the row the context menu was opened on; later dialog
	 * callbacks rely on these still addressing that row.
	 */
	private int item_i_file, item_i_storage;
	/**
	 * Scroll state saved in onPause; pause_pos of -1 means there is nothing to restore, and
	 * GetList restores it only when the reloaded list still has pause_items rows.
	 */
	private int pause_pos, pause_y, pause_items;
	/**
	 * i_storage is the storage spinner choice (0 internal, 1 external, 2 both); i_sort indexes
	 * sort_comps.
	 */
	private int i_storage, i_sort;
	private float button_size;
	private spinner_ArrayAdapter storage_adapter, sort_adapter;
	private Spinner storage;
	private String[] storage_strs, sort_strs;
	private Drawable list_sel;
	/**
	 * Height of SpinnerDummy once it is laid out; 0 until then, which keeps Storage from
	 * adjusting.
	 */
	private int spinner_height = 0;
	/**
	 * Width of DurationDummy, which shows "99:99:99", so every Duration view created after it is
	 * measured gets the same column width.
	 */
	private int duration_width = 0;
	/**
	 * The latest directory scan; a scan started before it, or before the list was emptied as
	 * unmounted, hands on nothing.
	 */
	private GetList scan;
	private mount_BroadcastReceiver mount_receiver;
	private unmount_BroadcastReceiver unmount_receiver;
	/**
	 * move picks move over copy for the pending operation, ext_ro marks external storage as
	 * unwritable, and copy_ovw means the copy target already existed and is being overwritten.
	 */
	private boolean del_mode, move, ext_ro, item_external, copy_ovw;
	/**
	 * Handshake flags: Storage sets both, the spinner adapter hides its title while spinner_adj is
	 * set, and Sort clears sort_adj after it has rebuilt its own rows.
	 */
	private boolean spinner_adj = false, sort_adj = false;
	/**
	 * Index 0 is the internal directory and 1 the external one, so 1 - i_storage always names the
	 * other storage.
	 */
	private File[] dir = new File[2];
	/**
	 * Storage spinner that, when it is laid out taller than the dummy spinner, reapplies its
	 * adapter once so the rows are rebuilt with their title hidden, then signals Sort to do the
	 * same.
	 */
	public static final class Storage extends Spinner {
		private Files files;
		public Storage(Context context, AttributeSet attrs) {
			super(context, attrs);
			files = (Files)context;
		}
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// spinner_adj makes this run at most once per activity, and the spinner_height check
			// waits until SpinnerDummy has reported a nonzero height.
			if (files.spinner_height > 0 && getHeight() > files.spinner_height && !files.spinner_adj) {
				files.spinner_adj = true;
				setAdapter(files.storage_adapter);
				setSelection(files.i_storage);
				files.sort_adj = true;
				// The new adapter's rows are laid out now: a layout requested during layout is lost.
				super.onLayout(changed, left, top, right, bottom);
			}
		}
	}
	/**
	 * Reference spinner whose height is stored for Storage to compare against.
	 */
	public static final class SpinnerDummy extends Spinner {
		private Files files;
		public SpinnerDummy(Context context, AttributeSet attrs) {
			super(context, attrs);
			files = (Files)context;
		}
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			files.spinner_height = getHeight();
		}
	}
	/**
	 * Rebuilds its rows once after Storage has adjusted, keeping the current selection across the
	 * adapter reset.
	 */
	public static final class Sort extends Spinner {
		private Files files;
		public Sort(Context context, AttributeSet attrs) {
			super(context, attrs);
			files = (Files)context;
		}
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (files.sort_adj) {
				int i_sort = getSelectedItemPosition();
				setAdapter(files.sort_adapter);
				setSelection(i_sort);
				files.sort_adj = false;
				super.onLayout(changed, left, top, right, bottom);
			}
		}
	}
	/**
	 * Takes the width measured by DurationDummy when constructed; rows inflated before that width
	 * is known keep their own width.
	 */
	public static final class Duration extends TextView {
		public Duration(Context context, AttributeSet attrs) {
			super(context, attrs);
			int width = ((Files)context).duration_width;
			if (width > 0) setWidth(width);
		}
	}
	public static final class DurationDummy extends TextView {
		private Files files;
		public DurationDummy(Context context, AttributeSet attrs) {
			super(context, attrs);
			files = (Files)context;
		}
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			// Stored on every layout pass, so later Duration views follow the latest measurement.
			files.duration_width = getWidth();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.files);
		prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		// Text size of a plain Button, used by spinner_ArrayAdapter as an upper bound for spinner
		// text.
		button_size = new Button(this).getTextSize();
		storage = (Spinner)findViewById(R.id.storage);
		storage_strs = getResources().getStringArray(R.array.files_storage);
		storage_adapter = new spinner_ArrayAdapter(this, R.layout.storage_item, android.R.id.text1, storage_strs);
		storage_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		storage.setAdapter(storage_adapter);
		// Any stored value other than 1 or 2 falls back to 0, so a bad preference can't select
		// outside the three storage choices.
		switch (prefs.getInt("storage", 0)) {
		case 1:
			i_storage = 1;
			break;
		case 2:
			i_storage = 2;
			break;
		default:
			i_storage = 0;
			break;
		}
		storage.setSelection(i_storage);
		Spinner sort = (Spinner)findViewById(R.id.sort);
		sort_strs = getResources().getStringArray(R.array.sort);
		sort_adapter = new spinner_ArrayAdapter(this, R.layout.sort_item, android.R.id.text1, sort_strs);
		sort_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sort.setAdapter(sort_adapter);
		i_sort = prefs.getInt("sort", 0);
		// Only six comparators exist, so an out-of-range stored index falls back to 0 (name
		// ascending).
		if (i_sort < 0 || i_sort > 5) i_sort = 0;
		sort.setSelection(i_sort);
		// Order must match the sort strings: name, duration and time, each ascending then
		// descending; the duration and time comparators break ties through entries 0 and 1.
		sort_comps = new Object[] {new file_a_Comparator(), new file_d_Comparator(), new duration_a_Comparator(),
			new duration_d_Comparator(), new time_a_Comparator(), new time_d_Comparator()};
		sort_comp = (Comparator<Map<String, Object>>)sort_comps[i_sort];
		sort_coll = Collator.getInstance();
		((TextView)findViewById(R.id.duration_dummy)).setText("99:99:99");
		empty = (TextView)findViewById(android.R.id.empty);
		del2 = (LinearLayout)findViewById(R.id.del2);
		((Button)findViewById(R.id.del2_ok)).setOnClickListener(new del2_ok_OnClickListener());
		((Button)findViewById(R.id.del2_can)).setOnClickListener(new del2_can_OnClickListener());
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.colorForeground, tv, true)) {
			int color = getResources().getColor(tv.resourceId);
			// quarter the alpha of the foreground colour, keep its RGB
			color = ((color >>> 2) & 0xFF000000) | (color & 0x00FFFFFF);
			findViewById(R.id.cont).setBackgroundColor(color);
			del2.setBackgroundColor(color);
		}
		data = new ArrayList<Map<String, Object>>();
		// stor_check is bound twice, to the external icon and to the checkbox, and list_ViewBinder
		// draws both from the same object.
		file_SimpleAdapter list_adapter = new file_SimpleAdapter(this, data, R.layout.files_item,
			new String[] {"file", "duration", "time", "stor_check", "stor_check"},
			new int[] {R.id.file, R.id.duration, R.id.time, R.id.external, R.id.check});
		list_adapter.setViewBinder(new list_ViewBinder());
		setListAdapter(list_adapter);
		dir[0] = getFilesDir();
		File esd = Environment.getExternalStorageDirectory();
		String ext_dir = PreferenceManager.getDefaultSharedPreferences(this).getString("ext_dir", "");
		// An empty ext_dir preference uses the external storage root itself, otherwise a directory
		// under it.
		dir[1] = (ext_dir.length() == 0)? esd: new File(esd, ext_dir);
		storage.setOnItemSelectedListener(new storage_OnItemSelectedListener());
		sort.setOnItemSelectedListener(new sort_OnItemSelectedListener());
		list = getListView();
		list_sel = list.getSelector();
		registerForContextMenu(list);
		del_mode = false;
		pause_pos = -1;
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Receivers are created on each resume and dropped in onPause, so media events only rescan
		// while the activity is visible; get_list also runs on every resume, the first included.
		mount_receiver = new mount_BroadcastReceiver();
		unmount_receiver = new unmount_BroadcastReceiver();
		// Media broadcasts carry the mount point as a file: URI, so the filters take that scheme.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		registerReceiver(mount_receiver, filter);
		filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addDataScheme("file");
		registerReceiver(unmount_receiver, filter);
		get_list();
	}
	@Override
	protected void onPause() {
		// Mode 2 leaves delete mode without a redraw, as the list is rescanned in onResume anyway.
		if (del_mode) del_end(2);
		if (data.size() > 0) {
			// Saves the first visible row and its pixel offset so GetList can restore them after
			// the next rescan.
			pause_pos = list.getFirstVisiblePosition();
			pause_y = list.getChildAt(0).getTop();
			pause_items = data.size();
		}
		unregisterReceiver(mount_receiver);
		unregisterReceiver(unmount_receiver);
		mount_receiver = null;
		unmount_receiver = null;
		super.onPause();
	}
	@Override
	public void onBackPressed() {
		// Back leaves delete mode keeping the scroll position instead of closing the activity.
		if (del_mode) del_end(1);
		else super.onBackPressed();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on each opening so it always matches del_mode.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(del_mode? R.menu.file_del_option_menu: R.menu.file_option_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.sel_all:
			// Rows on read-only external storage are skipped, matching their disabled checkboxes.
			for (int i = 0; i < data.size(); i++) {
				stor_check sc = (stor_check)data.get(i).get("stor_check");
				if (sc.i_storage != 1 || !ext_ro) sc.check = true;
			}
			onContentChanged_keep();
			return true;
		case R.id.sel_none:
			for (int i = 0; i < data.size(); i++)
				((stor_check)data.get(i).get("stor_check")).check = false;
			onContentChanged_keep();
			return true;
		case R.id.delete:
			// While rows act as checkboxes, the context menu is off and the selector transparent;
			// del_end restores both.
			unregisterForContextMenu(list);
			del_mode = true;
			for (int i = 0; i < data.size(); i++)
				((stor_check)data.get(i).get("stor_check")).check = false;
			list.setSelector(new ColorDrawable(0));
			onContentChanged_keep();
			del2.setVisibility(LinearLayout.VISIBLE);
			return true;
		default:
			return false;
		}
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.equals(list)) {
			Map<String, Object> map = data.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
			menu.setHeaderTitle((String)map.get("file"));
			getMenuInflater().inflate(R.menu.file_menu, menu);
			MenuItem copy = menu.findItem(R.id.copy);
			MenuItem move = menu.findItem(R.id.move);
			// Titles depend on the source storage; on read-only external storage delete, rename
			// and move are disabled while copy stays enabled, since it only reads the source.
			if (((stor_check)map.get("stor_check")).i_storage == 1) {
				copy.setTitle(R.string.copy_ext);
				move.setTitle(R.string.move_ext);
				if (ext_ro) {
					menu.findItem(R.id.delete).setEnabled(false);
					menu.findItem(R.id.rename).setEnabled(false);
					move.setEnabled(false);
				}
			} else {
				copy.setTitle(R.string.copy_int);
				move.setTitle(R.string.move_int);
				// Internal items can be copied or moved only when the external storage is mounted
				// and writable; ext_state is the value cached by the last get_list or media
				// receiver.
				if (!ext_state.equals(Environment.MEDIA_MOUNTED) &&
					!ext_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY) ||
					ext_ro) {
					copy.setEnabled(false);
					move.setEnabled(false);
				}
			}
			// Share stays enabled only when at least one activity resolves a SEND intent with this
			// row's MIME type (format 1 is AMR, otherwise WAV).
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType(((Integer)map.get("format")).intValue() == 1? "audio/amr": "audio/x-wav");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///a"));
			PackageManager pm = getPackageManager();
			List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
			if (list.size() == 0) menu.findItem(R.id.share).setEnabled(false);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Row details go into fields because the dialogs opened below finish the work in later
		// callbacks.
		item_i_file = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
		Map<String, Object> map = data.get(item_i_file);
		item_i_storage = ((stor_check)map.get("stor_check")).i_storage;
		item_external = item_i_storage == 1;
		item_name = (String)map.get("file");
		item_file = new File(dir[item_i_storage], item_name);
		switch (item.getItemId()) {
		case R.id.share:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType(((Integer)map.get("format")).intValue() == 1? "audio/amr": "audio/x-wav");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(item_file));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {}
			return true;
		case R.id.delete:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.delete);
			builder.setMessage(getString(R.string.del_msg) + "\n\n" + item_name);
			builder.setPositiveButton(R.string.ok, new delete_OnClickListener());
			builder.setNegativeButton(R.string.can, null);
			AlertDialog dialog = builder.create();
			dialog.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
			dialog.show();
			return true;
		case R.id.rename:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.rename);
			LinearLayout root = (LinearLayout)View.inflate(this, R.layout.rename, null);
			name_base = (EditText)root.findViewById(R.id.base);
			name_ext = (TextView)root.findViewById(R.id.ext);
			// list_FileFilter only admits names with a dot, so lastIndexOf finds one; only the
			// base is editable, the extension stays fixed.
			int i = item_name.lastIndexOf('.');
			item_name_base = item_name.substring(0, i);
			name_base.setText(item_name_base);
			name_base.setFilters(new InputFilter[] {new Aircheck.file_InputFilter()});
			name_ext.setText(item_name.substring(i));
			builder.setView(root);
			builder.setPositiveButton(R.string.ok, new rename_OnClickListener());
			builder.setNegativeButton(R.string.can, null);
			name_dialog = builder.create();
			name_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			name_dialog.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
			name_dialog.show();
			return true;
		case R.id.copy:
		case R.id.move:
			// Set before the dialog is built; the title, buttons and later copy steps all read
			// this field.
			move = item.getItemId() == R.id.move;
			builder = new AlertDialog.Builder(this);
			builder.setTitle(move?
				(item_external? R.string.move_ext: R.string.move_int):
				(item_external? R.string.copy_ext: R.string.copy_int));
			root = (LinearLayout)View.inflate(this, R.layout.copy, null);
			((TextView)root.findViewById(R.id.msg)).setText(move? R.string.move_msg: R.string.copy_msg);
			name_base = (EditText)root.findViewById(R.id.base);
			name_ext = (TextView)root.findViewById(R.id.ext);
			i = item_name.lastIndexOf('.');
			name_base.setText(item_name.substring(0, i));
			name_base.setFilters(new InputFilter[] {new Aircheck.file_InputFilter()});
			name_ext.setText(item_name.substring(i));
			builder.setView(root);
			builder.setPositiveButton(move? R.string.move: R.string.copy, new copy_OnClickListener());
			builder.setNegativeButton(R.string.can, null);
			name_dialog = builder.create();
			name_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			name_dialog.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
			name_dialog.show();
			return true;
		default: return false;
	}
	}
	/**
	 * Volume key presses and releases are consumed here and never reach the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch(event.getAction()) {
		case KeyEvent.ACTION_DOWN:
		case KeyEvent.ACTION_UP:
			switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			default: break;
			}
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// In delete mode a tap flips the row's flag and its visible checkbox together; rows
		// disabled through isEnabled don't reach here.
		if (del_mode) {
			CheckBox check = (CheckBox)v.findViewById(R.id.check);
			stor_check sc = (stor_check)data.get(position).get("stor_check");
			check.setChecked(sc.check = !sc.check);
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Map<String, Object> map = data.get(position);
			intent.setDataAndType(
				Uri.fromFile(new File(dir[((stor_check)map.get("stor_check")).i_storage], (String)map.get("file"))),
				((Integer)map.get("format")).intValue() == 1? "audio/amr": "audio/x-wav");
			startActivity(intent);
		}
	}
	private class storage_OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Choosing the storage already shown, including the first callback after onCreate's
			// setSelection, doesn't rescan.
			if (position != i_storage) {
				i_storage = position;
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("storage", position);
				edit.commit();
				get_list();
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	}
	private class sort_OnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// A new sort order only re-sorts data in place; no rescan is needed.
			if (position != i_sort) {
				i_sort = position;
				sort_comp = (Comparator<Map<String, Object>>)sort_comps[position];
				SharedPreferences.Editor edit = prefs.edit();
				edit.putInt("sort", position);
				edit.commit();
				Collections.sort(data, sort_comp);
				onContentChanged();
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	}
	private class list_ViewBinder implements SimpleAdapter.ViewBinder {
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			switch (view.getId()) {
			case R.id.duration:
				// Milliseconds are rounded to whole seconds and hours are added only when present:
				// 3,725,600 ms gives 3726 s and shows 1:02:06, while 59,499 ms gives 59 s and
				// shows 00:59.
				int duration = (((Integer)data).intValue() + 500) / 1000;
				String str = String.format("%02d:%02d", duration % 3600 / 60, duration % 60);
				if (duration >= 3600) str = Integer.toString(duration / 3600) + ":" + str;
				((TextView)view).setText(str);
				// In delete mode the colour state list is replaced by its default colour, so text
				// looks the same whether or not the row is enabled.
				if (del_mode)
					((TextView)view).setTextColor(((TextView)view).getTextColors().getDefaultColor());
				return true;
			case R.id.time:
				Date time = new Date(((Long)data).longValue());
				java.text.DateFormat df = DateFormat.getDateFormat(Files.this);
				java.text.DateFormat tf = DateFormat.getTimeFormat(Files.this);
				((TextView)view).setText(df.format(time) + " " + tf.format(time));
				if (del_mode)
					((TextView)view).setTextColor(((TextView)view).getTextColors().getDefaultColor());
				return true;
			case R.id.external:
				// The external-storage icon is tinted with the row's text colour and left
				// invisible, still taking its space, for internal rows.
				if (((stor_check)data).i_storage == 1) {
					((ImageView)view).setColorFilter(
						((TextView)((View)view.getParent()).findViewById(R.id.duration))
						.getTextColors().getDefaultColor(), PorterDuff.Mode.MULTIPLY);
					((ImageView)view).setVisibility(ImageView.VISIBLE);
				} else ((ImageView)view).setVisibility(ImageView.INVISIBLE);
				return true;
			case R.id.check:
				// The checkbox appears only in delete mode and is disabled for rows on read-only
				// external storage.
				if (del_mode) {
					((CheckBox)view).setVisibility(LinearLayout.VISIBLE);
					((CheckBox)view).setEnabled(!(((stor_check)data).i_storage == 1 && ext_ro));
					((CheckBox)view).setChecked(((stor_check)data).check);
				} else ((CheckBox)view).setVisibility(LinearLayout.GONE);
				return true;
			case R.id.file:
				// In delete mode the name ends left of the checkbox, otherwise at the parent's
				// right edge; returning false lets SimpleAdapter still set the text.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
				if (del_mode) {
					params.addRule(RelativeLayout.LEFT_OF, R.id.check);
					((TextView)view).setTextColor(((TextView)view).getTextColors().getDefaultColor());
				} else params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				view.setLayoutParams(params);
				return false;
			default: return false;
			}
		}
	}
	private class mount_BroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// If only internal files are shown, or external storage was already known as mounted,
			// only the cached state is refreshed; otherwise external files were hidden as
			// unmounted and the list is rescanned.
			if (i_storage == 0 ||
				ext_state.equals(Environment.MEDIA_MOUNTED) ||
				ext_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
				ext_state = Environment.getExternalStorageState();
			else get_list();
		}
	}
	private class unmount_BroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rescans only when external files are shown and were mounted, so they vanish and the
			// unmounted message appears; otherwise only the cached state is refreshed.
			if (i_storage != 0 &&
				(ext_state.equals(Environment.MEDIA_MOUNTED) ||
				 ext_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)))
				get_list();
			else ext_state = Environment.getExternalStorageState();
		}
	}
	private class del2_ok_OnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			int cnt = 0;
			for (int i = 0; i < data.size(); i++)
				if (((stor_check)data.get(i).get("stor_check")).check) cnt++;
			// With nothing checked, OK just leaves delete mode without asking.
			if (cnt == 0) del_end(0);
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(Files.this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.delete);
				builder.setMessage(Integer.toString(cnt) + " " + getString(R.string.del2_msg));
				builder.setPositiveButton(R.string.ok, new delete2_OnClickListener());
				builder.setNegativeButton(R.string.can, null);
				AlertDialog dialog = builder.create();
				dialog.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
				dialog.show();
			}
		}
	}
	private class del2_can_OnClickListener implements View.OnClickListener {
		public void onClick(View v) { del_end(1); }
	}
	private class delete2_OnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			boolean fail = false;
			// Manual index: a deleted row is removed so the next row shifts into slot i, while an
			// unchecked or failed row advances i. For rows A (checked), B, C (checked): A is
			// removed and i stays 0, B moves i to 1, then C is removed.
			for (int i = 0; i < data.size();) {
				Map<String, Object> map = data.get(i);
				stor_check sc = (stor_check)map.get("stor_check");
				if (sc.check) {
					boolean err = true;
					try {
						File file = new File(dir[sc.i_storage], (String)map.get("file"));
						if (file.delete()) err = false;
					} catch (Exception e) {}
					if (err) {
						fail = true;
						i++;
					} else data.remove(i);
				} else i++;
			}
			if (fail) Aircheck.show_error(Files.this, R.string.del2_err);
			// Redrawn from the top, since rows above the old position may be gone.
			del_end(0);
		}
	}
	private class delete_OnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			boolean err = true;
			try {
				if (item_file.delete()) err = false;
			} catch (Exception e) {}
			if (err) Aircheck.show_error(Files.this, R.string.del_err);
			else {
				// If the deleted row was the first visible one, the view shows that position
				// aligned to the top, or the new last row when it was the last; otherwise the
				// previous first row and offset are kept.
				data.remove(item_i_file);
				if (data.size() > 0) {
					int pos = list.getFirstVisiblePosition();
					int y = list.getChildAt(0).getTop();
					onContentChanged();
					if (pos == item_i_file)
						list.setSelectionFromTop(pos == data.size()? pos - 1: pos, 0);
					else list.setSelectionFromTop(pos, y);
				} else onContentChanged();
			}
		}
	}
	private class rename_OnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			new_name = name_base.getText().toString();
			// An unchanged base does nothing. Errors are an empty name, flag 4 from file_inv, or
			// flag 1 for internal items only; after any of them the name dialog reopens with the
			// input kept.
			if (!item_name_base.equals(new_name)) {
				int id = 0;
				if (new_name.length() == 0) id = R.string.name_empty;
				else {
					int inv = Aircheck.file_inv(Files.this, new_name);
					if ((inv & 4) != 0) id = R.string.inv_file_sep;
					else if (!item_external && (inv & 1) != 0) id = R.string.inv_file_int;
				}
				if (id != 0) Aircheck.show_error(Files.this, id, new name_err_OnDismissListener());
				else {
					new_name += name_ext.getText().toString();
					new_file = new File(item_file.getParent(), new_name);
					// err 1 is a failure, 2 means createNewFile found the target name taken, and 0
					// a successful rename; createNewFile both tests that the name is free and
					// creates the file before renameTo runs.
					int err = 1;
					try {
						if (!new_file.createNewFile()) err = 2;
						else if (item_file.renameTo(new_file)) err = 0;
					} catch (Exception e) {}
					switch (err) {
					case 1:
						Aircheck.show_error(Files.this, R.string.ren_err);
						break;
					case 2:
						AlertDialog.Builder builder = new AlertDialog.Builder(Files.this);
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setTitle(R.string.rename);
						builder.setMessage(R.string.ren_ovw);
						builder.setPositiveButton(R.string.ovw, new ren_ovw_OnClickListener());
						builder.setNeutralButton(R.string.re_inp, new re_inp_OnClickListener());
						builder.setNegativeButton(R.string.can, null);
						AlertDialog dialog2 = builder.create();
						dialog2.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
						dialog2.show();
						Button can = dialog2.getButton(Dialog.BUTTON_NEGATIVE);
						if (can != null) can.setTextScaleX(0.8f);
						break;
					// The renamed row is updated and data re-sorted; if the first visible row was
					// the renamed one and it is still at that position, it is aligned to the top,
					// otherwise the old offset is kept.
					default:
						data.get(item_i_file).put("file", new_name);
						Collections.sort(data, sort_comp);
						int pos = list.getFirstVisiblePosition();
						int y = list.getChildAt(0).getTop();
						onContentChanged();
						if (pos == item_i_file) {
							Map<String, Object> map = data.get(pos);
							if (((stor_check)map.get("stor_check")).i_storage == item_i_storage &&
								((String)map.get("file")).equals(new_name)) y = 0;
						}
						list.setSelectionFromTop(pos, y);
						break;
					}
				}
			}
		}
	}
	/**
	 * Overwrite path: new_file already exists, so the item is renamed straight onto it.
	 */
	private class ren_ovw_OnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			boolean err = true;
			try {
				if (item_file.renameTo(new_file)) err = false;
			} catch (Exception e) {}
			if (err) Aircheck.show_error(Files.this, R.string.ren_err);
			else {
				// Finds the row of the replaced file on the same storage; if none is listed the
				// whole list is rescanned.
				for (int i = 0; i < data.size(); i++) {
					Map<String, Object> map = data.get(i);
					stor_check sc = (stor_check)map.get("stor_check");
					if (sc.i_storage == item_i_storage && ((String)map.get("file")).equals(new_name)) {
						// The renamed row is updated before removing row i, so item_i_file still
						// addresses it even when i is smaller.
						data.get(item_i_file).put("file", new_name);
						data.remove(i);
						Collections.sort(data, sort_comp);
						int pos = list.getFirstVisiblePosition();
						int y = list.getChildAt(0).getTop();
						onContentChanged();
						if (pos == item_i_file)
							list.setSelectionFromTop(pos == data.size()? pos - 1: pos, 0);
						else list.setSelectionFromTop(pos, y);
						return;
					}
				}
				get_list();
			}
		}
	}
	private class copy_ovw_OnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			// An external source is copied into internal storage, so the target is first opened
			// through openFileOutput with MODE_WORLD_READABLE to give it that mode; copy_ovw then
			// tells copy_move_2 to look for the existing target row.
			if (item_external) try {
				FileOutputStream fos = openFileOutput(new_file.getName(), MODE_WORLD_READABLE);
				fos.close();
			} catch (Exception e) {
				Aircheck.show_error(Files.this, move? R.string.move_err: R.string.copy_err);
				return;
			}
			copy_ovw = true;
			copy_move();
		}
	}
	private class re_inp_OnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) { name_dialog.show(); }
	}
	private class copy_OnClickListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			new_name = name_base.getText().toString();
			int id = 0;
			if (new_name.length() == 0) id = R.string.name_empty;
			else {
				// Unlike rename, flag 1 blocks the name when the source is external, because the
				// copy then lands in internal storage.
				int inv = Aircheck.file_inv(Files.this, new_name);
				if ((inv & 4) != 0) id = R.string.inv_file_sep;
				else if (item_external && (inv & 1) != 0) id = R.string.inv_file_int;
			}
			if (id != 0) Aircheck.show_error(Files.this, id, new name_err_OnDismissListener());
			else {
				new_name += name_ext.getText().toString();
				// The target is always in the other storage's directory, under the new name.
				new_file = new File(dir[1 - item_i_storage], new_name);
				boolean err = false;
				try {
					// false from createNewFile means the name exists in the target directory and
					// leads to the overwrite prompt; an exception ends with an error.
					if (!new_file.createNewFile()) err = true;
				} catch (Exception e) {
					Aircheck.show_error(Files.this, move? R.string.move_err: R.string.copy_err);
					return;
				}
				if (err) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Files.this);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setTitle(move? R.string.move: R.string.copy);
					builder.setMessage(move? R.string.move_ovw: R.string.copy_ovw);
					builder.setPositiveButton(R.string.ovw, new copy_ovw_OnClickListener());
					builder.setNeutralButton(R.string.chg_name, new re_inp_OnClickListener());
					builder.setNegativeButton(R.string.can, null);
					AlertDialog dialog2 = builder.create();
					dialog2.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
					dialog2.show();
					Button can = dialog2.getButton(Dialog.BUTTON_NEGATIVE);
					if (can != null) can.setTextScaleX(0.8f);
				} else {
					if (item_external) try {
						FileOutputStream fos = openFileOutput(new_file.getName(), MODE_WORLD_READABLE);
						fos.close();
					} catch (Exception e) {
						Aircheck.show_error(Files.this, move? R.string.move_err: R.string.copy_err);
						return;
					}
					copy_ovw = false;
					copy_move();
				}
			}
		}
	}
	private class name_err_OnDismissListener implements DialogInterface.OnDismissListener {
		public void onDismiss(DialogInterface dialog) { name_dialog.show(); }
	}
	/**
	 * Hides the title view once spinner_adj is set and caps item text at the plain Button text
	 * size.
	 */
	private class spinner_ArrayAdapter extends ArrayAdapter<String> {
		public spinner_ArrayAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
			super(context, resource, textViewResourceId, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if (spinner_adj) ((TextView)view.findViewById(R.id.title)).setVisibility(TextView.GONE);
			TextView text = (TextView)view.findViewById(android.R.id.text1);
			if (text.getTextSize() > button_size) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, button_size);
			return view;
		}
	}
	/**
	 * Rows are disabled only in delete mode and only when on read-only external storage.
	 */
	private class file_SimpleAdapter extends SimpleAdapter {
		public file_SimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		@Override
		public boolean areAllItemsEnabled() { return true; }
		@Override
		public boolean isEnabled(int position) {
			return !(del_mode &&
				((stor_check)data.get(position).get("stor_check")).i_storage == 1 &&
				ext_ro);
		}
	}
	/**
	 * Accepts regular files whose text after the last dot is wav or amr in any letter case; names
	 * without a dot are rejected.
	 */
	private class list_FileFilter implements FileFilter {
		public boolean accept(File pathname) {
			if (pathname.isFile()) {
				String file = pathname.getName();
				int i = file.lastIndexOf('.');
				if (i >= 0) {
					String ext = file.substring(i + 1);
					if (ext.equalsIgnoreCase("wav") ||
						ext.equalsIgnoreCase("amr"))
						return true;
				}
			}
			return false;
		}
	}
	/**
	 * Per-row state; the one instance feeds both the icon and the checkbox, so changing check
	 * alters what the next rebind shows.
	 */
	private class stor_check {
		public short i_storage;
		public boolean check;
	}
	private class file_a_Comparator implements Comparator<Map<String, Object>> {
		public int compare(Map<String, Object> object1, Map<String, Object> object2) {
			int cmp = sort_coll.compare((String)object1.get("file"), (String)object2.get("file"));
			if (cmp != 0) return cmp;
			// Names are compared with the locale Collator; equal names, the same file on both
			// storages, put the internal one first, and the result depends only on object1, so 0
			// is never returned.
			return ((stor_check)object1.get("stor_check")).i_storage == 0? -1: 1;
		}
	}
	private class file_d_Comparator implements Comparator<Map<String, Object>> {
		public int compare(Map<String, Object> object1, Map<String, Object> object2) {
			int cmp = -sort_coll.compare((String)object1.get("file"), (String)object2.get("file"));
			if (cmp != 0) return cmp;
			// Reverse name order; of two equal names the external one comes first.
			return ((stor_check)object1.get("stor_check")).i_storage == 0? 1: -1;
		}
	}
	private class duration_a_Comparator implements Comparator<Map<String, Object>> {
		public int compare(Map<String, Object> object1, Map<String, Object> object2) {
			// Shorter first; equal durations fall back to name ascending, and
			// duration_d_Comparator falls back to name descending.
			return (((Integer)object1.get("duration")).intValue() <
				((Integer)object2.get("duration")).intValue())? -1:
				(((Integer)object1.get("duration")).intValue() >
				((Integer)object2.get("duration")).intValue())? 1:
				((Comparator<Map<String, Object>>)sort_comps[0]).compare(object1, object2);
		}
	}
	private class duration_d_Comparator implements Comparator<Map<String, Object>> {
		public int compare(Map<String, Object> object1, Map<String, Object> object2) {
			return (((Integer)object1.get("duration")).intValue() >
				((Integer)object2.get("duration")).intValue())? -1:
				(((Integer)object1.get("duration")).intValue() <
				((Integer)object2.get("duration")).intValue())? 1:
				((Comparator<Map<String, Object>>)sort_comps[1]).compare(object1, object2);
		}
	}
	private class time_a_Comparator implements Comparator<Map<String, Object>> {
		public int compare(Map<String, Object> object1, Map<String, Object> object2) {
			// Older modification time first; ties use name ascending, and time_d_Comparator uses
			// name descending.
			return (((Long)object1.get("time")).longValue() <
				((Long)object2.get("time")).longValue())? -1:
				(((Long)object1.get("time")).longValue() >
				((Long)object2.get("time")).longValue())? 1:
				((Comparator<Map<String, Object>>)sort_comps[0]).compare(object1, object2);
		}
	}
	private class time_d_Comparator implements Comparator<Map<String, Object>> {
		public int compare(Map<String, Object> object1, Map<String, Object> object2) {
			return (((Long)object1.get("time")).longValue() >
				((Long)object2.get("time")).longValue())? -1:
				(((Long)object1.get("time")).longValue() <
				((Long)object2.get("time")).longValue())? 1:
				((Comparator<Map<String, Object>>)sort_comps[1]).compare(object1, object2);
		}
	}
	private void get_list() {
		empty.setText("");
		data.clear();
		scan = null;
		boolean src_int = true;
		boolean src_ext = false;
		// Mode 0 scans dir[0] only, 1 only dir[1], and 2 both; GetList takes an inclusive index
		// range, so (0,0), (1,1) or (0,1).
		switch (i_storage) {
		case 1:
			src_int = false;
			src_ext = true;
			break;
		case 2:
			src_ext = true;
		}
		ext_state = Environment.getExternalStorageState();
		// When external files are needed but the storage is unmounted, the list stays empty with
		// the unmounted message and no thread starts, even in mode 2 where internal files exist.
		if (src_ext) {
			if (ext_state.equals(Environment.MEDIA_MOUNTED) ||
				ext_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY))
				ext_ro = !dir[1].canWrite() ||
					ext_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
			else {
				empty.setText(R.string.unmounted);
				onContentChanged();
				return;
			}
		}
		// A non-cancelable progress dialog blocks input until the worker posts its result.
		progress = new Dialog(this, R.style.Progress);
		progress.setContentView(R.layout.progress);
		progress.setCancelable(false);
		progress.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
		progress.show();
		// data was cleared above on the UI thread and is refilled there from the worker's rows.
		new Thread(scan = new GetList(src_int? 0: 1, src_ext? 1: 0)).start();
	}
	private class GetList implements Runnable {
		private int i_from, i_to;
		// Each scan dismisses the dialog that get_list showed for it, and fills its own rows.
		private Dialog dialog = progress;
		private List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		public GetList(int i_from, int i_to) { this.i_from = i_from; this.i_to = i_to; }
		public void run() {
			try {
				// The buffers and one MediaPlayer are reused for every file; reset clears the
				// player before each new source.
				byte[] buff_wav = new byte[4], buff_amr = new byte[6];
				MediaPlayer mp = new MediaPlayer();
				list_FileFilter filter = new list_FileFilter();
				for (int i_storage = i_from; i_storage <= i_to; i_storage++) {
					File[] files = dir[i_storage].listFiles(filter);
					// listFiles returns null when the directory is missing or unreadable, and that
					// storage is skipped.
					if (files == null) continue;
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						String name = file.getName();
						int dot = name.lastIndexOf('.');
						String suffix = name.substring(dot + 1);
						boolean is_amr = suffix.equalsIgnoreCase("amr");
						FileInputStream fis;
						try {
							fis = new FileInputStream(file);
						} catch (Exception e) { continue; }
						int duration = 0;
						try {
							// skip files whose header does not match their extension
							switch (is_amr? 1: 0) {
							case 0:
								// A WAV file needs at least 12 bytes and must start with riff_hdr;
								// an AMR file needs at least 6 bytes matching Aircheck.amr_hdr.
								if (file.length() < 12) continue;
								fis.read(buff_wav, 0, 4);
								if (!Arrays.equals(buff_wav, riff_hdr)) continue;
								break;
							case 1:
								if (file.length() < 6) continue;
								fis.read(buff_amr, 0, 6);
								if (!Arrays.equals(buff_amr, Aircheck.amr_hdr)) continue;
								break;
							}
							// The duration comes from preparing MediaPlayer on the file's
							// descriptor; any failure here skips the file.
							mp.reset();
							mp.setDataSource(fis.getFD());
							mp.prepare();
							duration = mp.getDuration();
						} catch (Exception e) {
							// Each continue in this block still runs the finally, so the stream is
							// closed on every path; a failing close also skips the file.
							continue;
						} finally {
							try {
								fis.close();
							} catch (Exception e) { continue; }
						}
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("file", name);
						map.put("duration", duration);
						map.put("time", file.lastModified());
						stor_check sc = new stor_check();
						sc.i_storage = (short)i_storage;
						sc.check = false;
						map.put("stor_check", sc);
						int format = is_amr? 1: 0;
						map.put("format", format);
						rows.add(map);
					}
				}
				mp.release();
				Collections.sort(rows, sort_comp);
			} finally {
				// Waits until the list has a Handler so list.post can deliver; being in finally,
				// the progress dialog is dismissed and the list redrawn even if the scan threw.
				// A scan that another has overtaken only dismisses its dialog.
				while (list.getHandler() == null)
					try {
						Thread.sleep(10);
					} catch (Exception e) {}
				list.post(new Runnable() {
					public void run() {
						dialog.dismiss();
						if (scan != GetList.this) return;
						data.addAll(rows);
						empty.setText(R.string.empty);
						onContentChanged();
						// The saved scroll position is used only when the row count is unchanged,
						// then cleared so it applies once.
						if (pause_pos != -1) {
							if (data.size() == pause_items)
								list.setSelectionFromTop(pause_pos, pause_y);
							pause_pos = -1;
						}
					}
				});
			}
		}
	}
	private void copy_move() {
		progress = new Dialog(this, R.style.Progress);
		progress.setContentView(R.layout.progress);
		progress.setCancelable(false);
		progress.setOnKeyListener(new Aircheck.dialog_OnKeyListener());
		progress.show();
		new Thread(new CopyMove()).start();
	}
	private class CopyMove implements Runnable {
		public void run() {
			// Copies item_file to new_file with one transferTo over the whole source size, on this
			// worker thread.
			FileChannel src = null, dst = null;
			try {
				src = new FileInputStream(item_file).getChannel();
				dst = new FileOutputStream(new_file).getChannel();
				src.transferTo(0, src.size(), dst);
				src.close();
				dst.close();
			} catch (Exception e) {
				// On failure the channels are closed, the target is deleted and the error shown on
				// the UI thread, where the progress dialog is also dismissed.
				try {
					if (src != null) src.close();
					if (dst != null) dst.close();
				} catch (Exception e2) {}
				try {
					new_file.delete();
				} catch (Exception e2) {}
				list.post(new Runnable() {
					public void run() {
						progress.dismiss();
						Aircheck.show_error(Files.this, move? R.string.move_err: R.string.copy_err);
					}
				});
				return;
			}
			// The copy takes the source's modification time, so time sorting treats it like the
			// original.
			new_file.setLastModified(item_file.lastModified());
			list.post(new Runnable() {
				public void run() { copy_move_2(); }
			});
		}
	}
	private void copy_move_2() {
		progress.dismiss();
		boolean err = true;
		// For a move the source is deleted only after a full copy; if that fails err stays true
		// and the row is treated as a copy.
		if (move) {
			try {
				if (item_file.delete()) err = false;
			} catch (Exception e) {}
			if (err) Aircheck.show_error(Files.this, R.string.move_err2);
		}
		// Only mode 2 lists both storages, so only then does the target need a row; in modes 0 and
		// 1 the target is hidden and only a successful move changes the list.
		if (i_storage == 2) {
			// Records which row is first visible before sorting, to keep its offset if the same
			// row is still there afterwards.
			int i = 0, pos = list.getFirstVisiblePosition();
			Map<String, Object> map = data.get(pos);
			int pos_i_storage = ((stor_check)map.get("stor_check")).i_storage;
			String pos_name = (String)map.get("file");
			Map<String, Object> map_dst = null;
			if (copy_ovw) {
				// find the overwritten entry on the other storage
				for (; i < data.size(); i++) {
					map_dst = data.get(i);
					if (((stor_check)map_dst.get("stor_check")).i_storage != item_i_storage &&
						((String)map_dst.get("file")).equals(new_name)) break;
				}
				// The overwritten target isn't listed, so the list is rescanned instead.
				if (i == data.size()) {
					get_list();
					return;
				}
			}
			// map1 is taken before data.remove(i), so the removal can't shift which row is
			// updated. A move reuses the source row with the new name and other storage; a copy
			// adds a target row unless one exists, then gives it the source's duration and time.
			Map<String, Object> map1 = data.get(item_i_file);
			if (move && !err) {
				if (copy_ovw) data.remove(i);
				map1.put("file", new_name);
				stor_check sc = (stor_check)map1.get("stor_check");
				sc.i_storage = (short)(1 - sc.i_storage);
			} else {
				if (!copy_ovw) {
					map_dst = new HashMap<String, Object>();
					map_dst.put("file", new_name);
					stor_check sc = new stor_check();
					sc.i_storage = (short)(1 - ((stor_check)map1.get("stor_check")).i_storage);
					sc.check = false;
					map_dst.put("stor_check", sc);
					map_dst.put("format", map1.get("format"));
					data.add(map_dst);
				}
				map_dst.put("duration", map1.get("duration"));
				map_dst.put("time", map1.get("time"));
			}
			Collections.sort(data, sort_comp);
			int y = list.getChildAt(0).getTop();
			onContentChanged();
			// If pos is now past the end, the last row is shown aligned to the top. Otherwise the
			// offset is kept when the same row is at pos, or when the moved row shows there under
			// its new name and other storage; any other change aligns to the top.
			if (pos == data.size()) {
				pos--;
				y = 0;
			} else {
				map = data.get(pos);
				int i_storage2 = ((stor_check)map.get("stor_check")).i_storage;
				String name2 = (String)map.get("file");
				if (i_storage2 != pos_i_storage || !name2.equals(pos_name))
					if (!move || pos_i_storage != item_i_storage ||
						i_storage2 == item_i_storage || !name2.equals(new_name))
						y = 0;
			}
			list.setSelectionFromTop(pos, y);
		} else {
			// A successful move removes the source row; for example with 5 rows, first visible at
			// 4 and row 4 moved, 4 rows remain and the view shows row 3 at the top.
			if (move && !err) {
				data.remove(item_i_file);
				if (data.size() > 0) {
					int pos = list.getFirstVisiblePosition();
					int y = list.getChildAt(0).getTop();
					onContentChanged();
					if (pos < data.size()) list.setSelectionFromTop(pos, y);
					else if (pos > 0) list.setSelectionFromTop(pos - 1, 0);
				} else onContentChanged();
			}
		}
	}
	private void del_end(int mode) {
		del_mode = false;
		list.setSelector(list_sel);
		del2.setVisibility(LinearLayout.GONE);
		// Mode 0 redraws from the top, mode 1 keeps the scroll position, and any other value skips
		// the redraw.
		switch (mode) {
		case 0: onContentChanged(); break;
		case 1: onContentChanged_keep(); break;
		}
		registerForContextMenu(list);
	}
	private void onContentChanged_keep() {
		// Redraws while keeping the first visible row and its pixel offset; with no rows there is
		// no child to read, so it only redraws.
		if (data.size() > 0) {
			int pos = list.getFirstVisiblePosition();
			int y = list.getChildAt(0).getTop();
			onContentChanged();
			list.setSelectionFromTop(pos, y);
		} else onContentChanged();
	}
}
