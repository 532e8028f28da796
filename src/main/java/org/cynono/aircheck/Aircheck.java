/*
 * Drives an FM tuner chip through a native library and presents an Android screen with power,
 * tuning, scan, six presets, volume, speaker routing and recording of the received audio to WAV or
 * AMR files. Every chip access goes through fmCmd, using the descriptor from fmOpen and the shared
 * fm_arg buffer. The power toggle opens the device and enables the controls, and unchecking it
 * closes the device again. Tuning, scanning and recording run on worker threads; they change
 * freq_val, rec_on and the scan flags and post their screen updates back to the UI thread.
 * Settings changes arrive through a preference listener, and the nested Back view moves the preset
 * buttons between portrait and landscape containers while it is measured.
 */
package org.cynono.aircheck;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Aircheck extends Activity {
	static { try { System.loadLibrary("fmcmd-jni"); } catch (Exception e) {} }

	// Function prototypes
	private static native int fmOpen();
	private static native void fmClose(int dd);
	/**
	 * Sends one chip command to the descriptor from fmOpen. arg is read or filled by the command
	 * and may be null for commands that carry no data. Callers treat a negative result as failure.
	 */
	private static native int fmCmd(int dd, int cmd, byte[] arg);

	// Constants
	// Layout
	private static final int FREQ_BACK_OFF = 0xff500000;
	private static final int FREQ_BACK_ON = 0xff600000;
	private static final int BACK_ON = 0xff002000;
	private static final int STATUS = 0xff008000;
	// FM
	private static final int FORCE_NONE = 0;
	private static final int FORCE_SPEAKER = 1;
	// IOCTL
	private static final int IOC_NONE = 0x00000000;
	private static final int IOC_READ = 0x80000000;
	private static final int IOC_WRITE = 0x40000000;
	private static final int IOC_Si4709 = 64000;
	private static final int Si4709_IOC_POWERUP = 64000;
	private static final int Si4709_IOC_POWERDOWN = 64001;
	private static final int Si4709_IOC_RSTATE_GET = -2146895339;
	private static final int Si4709_IOC_SYS_CONFIG2_GET = -2147026403;
	private static final int Si4709_IOC_SYS_CONFIG2_SET = 1074199075;
	private static final int Si4709_IOC_CHIP_ID_GET = -2147223012;
	private static final int Si4709_IOC_SYS_CONFIG3_GET = -2147091935;
	private static final int Si4709_IOC_SYS_CONFIG3_SET = 1074133540;
	private static final int Si4709_IOC_MUTE_ON = 64017;
	private static final int Si4709_IOC_MUTE_OFF = 64018;
	private static final int Si4709_IOC_STEREO_SET = 64020;
	private static final int Si4709_IOC_MONO_SET = 64019;
	private static final int Si4709_IOC_CHAN_SPACING_SET = 1074067971;
	private static final int Si4709_IOC_BAND_SET = 1074067970;
	private static final int Si4709_IOC_CHAN_SELECT = 1074067972;
	private static final int Si4709_IOC_VOLUME_SET = 1073871375;
	private static final int Si4709_IOC_VOLUME_GET = -2147354096;
	private static final int Si4709_IOC_CUR_RSSI_GET = -2147223028;
	private static final int Si4709_IOC_AFCRL_GET = -2147354081;
	private static final int Si4709_IOC_SEEK_UP = -2147157498;
	private static final int Si4709_IOC_SEEK_DOWN = -2147157497;
	private static final int Si4709_IOC_RDS_DISABLE = 64024;
	private static final int Si4709_IOC_SEEK_CANCEL = 64026;
	private static final int Si4709_IOC_CHAN_GET = -2147157499;
	private static final int Si4709_IOC_DEVICE_ID_GET = -2147157477;
	private static final int Si4709_IOC_RSSI_SEEK_TH_SET = 1073871369;
	private static final int Si4709_IOC_SEEK_SNR_SET = 1073871370;
	private static final int Si4709_IOC_DSMUTE_ON = 64037;
	private static final int Si4709_IOC_DSMUTE_OFF = 64038;
	private static final int Si4709_IOC_SEEK_CNT_SET = 1073871371;
	private static final int Si4709_IOC_VOLEXT_DISB = 64014;
	private static final int Si4709_IOC_VOLEXT_ENB = 64013;
	private static final int Si4709_IOC_POWER_CONFIG_GET = -2147288546;
	private static final int Si4709_IOC_STATUS_RSSI_GET = -2146764254;
	private static final int Si4709_IOC_DE_SET = 1073871392;
	/**
	 * Minimum signal strength reading, compared as an unsigned byte, at which a scan stops on a
	 * channel.
	 */
	private static final int SEEKTH = 7;
	private static final String COPYRIGHT = "FM Radio Recorder for Android, Copyright (C) 2011 Taro Sample";
	/**
	 * Characters rejected in names on external storage; file_inv tests typed names against them to
	 * set bit 2.
	 */
	static final private String inv_ext = "\"*/:<>?\\|";
	// Record
	private static final int OFF_RIFF_SIZE = 4;
	private static final int OFF_AVG_BYTES = 28;
	private static final int OFF_SAMPLING = 24;
	private static final int OFF_DATA_SIZE = 40;
	/**
	 * WAV header template of 44 bytes. Its size, rate and byte-rate fields start at zero and are
	 * filled in place for each recording, so every take reuses this one array.
	 */
	final private byte[] wav_hdr = {
	    // "RIFFxxxxWAVE" - chunk ID and its child
	    0x52, 0x49, 0x46, 0x46, 0, 0, 0, 0, 0x57, 0x41, 0x56, 0x45,
	    // "fmt ****xxxxxxxxxxxxxxxx", xxxx: chunk size - WAVEFORMATEX
	    0x66, 0x6d, 0x74, 0x20, 0x10, 0, 0, 0,
	    1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 16, 0,
	    // "data****" - chunk ID and data size
	    0x64, 0x61, 0x74, 0x61, 0, 0, 0, 0
	    // data
	};
	static final byte[] amr_hdr = {
		// "#!AMR\n" - chunk ID (MIME: audio/amr)
		0x23, 0x21, 0x41, 0x4D, 0x52, 0x0A
		// data
	};
	// Variables
	// Layout
	private SharedPreferences prefs;
	private SharedPreferences def_prefs;
	private View back;
	private int org_bg;
	private ToggleButton power;
	private ToggleButton mono;
	private TextView freq;
	private FrameLayout freq_back;
	private GradientDrawable freq_back_dr;
	private ImageButton tune_down;
	private ImageButton tune_up;
	private SeekBar volume;
	private ToggleButton speaker;
	private ImageButton scan_down;
	private ImageButton scan_up;
	private ImageButton rec;
	private ImageButton stop;
	private ProgressBar level;
	private TextView status;
	private TextView elapsed;
	private LinearLayout port;
	private LinearLayout pre_port;
	private LinearLayout pre_port_g1;
	private LinearLayout pre_port_g2;
	private LinearLayout pre_land;
	private LinearLayout pre_land_g;
	// FM
	private int fm_dd = -1;
	/**
	 * Current frequency in units of 10 kHz, so 7610 is 76.1 MHz. While the radio is on it is kept
	 * on the grid freq_l + k*step, between freq_l and freq_u of the active region.
	 */
	private int freq_val;
	private int region;
	private int freq_l;
	private int freq_u;
	/**
	 * Scratch buffer shared by every fmCmd call for both input and output, so a reply must be read
	 * before the next command overwrites it.
	 */
	private byte[] fm_arg = new byte[20];
	// Binder and Receiver
	private settings_OnSharedPreferenceChangeListener settings_listener;
	private headset_BroadcastReceiver headset_receiver;
	// Frequency Dialog
	private int step;
	private EditText freq_inp;
	private AlertDialog freq_dialog;
	// Scan
	private int scan_dir = 0;
	private Thread scan_thread = null;
	// Preset
	private Button[] pre = new Button[6];
	private int[] pre_freq = new int[6];
	/**
	 * Index of the preset whose long-press menu or dialog is open; the dialog listeners use it
	 * after the press handler has returned.
	 */
	private int i_pre;
	private EditText pre_text;
	// Record
	private File rec_file;
	private AudioRecord fm_ar = null;
	/**
	 * Recording state shared with the worker thread: 0 means idle or stop requested, 1 means
	 * recording, 2 means paused.
	 */
	private int rec_on = 0;
	private Thread record_thread = null;
	private ByteBuffer wav_hdr_bb;
	private int sampling;
	private int samples;
	private int elapsed_frac;
	private String elapsed_text;
	/**
	 * True when the activity comes back from another app, so onStart rechecks the tuner state and
	 * the speaker setting once.
	 */
	private boolean comes_fore;
	// Level
	private int level_cnt;
	private int level_max;
	private level_Runnable level_run;
	private int level_dsp;
	/**
	 * Number of samples between level meter updates, sampling/25, which is 40 ms of audio.
	 */
	private int level_int;
	/**
	 * Gain level from 0 to 3 applied to each sample in get_data, taken from the boost preference.
	 */
	private int boost;
	// Audio
	private AudioManager aud_man;
	/**
	 * Audio mode found at power-on, restored at power-off.
	 */
	private int save_mode;
	/**
	 * Stays null and is passed as the receiver of the reflective setForceUse call.
	 */
	private Object aud_sys = null;
	private Method setForceUse = null;
	// AMR
	private Object amr_str;
	private Method close;
	private Method read;
	// Error
	private int record_err;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

		// Get resources
		prefs = getSharedPreferences("prefs", MODE_PRIVATE);
		def_prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Check default record format settings
		boolean type_def = !def_prefs.getBoolean("wave", false) && 
						   !def_prefs.getBoolean("amr_nb", false) &&
						   !def_prefs.getBoolean("amr_wb", false);
		boolean sampling_def = !def_prefs.getBoolean("s44100", false) &&
							   !def_prefs.getBoolean("s22050", false) &&
							   !def_prefs.getBoolean("s8000", false);
		// When no record format or no sampling rate is chosen, WAV or 44100 Hz is written as the
		// default, each only for the group that is empty.
		if (type_def || sampling_def) {
			SharedPreferences.Editor edit = def_prefs.edit();
			if (type_def) edit.putBoolean("wave", true);
			if (sampling_def) edit.putBoolean("s44100", true);
			edit.commit();
		}

		// Background view
		back = findViewById(R.id.back);

		// Power
		power = (ToggleButton) findViewById(R.id.power);
		power.setOnCheckedChangeListener(new power_OnCheckedChangeListener());

		// Mono/Stereo
		mono = (ToggleButton) findViewById(R.id.mono);

		// Frequency
		freq = (TextView) findViewById(R.id.freq);
		freq_val = prefs.getInt("freq", 7610);	// Default 76.1MHz
		freq_back = (FrameLayout) findViewById(R.id.freq_back);
		freq_back.setOnLongClickListener(new freq_OnLongClickListener());
		// Tuning, scan, preset and record controls start unclickable; the power listener enables
		// them once the chip has powered up.
		freq_back.setLongClickable(false);
		tune_down = (ImageButton) findViewById(R.id.tune_down);
		tune_down.setOnClickListener(new tune_down_OnClickListener());
		tune_down.setOnLongClickListener(new tune_down_OnLongClickListener());
		tune_down.setClickable(false);
		tune_down.setLongClickable(false);
		tune_up = (ImageButton) findViewById(R.id.tune_up);
		tune_up.setOnClickListener(new tune_up_OnClickListener());
		tune_up.setOnLongClickListener(new tune_up_OnLongClickListener());
		tune_up.setClickable(false);
		tune_up.setLongClickable(false);

		// Volume
		volume = (SeekBar) findViewById(R.id.volume);
		// The thumb offset becomes horizontal padding so the thumb stays inside the bar at both
		// ends. The range 0 to 15 matches the volume values sent to the chip, and a stored value
		// outside it falls back to 15.
		int pad = volume.getThumbOffset();
		volume.setPadding(pad, 0, pad, 0);
		volume.setMax(15);
		int val = prefs.getInt("volume", 15);
		if (val < 0 || val > 15) val = 15;
		volume.setProgress(val);
		volume.setOnSeekBarChangeListener(new volume_OnSeekBarChangeListener());
		speaker = (ToggleButton) findViewById(R.id.speaker);
		speaker.setChecked(prefs.getBoolean("speaker", false));
		speaker.setOnCheckedChangeListener(new speaker_OnCheckedChangeListener());

		// Scan
		scan_down = (ImageButton) findViewById(R.id.scan_down);
		scan_down.setOnTouchListener(new scan_down_OnTouchListener());
		scan_down.setOnClickListener(new scan_down_OnClickListener());
		scan_down.setClickable(false);
		scan_up = (ImageButton) findViewById(R.id.scan_up);
		scan_up.setOnTouchListener(new scan_up_OnTouchListener());
		scan_up.setOnClickListener(new scan_up_OnClickListener());
		scan_up.setClickable(false);

		// Preset
		pre[0] = (Button) findViewById(R.id.pre0);
		pre[1] = (Button) findViewById(R.id.pre1);
		pre[2] = (Button) findViewById(R.id.pre2);
		pre[3] = (Button) findViewById(R.id.pre3);
		pre[4] = (Button) findViewById(R.id.pre4);
		pre[5] = (Button) findViewById(R.id.pre5);
		pre_OnClickListener pre_listener = new pre_OnClickListener();
		// Preset labels are enlarged by 20 percent. Each button's tag holds its index, which the
		// shared click listener reads.
		float textsize = pre[0].getTextSize()*1.2f;
		for (int i=0; i<6; i++) {
			pre[i].setOnClickListener(pre_listener);
			pre[i].setClickable(false);
			pre[i].setTag(i);
			pre[i].setOnLongClickListener(new pre_OnLongClickListener());
			pre[i].setLongClickable(true);
			pre[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
			String i_str = Integer.toString(i);
			// A stored frequency of 0 marks an empty preset, so its saved label is not shown.
			pre_freq[i] = prefs.getInt("pre_freq" + i_str, 0);
			pre[i].setText(pre_freq[i] == 0? "" : prefs.getString("pre_text" + i_str, ""));
		}

		// Recording and level
		rec = (ImageButton) findViewById(R.id.rec);
		rec.setOnClickListener(new rec_OnClickListener());
		rec.setClickable(false);
		stop = (ImageButton) findViewById(R.id.stop);
		stop.setOnClickListener(new stop_OnClickListener());
		stop.setClickable(false);
		level = (ProgressBar) findViewById(R.id.level);
		level.setProgress(0);
		// Rounds the corners of both the track and the fill of the level bar. The fill's inner
		// drawable can only be reached through the private mDrawable field of the clip drawable's
		// constant state. If reflection fails, dr2 stays null and the bar is left unchanged.
		Drawable dr = level.getProgressDrawable();
		if (dr instanceof LayerDrawable) {
			LayerDrawable ld = (LayerDrawable) dr;
			dr = ld.findDrawableByLayerId(android.R.id.progress);
			if (dr != null && dr instanceof ClipDrawable) {
				ClipDrawable cd = (ClipDrawable) dr;
				Drawable.ConstantState cs = cd.getConstantState();
				Class<? extends Drawable.ConstantState> cls = cs.getClass();
				Drawable dr2 = null;
				try {
					Field fld = cls.getDeclaredField("mDrawable");
					fld.setAccessible(true);
					dr2 = (Drawable) fld.get(cs);
				} catch (Exception e) {}
				if (dr2 != null) {
					dr = ld.findDrawableByLayerId(android.R.id.background);
					if (dr != null) {
						float density = getResources().getDisplayMetrics().density;
						float cornerRadius = 2*density;
						GradientDrawable gd0 = (GradientDrawable) dr.mutate();
						gd0.setCornerRadius(cornerRadius);
						GradientDrawable gd1 = (GradientDrawable) dr2.mutate();
						gd1.setCornerRadius(cornerRadius);
					}
				}
			}
		}

	    // Status and elapsed
		status = (TextView) findViewById(R.id.status);
		elapsed = (TextView) findViewById(R.id.elapsed);

		// Background
		port = (LinearLayout) findViewById(R.id.port);
		pre_port = (LinearLayout) findViewById(R.id.pre_port);
		pre_port_g1 = (LinearLayout) findViewById(R.id.pre_port_g1);
		pre_port_g2 = (LinearLayout) findViewById(R.id.pre_port_g2);
		pre_land = (LinearLayout) findViewById(R.id.pre_land);
		pre_land_g = (LinearLayout) findViewById(R.id.pre_land_g);
		// org_bg is the theme background colour, or 0 when it cannot be resolved.
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true))
			org_bg = getResources().getColor(tv.resourceId);
		else
			org_bg = 0;
		int fg = freq.getTextColors().getDefaultColor();
	    freq_back_dr = (GradientDrawable) freq_back.getBackground();
		// A pure black background gets fixed dark colours. With an opaque foreground and
		// background, the frequency panel is tinted 2/16 foreground and 14/16 background per
		// channel; for example, black text on white gives (0 + 14*255)>>4 = 223. With any
		// translucency, the panel background is removed.
		if (org_bg == 0xff000000) {
			freq_back_dr.setColor(FREQ_BACK_OFF);
			status.setBackgroundColor(STATUS);
		} else if ((org_bg&0xff000000) == 0xff000000 && (fg&0xff000000) == 0xff000000) {
			int color = Color.rgb((2*Color.red(fg) + 14*Color.red(org_bg))>>4,
								  (2*Color.green(fg) + 14*Color.green(org_bg))>>4,
								  (2*Color.blue(fg) + 14*Color.blue(org_bg))>>4);
			freq_back_dr.setColor(color);
			status.setBackgroundColor(color);
		} else {
			freq.setBackgroundDrawable(null);
		}
		// The divider fades from the foreground colour at 0x60 alpha at both ends to the opaque
		// colour in the middle; a translucent foreground is used unchanged across the whole
		// divider.
		int[] div_color = new int[3];
		if ((fg&0xff000000) == 0xff000000) {
			div_color[1] = fg;
			div_color[0] = div_color[2] = fg&0xffffff | 0x60000000;
		} else {
			div_color[0] = div_color[1] = div_color[2] = fg;
		}
		ImageView div = (ImageView) findViewById(R.id.div);
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, div_color);
		div.setImageDrawable(gd);

		// Errors
		if (System.getProperty("os.arch").toLowerCase().indexOf("arm") < 0) {
			// Startup probe: the native library needs an ARM CPU, and the device must open and
			// answer a state query. After a successful probe the descriptor is closed again, so
			// the chip is held only while the power toggle is on. Any failure shows a dialog that
			// finishes the activity.
			show_fatal(R.string.arch_err);
		} else if ((fm_dd = fmOpen()) < 0) {
			show_fatal(R.string.dev_err);
		} else if (fmCmd(fm_dd, Si4709_IOC_RSTATE_GET, fm_arg) < 0) {
			fmClose(fm_dd);
			show_fatal(R.string.dev_err);
		} else {
			fmClose(fm_dd);
			fm_dd = -1;
			// Audio
			try {
				// The hidden AudioSystem.setForceUse is looked up once here and used by
				// speaker_on; if it is missing, startup fails with an exception.
				Class<?> cls = Class.forName("android.media.AudioSystem");
				setForceUse = cls.getMethod("setForceUse", int.class, int.class);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			aud_man = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Final values
			wav_hdr_bb = ByteBuffer.wrap(wav_hdr);
			// ByteBuffer.wrap shares wav_hdr, so the little-endian putInt calls in Record write
			// straight into the header array.
			wav_hdr_bb.order(ByteOrder.LITTLE_ENDIAN);
			comes_fore = true;
	        // Warns when recording to external storage is chosen but the card is mounted
	        // read-only.
	        if (def_prefs.getBoolean("storage", false) &&
	        	Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
	        	Toast toast = Toast.makeText(this, R.string.ext_ro, Toast.LENGTH_LONG);
	        	toast.setGravity(Gravity.CENTER, 0, 0);
	        	toast.show();
	        }
		}
	}
	@Override
	protected void onDestroy() {
		// Unchecking power runs the power-off path of the listener, which stops recording and
		// scanning and closes the chip before the settings are saved.
		if (fm_dd >= 0) power.setChecked(false);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("freq", freq_val);
		edit.putInt("volume", volume.getProgress());
		edit.putBoolean("speaker", speaker.isChecked());
		for (int i=0; i<6; i++) {
			String i_str = Integer.toString(i);
			edit.putInt("pre_freq" + i_str, pre_freq[i]);
			edit.putString("pre_text" + i_str, pre[i].getText().toString());
		}
		edit.commit();
		super.onDestroy();
	}
	@Override
	protected void onStart() {
		if (comes_fore) {
			// While the descriptor is open, a state byte of 0 from the chip unchecks the toggle,
			// which runs the power-off path. The sp_off setting turns the speaker toggle off when
			// the radio is off.
			if (fm_dd >= 0 && fmCmd(fm_dd, Si4709_IOC_RSTATE_GET, fm_arg) >= 0 && fm_arg[0] == 0)
				power.setChecked(false);
			if (def_prefs.getBoolean("sp_off", false) && fm_dd < 0) speaker.setChecked(false);
			comes_fore = false;
		}
		super.onStart();
	}
	@Override
	protected void onStop() {
    	// Looks at the top activity of the front task; when it belongs to another package, the
    	// user has left the app, and the next onStart runs its checks.
    	ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
    	if (!cn.getPackageName().equals("org.cynono.aircheck")) comes_fore = true;
		super.onStop();
	}
	@Override
	public void onBackPressed() {
		// While the radio is open, Back only sends the task to the background, so the activity and
		// the tuner keep running.
		if (fm_dd >= 0) {
			moveTaskToBack(false);
		} else {
			super.onBackPressed();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.option_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?> cls;
		switch (item.getItemId()) {
		case R.id.files: cls = Files.class; break;
		case R.id.settings: cls = Settings.class; break;
		default: return false;
		}
		// A running scan is stopped before another screen opens.
		if (fm_dd >= 0) stop_scan();
		Intent intent = new Intent(this, cls);
		startActivity(intent);
		return true;
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Volume keys move the volume bar by one step, and the bar's listener sends the value to
		// the chip. Both the down and up events are consumed, so the system volume is not changed.
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP: volume.incrementProgressBy(1); return true;
			case KeyEvent.KEYCODE_VOLUME_DOWN: volume.incrementProgressBy(-1); return true;
			}
			break;
		case KeyEvent.ACTION_UP:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN: return true;
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	// Power
	private class power_OnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Power-on order: open the device, refuse it if the state byte is nonzero, power up,
			// then check two device ID bytes against fixed values and read the chip ID. A failure
			// after power-up powers the chip down again before the fatal dialog.
			if (isChecked) {
				fm_dd = fmOpen();
				if (fm_dd < 0) {
					show_fatal(R.string.dev_err);
					return;
				} else if (fmCmd(fm_dd, Si4709_IOC_RSTATE_GET, fm_arg) >= 0 && fm_arg[0] != 0) {
					buttonView.setChecked(false);
					show_error(Aircheck.this, R.string.dev_busy);
					fmClose(fm_dd);
					fm_dd = -1;
					return;
				} else if (fmCmd(fm_dd, Si4709_IOC_POWERUP, null) < 0) {
					fmClose(fm_dd);
					show_fatal(R.string.dev_err);
					return;
				} else {
					boolean err = true;
					if (fmCmd(fm_dd, Si4709_IOC_DEVICE_ID_GET, fm_arg) >= 0 &&
						fm_arg[3] == 2 &&  fm_arg[2] == 66 &&
						fmCmd(fm_dd, Si4709_IOC_CHIP_ID_GET, fm_arg) >= 0)
						err = false;
					if (err) {
						fmCmd(fm_dd, Si4709_IOC_POWERDOWN, null);
						fmClose(fm_dd);
						show_fatal(R.string.dev_err);
						return;
					}
				}
				// Band value 2 is packed into fm_arg before BAND_SET. set_region then sends the
				// region flag, snaps freq_val to the region grid and tunes to it.
				int_arg(2);
				fmCmd(fm_dd, Si4709_IOC_BAND_SET, fm_arg);
				// Set initial region
				set_region(def_prefs.getInt("region", 0));
				// Set initial volume
		    	fm_arg[0] = (byte) volume.getProgress();
		    	// Volume, speaker routing, stereo, unmute and RDS-off follow; their results are
		    	// not checked.
		    	fmCmd(fm_dd, Si4709_IOC_VOLUME_SET, fm_arg);
		    	// Speaker
		    	speaker_on(speaker.isChecked());
				fmCmd(fm_dd, Si4709_IOC_STEREO_SET, null);	// Always Stereo ON
				fmCmd(fm_dd, Si4709_IOC_MUTE_OFF, null);
				fmCmd(fm_dd, Si4709_IOC_RDS_DISABLE, null);
				// Boost
				boost = def_prefs.getInt("boost", 0);
				// Listeners
				settings_listener = new settings_OnSharedPreferenceChangeListener();
				def_prefs.registerOnSharedPreferenceChangeListener(settings_listener);
				// Background
				if (org_bg == 0xff000000) {
					back.setBackgroundColor(BACK_ON);
					freq_back_dr.setColor(FREQ_BACK_ON);
				}
				// Audio mode
				save_mode = aud_man.getMode();
				aud_man.setMode(AudioManager.MODE_IN_COMMUNICATION);
				aud_man.setMode(AudioManager.MODE_IN_CALL);
				aud_man.setMode(AudioManager.MODE_IN_COMMUNICATION);
				// With the antena setting on, a one-shot receiver for headset plug events is
				// registered; see headset_BroadcastReceiver.
				if (def_prefs.getBoolean("antena", false)) {
					headset_receiver = new headset_BroadcastReceiver();
			    	registerReceiver(headset_receiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
				}
				// Others
				scan_dir = 0;
			} else {
				// Power-off order: an active recording is stopped first, and its stop handler
				// joins the record thread. The scan thread is joined next. Only then is the chip
				// powered down and closed, so no worker still uses fm_dd.
				if (record_thread != null) stop.performClick();
				stop_scan();
				// Turn off FM
				aud_man.setMode(save_mode);
		    	fmCmd(fm_dd, Si4709_IOC_POWERDOWN, null);
				fmClose(fm_dd);
				fm_dd = -1;
				speaker_on(false);
				def_prefs.unregisterOnSharedPreferenceChangeListener(settings_listener);
				settings_listener = null;
				freq.setText("");
				if (org_bg == 0xff000000) {
					back.setBackgroundDrawable(null);
					freq_back_dr.setColor(FREQ_BACK_OFF);
				}
			}
			// Reached after both completed paths, so the controls follow the toggle state; speaker
			// and stop are handled by the recording handlers instead.
			freq_back.setLongClickable(isChecked);
			tune_down.setClickable(isChecked);
			tune_down.setLongClickable(isChecked);
			tune_up.setClickable(isChecked);
			tune_up.setLongClickable(isChecked);
			scan_down.setClickable(isChecked);
			scan_up.setClickable(isChecked);
			for (int i=0; i<6; i++) pre[i].setClickable(isChecked);
			rec.setClickable(isChecked);
		}
	}

	// Frequency
	private class freq_OnLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			// Opens a frequency entry dialog with the soft keyboard forced visible. freq_dialog is
			// kept so that an input error can show it again.
			stop_scan();
			AlertDialog.Builder builder = new AlertDialog.Builder(Aircheck.this);
			builder.setTitle(R.string.freq_ttl);
			LinearLayout layout = (LinearLayout)
					View.inflate(Aircheck.this, R.layout.freq_inp, null);
			freq_inp = (EditText) layout.findViewById(R.id.freq_inp);
			builder.setView(layout);
			builder.setPositiveButton(R.string.ok, new freq_ok_OnClickListener());
			builder.setNegativeButton(R.string.can, null);
			freq_dialog = builder.create();
			freq_dialog.getWindow()
					.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			freq_dialog.setOnKeyListener(new dialog_OnKeyListener());
			freq_dialog.show();
			return true;
		}
	}
	private class freq_err_OnDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Shows the entry dialog again after an input error message closes, keeping the typed
			// text for correction.
			freq_dialog.show();
		}
	}
	private class freq_ok_OnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// check_freq returns 0 after showing its own error, so only a valid value is tuned.
			int val = check_freq(false);
			if (val > 0) {
				freq_val = val;
			    set_freq(false);
			}
		}
	}
	/**
	 * Parses freq_inp in MHz and returns the value in 10 kHz units, rounded down onto a grid, or 0
	 * after showing an error dialog that reopens freq_dialog. When pre is true, the preset grid is
	 * used (100 kHz steps from 7610 to 10790, whatever the region); otherwise the current region's
	 * grid is used.
	 */
	private int check_freq(boolean pre) {
		int val = 0;
		String text = freq_inp.getText().toString().trim();
		if (text.length() == 0) {
			val = -1;
		} else {
			try {
				float fval = Float.parseFloat(text);
				if (fval < 0) fval = 0;
	    	    if (fval > 1000) {
	    	    	val = 0;
	    	    } else {
	        		// Rounds to 100 kHz, then scales to 10 kHz units. "89.95" gives 899.5 + 0.5 =
	        		// 900, then 9000; "80.04" gives 800, then 8000. Negative input becomes 0 and
	        		// is rejected below.
	        		val = (int) (fval*10 + 0.5);
	        		val *= 10;
	    	    }
			} catch (NumberFormatException e) {
				val = 0;
	    	}
			if (pre) {
    		    if (val < 7610) {
    		    	val = 0;
    		    } else {
	    		    val = (val - 7610) / 10;
	    		    val *= 10;
	    		    val += 7610;
	        	    if (val > 10790) val = 0;
    		    }
			} else {
    		    // Snaps down onto the region grid: in region 2 (8790, step 20), 8800 becomes 8790
    		    // and 9000 becomes 8990. A result above freq_u is rejected.
    		    if (val < freq_l) {
    		    	val = 0;
    		    } else {
	    		    val = (val - freq_l) / step;
	    		    val *= step;
	    		    val += freq_l;
	        	    if (val > freq_u) val = 0;
    		    }
			}
		}
		// -1 marks empty input and selects the empty-field message; all other failures share one
		// message.
		if (val <= 0) {
		    show_error(this,
		    		   val == -1? R.string.freq_empty : R.string.freq_err,
		    		   new freq_err_OnDismissListener());
			val = 0;
		}
		return val;
	}

	// Tune
	private class tune_down_OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			stop_scan();
			freq_down();
			set_freq(false);
		}
	}
	private class tune_down_OnLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			tune_long_click(false);
			return true;
		}
	}
	private class tune_up_OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			stop_scan();
			freq_up();
			set_freq(false);
		}
	}
	private class tune_up_OnLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			tune_long_click(true);
			return true;
		}
	}
	/**
	 * Repeats tuning while the tune button stays pressed, one step every 20 ms, wrapping at the
	 * band ends. freq_val is changed under the freq lock, which the posted text update also takes.
	 * set_freq(true) posts the text because this code runs off the UI thread.
	 */
	private class Tune implements Runnable {
		private boolean up;
		public Tune(boolean up) {
			this.up = up;
		}
		public void run() {
			while ((up? tune_up : tune_down).isPressed()) {
				synchronized (freq) {
					if (up) freq_up();
					else freq_down();
				}
				set_freq(true);
				try { Thread.sleep(20); } catch (Exception e) {}
			}
		}
	}
	/**
	 * A long press stops any scan and starts a repeat thread, which ends on its own once the
	 * button is released.
	 */
	private void tune_long_click(boolean up) {
		stop_scan();
		new Thread(new Tune(up)).start();
	}

	// Volume
	private class volume_OnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	    	// The value is sent only while the chip is open. Otherwise it stays on the bar, is
	    	// saved in onDestroy and is applied at power-on.
	    	if (fm_dd >= 0) {
    	    	fm_arg[0] = (byte) progress;
    	    	fmCmd(fm_dd, Si4709_IOC_VOLUME_SET, fm_arg);
	    	}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}
	private class speaker_OnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Routing is changed here only while the radio is on; power-on and power-off apply or
			// clear it themselves.
			if (fm_dd >= 0) speaker_on(isChecked);
		}
	}

	// Scan
	private class scan_down_OnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On touch-down, records whether this press landed on the button of the running scan.
			// If the scan ends before the click arrives, scan_click sees stop_dir set with no scan
			// running and ignores the click, so a press meant to stop a scan does not start a new
			// one.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				stop_dir = scan_dir < 0? -1 : 0;
			return false;
		}
	}
	private class scan_up_OnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				stop_dir = scan_dir > 0? 1 : 0;
			return false;
		}
	}
	/**
	 * Nonzero when the current press began on the button of a scan running in that direction.
	 */
	private int stop_dir;
	private class scan_down_OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			scan_click(-1);
		}
	}
	private class scan_up_OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			scan_click(1);
		}
	}
	/**
	 * Steps one channel at a time in scan_dir and waits 20 ms after each step. It stops where the
	 * first AFC byte is 0 and the signal reading is at least SEEKTH. After a full circle back to
	 * start_freq it shows a not-found toast. A stop request returns at once without touching the
	 * UI, because stop_scan resets the UI itself.
	 */
	private class Scan implements Runnable {
		public void run() {
			int start_freq = freq_val;
			for (;;) {
				if (scan_stop) return;
				synchronized (freq) {
					if (scan_dir < 0) {
						freq_down();
					} else {
						freq_up();
					}
				}
				set_freq(true);
				try { Thread.sleep(20); } catch (Exception e) {}
				fmCmd(fm_dd, Si4709_IOC_AFCRL_GET, fm_arg);
				if (fm_arg[0] == 0) {
					fmCmd(fm_dd, Si4709_IOC_CUR_RSSI_GET, fm_arg);
					if ((fm_arg[0]&0xff) >= SEEKTH) break;
				}
				if (freq_val == start_freq) {
					scan_down.post(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(Aircheck.this, R.string.scan_nf, Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show(); }
							});
					break;
				}
			}
			// After a scan ends on its own, the icon and scan_dir are reset on the UI thread,
			// unless stop_scan has already done so. The button is then unclickable for 50 ms and
			// is re-enabled only if the radio is still open.
			if (scan_dir < 0) {
				scan_down.post(new Runnable() {
					@Override
					public void run() {
						if (scan_dir < 0) {
							scan_thread = null;
							scan_down.setImageResource(R.drawable.down);
							scan_dir = 0;
							scan_down.setClickable(false);
							scan_down.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (fm_dd >= 0) scan_down.setClickable(true);
								}
							}, 50);
						}
					}
				});
			} else {
				scan_up.post(new Runnable() {
					@Override
					public void run() {
						if (scan_dir > 0) {
							scan_thread = null;
							scan_up.setImageResource(R.drawable.up);
							scan_dir = 0;
							scan_up.setClickable(false);
							scan_up.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (fm_dd >= 0) scan_up.setClickable(true);
								}
							}, 50);
						}
					}
				});
			}
		}
	}
	/**
	 * Set by stop_scan so that the scan thread returns at its next step.
	 */
	private boolean scan_stop;
	/**
	 * A press on the running direction only stops the scan; a press on the other direction stops
	 * it and then scans the other way. With no scan running, a press flagged in stop_dir is
	 * ignored.
	 */
	private void scan_click(int dir) {
		if (scan_dir == 0) {
			if (stop_dir != 0) return;
		} else {
			int save_dir = scan_dir;
			stop_scan();
			if (dir == save_dir) return;
		}
		(dir < 0? scan_down : scan_up).setImageResource(R.drawable.stop);
		scan_dir = dir;
		scan_stop = false;
		scan_thread = new Thread(new Scan());
		scan_thread.start();
	}
	/**
	 * Sets the stop flag and blocks the UI thread until the scan thread finishes its current step,
	 * then resets the icon.
	 */
	private void stop_scan() {
		if (scan_dir != 0) {
			scan_stop = true;
			try { scan_thread.join(); } catch (InterruptedException e) {}
			scan_thread = null;
			if (scan_dir < 0)
				scan_down.setImageResource(R.drawable.down);
			else
				scan_up.setImageResource(R.drawable.up);
			scan_dir = 0;
		}
	}

	// Preset
	private class pre_OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (fm_dd >= 0) {
				stop_scan();
				// Preset frequencies are stored on the 100 kHz preset grid, so they are snapped
				// down onto the current region's grid and clamped: in region 2, preset 8800 tunes
				// 8790, and in region 1, preset 7610 tunes 8760.
				int i = (Integer) v.getTag();
				if (pre_freq[i] > 0) {
					freq_val = pre_freq[i];
				    if (freq_val < freq_l) {
				    	freq_val = freq_l;
				    } else {
					    freq_val = (freq_val - freq_l) / step;
					    freq_val *= step;
					    freq_val += freq_l;
			    	    if (freq_val > freq_u) freq_val = freq_u;
				    }
					set_freq(false);
				}
			}
		}
	}
	private class pre_OnLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			i_pre = (Integer) v.getTag();
			pre_menu_OnClickListener pre_menu_listener = new pre_menu_OnClickListener();
			// An empty preset goes straight to the register dialog, as if item 0 had been chosen.
			// Otherwise a menu offers item 0 to edit the preset and item 1 to clear it.
			if (pre_freq[i_pre] == 0) {
				pre_menu_listener.onClick(null, 0);
			} else {
				AlertDialog.Builder menu_builder = new AlertDialog.Builder(Aircheck.this);
				menu_builder.setTitle(R.string.pre_ttl);
				menu_builder.setItems(R.array.pre_items_2, pre_menu_listener);
				AlertDialog menu_dialog = menu_builder.create();
				menu_dialog.setOnKeyListener(new dialog_OnKeyListener());
				menu_dialog.show();
			}
			return true;
		}
	}
	private class pre_menu_OnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (fm_dd >= 0) stop_scan();
			AlertDialog.Builder builder = new AlertDialog.Builder(Aircheck.this);
			builder.setNegativeButton(R.string.can, null);
			Button pre_cur;
			AlertDialog pre_clr_dialog;
			switch (which) {
			case 0:
				LinearLayout set_layout = (LinearLayout)
						View.inflate(Aircheck.this, R.layout.pre_set, null);
				freq_inp = (EditText) set_layout.findViewById(R.id.freq_inp);
				pre_text = (EditText) set_layout.findViewById(R.id.pre_text);
				pre_cur = (Button) set_layout.findViewById(R.id.pre_cur);
				pre_cur.setOnClickListener(new pre_cur_OnClickListener());
				if (fm_dd < 0) pre_cur.setEnabled(false);
				if (pre_freq[i_pre] == 0) {
					builder.setTitle(R.string.pre_reg_ttl);
				} else {
					builder.setTitle(R.string.pre_mod_ttl);
					freq_inp.setText(format_freq(pre_freq[i_pre]));
					pre_text.setText(pre[i_pre].getText());
				}
				builder.setView(set_layout);
				builder.setPositiveButton(R.string.ok, new pre_set_ok_OnClickListener());
				// Stored in freq_dialog so that check_freq's error dialog can reopen this one.
				freq_dialog = builder.create();
				freq_dialog.getWindow()
							.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				freq_dialog.setOnKeyListener(new dialog_OnKeyListener());
				freq_dialog.show();
				break;
			case 1:
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.pre_clr_ttl);
				LinearLayout clr_layout = (LinearLayout)
						View.inflate(Aircheck.this, R.layout.pre_clr, null);
				builder.setView(clr_layout);
				((TextView) clr_layout.findViewById(R.id.pre_clr_freq))
						.setText(getString(R.string.freq) + ": "
								+ format_freq(pre_freq[i_pre]) + " " + getString(R.string.mhz));
				((TextView) clr_layout.findViewById(R.id.pre_clr_text))
						.setText(getString(R.string.pre_text) + ": "
								+ pre[i_pre].getText());
				builder.setPositiveButton(R.string.ok, new pre_clr_ok_OnClickListener());
				pre_clr_dialog = builder.create();
				pre_clr_dialog.setOnKeyListener(new dialog_OnKeyListener());
				pre_clr_dialog.show();
			}
		}
	}
	private class pre_set_ok_OnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Checked on the preset grid; on error nothing is stored and the dialog reappears.
			int val = check_freq(true);
			if (val > 0) {
    			pre_freq[i_pre] = val;
    			pre[i_pre].setText(pre_text.getText());
			}
		}
	}
	private class pre_clr_ok_OnClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			pre_freq[i_pre] = 0;
			pre[i_pre].setText("");
		}
	}
	private class pre_cur_OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			freq_inp.setText(format_freq(freq_val));
		}
	}

	// Recording
	private class rec_OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (record_thread == null) {
		        // Prepare to record
		        if (def_prefs.getBoolean("storage", false)) {	// external storage ?
		        	// External storage must be mounted and writable, and a configured subfolder
		        	// must already exist. A hidden temporary name (.0000000, .0000001 and so on)
		        	// is claimed by the first createNewFile that succeeds; Record renames the file
		        	// when the take is done.
		        	String ext_state = Environment.getExternalStorageState();
		        	if (!ext_state.equals(Environment.MEDIA_MOUNTED) &&
		        		!ext_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
		        		show_error(Aircheck.this, R.string.unmounted);
	        			return;
		        	}
			        File dir = Environment.getExternalStorageDirectory();
		        	String ext_dir = def_prefs.getString("ext_dir", "");
		        	if (ext_dir.length() > 0) {
		        		dir = new File(dir, ext_dir);
		        		if (!dir.exists()) {
		        			show_error(Aircheck.this, R.string.rec_dir_nf);
		        			return;
		        		}
		        	}
		        	if (!dir.canWrite() ||
		        		ext_state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
		        			show_error(Aircheck.this, R.string.rec_ro);
		        			return;
		        	}
		        	for (int i=0;; i++) {
		        		try {
		        			rec_file = new File(dir, "." + String.format("%07d", i));
		        			if (rec_file.createNewFile()) break;
		        		} catch (Exception e) {
		        			show_error(Aircheck.this, R.string.create_err);
		        			return;
		        		}
		        	}
		        } else {	// internal storage
		            // Internal storage uses one fixed temporary name; openFileOutput creates the
		            // file or truncates a leftover one.
		            try {
		            	rec_file = new File(getFilesDir(), ".0000000");
		            	FileOutputStream out = openFileOutput(".0000000", MODE_WORLD_READABLE);
		            	out.close();
		            } catch (Exception e) {
	        			show_error(Aircheck.this, R.string.create_err);
	        			return;
		            }
		        }
	            // Sampling and format
	        	type = 0;
	        	// type 1 means AMR and forces 8000 Hz. Otherwise the file is WAV at 44100 Hz,
	        	// unless 22050 or 8000 is chosen.
	        	if (def_prefs.getBoolean("amr_nb", false)) type = 1;
	        	if (type == 1) {
	        		sampling = 8000;
	        	} else {
		        	sampling = 44100;
		        	if (def_prefs.getBoolean("s22050", false)) sampling = 22050;
		        	else if (def_prefs.getBoolean("s8000", false)) sampling = 8000;
	        	}
                // Recording thread
				speaker.setClickable(false);
				stop.setClickable(true);
				rec.setImageResource(R.drawable.pause);
				status.setText(R.string.recording);
				status.setVisibility(View.VISIBLE);
				elapsed.setText("00:00");
				elapsed.setVisibility(View.VISIBLE);
				record_thread = new Thread(record = new Record());
				rec_on = 1;
				record_err = 0;
				record_thread.start();
			} else {
				// Later presses toggle pause: pausing starts a Blink thread on the status text,
				// and resuming stops it.
				if (rec_on == 1) {
					rec.setImageResource(R.drawable.rec);
					status.setText(R.string.pause);
					rec_on = 2;
					(blink = new Blink()).stop = false;
					new Thread(blink).start();
				} else {
					blink.stop = true;
					blink = null;
					rec.setImageResource(R.drawable.pause);
					status.setText(R.string.recording);
					status.setVisibility(View.VISIBLE);
					rec_on = 1;
				}
			}
		}
	}
	private class stop_OnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Also reached from stop_rec after a worker failure. Setting rec_on to 0 ends the
			// record loops, and join waits for the header update and file rename to finish before
			// the UI is reset.
			if (rec_on == 2) {
				blink.stop = true;
				blink = null;
			}
			rec_on = 0;
			try { record_thread.join(); } catch (InterruptedException e) {}
			// stop_rec made rec unclickable before clicking stop; after the error dialog is shown,
			// rec becomes clickable again.
			if (record_err != 0) {
				show_error(Aircheck.this, record_err);
				rec.setClickable(true);
			}
			record_thread = null;
			record = null;
			speaker.setClickable(true);
			stop.setClickable(false);
			rec.setImageResource(R.drawable.rec);
			level.post(new Runnable() {
				@Override
				public void run() {
					level.setProgress(0); }
			});
			status.setVisibility(View.INVISIBLE);
			elapsed.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * PCM source handed to AmrInputStream: each read fills the buffer with little-endian 16-bit
	 * samples from the AudioRecord. It returns -1 once rec_on is 0, which ends the AMR loop, and 0
	 * while paused, so samples read during a pause are dropped and not counted.
	 */
	private final class AMR_InputStream extends InputStream {
		private static final int SAMPLES_PER_FRAME = 160;	// 8000Hz, 20ms
		private short[] data = new short[SAMPLES_PER_FRAME*1];

		@Override
		public int read(byte[] b) {
			return read(b, 0, b.length);
		}

		@Override
		public int read() throws IOException {
			throw new IOException();
		}

		@Override
		public int read(byte[] buffer, int offset, int length) {
			if (rec_on == 0) return -1;
			int samples = length>>1;
			// length is in bytes, two per sample; the sample array grows when the caller asks for
			// more samples than it holds.
			if (samples > data.length) data = new short[samples];
			int n = get_data(data, samples);
			if (rec_on == 2) return 0;
			set_elapsed(n);

			int i_buff = offset;
			for (int i=0; i<n; i++) {
				buffer[i_buff++] = (byte) (data[i]&0xff);
				buffer[i_buff++] = (byte) (data[i]>>>8);
			}
			return n<<1;
		}
	}
	private int type;
	private Record record;
	/**
	 * Worker that writes one recording. It opens the temporary file, writes the WAV or AMR header
	 * and records until rec_on drops. It then patches the WAV header or closes the encoder, and
	 * renames the file. Errors set record_err and call stop_rec, which runs the stop handler on
	 * the UI thread.
	 */
	private class Record implements Runnable {
		public void run() {
			RandomAccessFile rec_out;
	        try {
	        	rec_out = new RandomAccessFile(rec_file, "rw");
			} catch (Exception e) {
				try { rec_file.delete(); } catch (Exception e2) {}
				record_err = R.string.create_err;
				stop_rec();
				return;
			}
			try {
				try {
					rec_out.setLength(0);
			        switch (type) {
			        case 0:
			        	wav_hdr_bb.putInt(OFF_RIFF_SIZE, 0);
				    	wav_hdr_bb.putInt(OFF_DATA_SIZE, 0);
				    	wav_hdr_bb.putInt(OFF_SAMPLING, sampling);
			        	wav_hdr_bb.putInt(OFF_AVG_BYTES, sampling<<1);
			        	rec_out.write(wav_hdr);
			        	break;
			        case 1:
				    	// AmrInputStream is a platform class reached by reflection. It wraps
				    	// AMR_InputStream, and its read returns encoded bytes.
				    	Class<?> cls = null;
						try {
							cls = Class.forName("android.media.AmrInputStream");
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
				    	Constructor<?> ctr = null;
				    	try {
							ctr = cls.getConstructor(InputStream.class);
				    	} catch (Exception e) {
							throw new RuntimeException(e);
				    	}
				    	Object[] arg1 = {new AMR_InputStream()};
				    	try {
							amr_str = ctr.newInstance(arg1);
				    	} catch (Exception e) {
							throw new RuntimeException(e);
				    	}
				    	try {
							close = cls.getMethod("close");
				    	} catch (Exception e) {
							throw new RuntimeException(e);
				    	} 
				    	try {
							read = cls.getMethod("read", byte[].class);
				    	} catch (Exception e) {
							throw new RuntimeException(e);
				    	}
			        	rec_out.write(amr_hdr);
				    	break;
			        }
			        try {
						// The buffer is four times the platform minimum and at least 4096 bytes.
						// The mode is MODE_IN_CALL while the AudioRecord is created on the
						// downlink voice source; the finally blocks restore MODE_IN_COMMUNICATION.
						int bufsize = AudioRecord.getMinBufferSize(sampling,
											AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
						bufsize <<= 2;
						if (bufsize < 4096) bufsize = 4096;
						aud_man.setMode(AudioManager.MODE_IN_CALL);
						fm_ar = new AudioRecord(MediaRecorder.AudioSource.VOICE_DOWNLINK,
												sampling, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
												bufsize);
						if (fm_ar == null) {
							aud_man.setMode(AudioManager.MODE_IN_COMMUNICATION);
							record_err = R.string.audio_err;
							stop_rec();
							return;
						}
						try {
					        try {
					        	fm_ar.startRecording();
					        } catch (Exception e) {
								aud_man.setMode(AudioManager.MODE_IN_COMMUNICATION);
								record_err = R.string.audio_err;
								stop_rec();
								return;
					        }
							try {
								// If startRecording returns but the state is not recording, the
								// finally blocks still stop and release the recorder and restore
								// the mode.
								if (fm_ar.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
									record_err = R.string.audio_err;
									stop_rec();
									return;
								}
					    		samples = 0;
					    		elapsed_frac = 0;
					        	// The level meter updates every sampling/25 samples, for example
					        	// every 1764 samples at 44100 Hz.
					        	level_int = sampling/25;
					        	level_cnt = 0;
					        	level_max = 0;
					    		level_run = new level_Runnable();
					    		int n;
								switch (type) {
								case 0:
									// WAV reads 40 ms blocks, 1764 samples or 3528 bytes at 44100
									// Hz. While paused, blocks are still read from the recorder
									// but discarded, so a pause adds no audio.
									int size = sampling/25*1;	// blocks of 40ms
									short[] data = new short[size];
									byte[] buff = new byte[size<<1];
									for (;;) {
										if (rec_on <= 0) break;
										n = get_data(data, size);
										if (rec_on != 1) continue;
										set_elapsed(n);
										int i_buff = 0;
										for (int i=0; i<n; i++) {
											buff[i_buff++] = (byte) (data[i]&0xff);
											buff[i_buff++] = (byte) (data[i]>>>8);
										}
										rec_out.write(buff, 0, i_buff);
									}
									break;
					    		case 1:
					    			// Each call returns the encoded bytes produced so far: a
					    			// negative count ends the take, and 0 (during a pause) writes
					    			// nothing.
					    			byte[] buffer = new byte[320];
					    			Object[] arg2 = {buffer};
					    			for (;;) {
					    	    		try {
					    					n = (Integer) read.invoke(amr_str, arg2);
					    				} catch (Exception e) {
											throw new RuntimeException(e);
					    	    		}
					    	    		if (n < 0) break;
					    	    		if (n == 0) continue;
					    				rec_out.write(buffer, 0, n);
					    			}
					    			break;
								}
								level_run = null;
							} finally {
								fm_ar.stop();
								aud_man.setMode(AudioManager.MODE_IN_COMMUNICATION);
							}
						} finally {
							fm_ar.release();
							fm_ar = null;
						}
					} finally {
						// Complete the file header
						switch (type) {
						case 0:
					    	// The RIFF size is the header length minus 8 plus the data bytes: one
					    	// second at 44100 Hz gives 88200 data bytes and 36 + 88200 = 88236. If
					    	// rewriting the header fails, samples is set to 0 so the file is
					    	// discarded below.
					    	wav_hdr_bb.putInt(OFF_RIFF_SIZE, wav_hdr.length-8+(samples<<1));
					    	wav_hdr_bb.putInt(OFF_DATA_SIZE, samples<<1);
				        	try {
					        	rec_out.seek(0);
				        		rec_out.write(wav_hdr, 0, wav_hdr.length);
				        	} catch (Exception e) {
				        		samples = 0;
				        	}
				        	break;
			        	case 1:
					    	try {
								close.invoke(amr_str);
					    	} catch (Exception e) {
								throw new RuntimeException(e);
					    	}
					    	break;
			        	}
					}
				} finally {
					// Discard an empty recording, otherwise give it a numbered name
					rec_out.close();
			    	// An empty take is deleted. Otherwise the first free name of the form prefix +
			    	// 001, 002, ... + .wav or .amr is claimed with createNewFile, and the
			    	// temporary file is renamed onto it.
			    	if (samples == 0) {
			    		rec_file.delete();
			    	} else {
				        File dir = rec_file.getParentFile();
				        String prefix = def_prefs.getString("prefix", "");
				        String suffix = "." + (type == 1? "amr" : "wav");
				    	for (int i=1;; i++) {
				    		File file = new File(dir, prefix + String.format("%03d", i) + suffix);
				    		if (file.createNewFile()) {
				    			rec_file.renameTo(file);
				    			break;
				    		}
				    	}
			    	}
				}
			} catch (IOException e) {
				// Any write failure, including one during the header update, reports a write error
				// through the stop handler.
				record_err = R.string.write_err;
				stop_rec();
			}
		}
	}
	/**
	 * Adds n samples to the total and posts the time as mm:ss, or h:mm:ss from one hour on,
	 * through elapsed_text under the elapsed lock. With 1764-sample blocks at 44100 Hz, the 26th
	 * block brings elapsed_frac to 45864, shows 00:01 and keeps 1764. At 3725 s the text is
	 * 1:02:05.
	 */
	private void set_elapsed(int n) {
    	samples += n;
		elapsed_frac += n;
		// The displayed time is refreshed only after at least one more second of audio. The
		// remainder is kept, so the ticks do not drift.
		if (elapsed_frac >= sampling) {
	    	int sec = samples/sampling;
        	String time = String.format("%02d:%02d", sec%3600/60, sec%60); 
    		synchronized (elapsed) {
        		elapsed_text = sec<3600? time :
        					   Integer.toString(sec/3600) + ":" + time;
        	}
    		elapsed.post(new Runnable() {
	    		@Override
	    		public void run() {
	    			synchronized (elapsed) {
		            	elapsed.setText(elapsed_text);
		    		}
				} });
			elapsed_frac = samples%sampling;
		}
	}
	/**
	 * Called from the record thread on failure. On the UI thread it makes rec unclickable and runs
	 * the stop handler, which joins this thread after it returns.
	 */
	private void stop_rec() {
    	stop.post(new Runnable() {
			@Override
			public void run() {
            	rec.setClickable(false);
            	stop.performClick();
			} });
	}
	/**
	 * Posted from get_data to move the meter to the latest peak on the UI thread.
	 */
	private class level_Runnable implements Runnable {
		@Override
		public void run() {
			level.setProgress(level_dsp);
			level.postInvalidate();
		}
	}
	private Blink blink;
	/**
	 * Toggles the status text every 500 ms while paused. stop is checked after each sleep, so the
	 * thread ends within half a second of resuming or stopping.
	 */
	private class Blink implements Runnable {
		public boolean stop;
		public void run() {
			for (;;) {
				try { Thread.sleep(500); } catch (Exception e) {}
				if (stop) break;
				status.post(new Runnable() {
					@Override
					public void run() {
		            	status.setVisibility(status.getVisibility() == View.VISIBLE?
		            								 View.INVISIBLE : View.VISIBLE);
					} });
			}
		}
	}
	/**
	 * Reads up to samples values, applies the boost gain in place and feeds the level meter. Boost
	 * 1 multiplies by 1.5, 2 by 2 and 3 by 3, clamped to 16 bits: 20000 becomes 30000 with boost 1
	 * and 32767 with boost 2. The peak absolute value is posted every level_int samples, and the
	 * count carries across calls.
	 */
	private int get_data(short[] data, int samples) {
		int n = fm_ar.read(data, 0, samples);
		for (int i=0; i<n; i++) {
			int d = data[i];
			switch (boost) {
			default: break;
			case 1:
				d = d + (d>>1);
				if (d < Short.MIN_VALUE) d = Short.MIN_VALUE;
				else if (d > Short.MAX_VALUE) d = Short.MAX_VALUE;
				data[i] = (short) d;
				break;
			case 2:
				d <<= 1;
				if (d < Short.MIN_VALUE) d = Short.MIN_VALUE;
				else if (d > Short.MAX_VALUE) d = Short.MAX_VALUE;
				data[i] = (short) d;
				break;
			case 3:
				d = d + (d<<1);
				if (d < Short.MIN_VALUE) d = Short.MIN_VALUE;
				else if (d > Short.MAX_VALUE) d = Short.MAX_VALUE;
				data[i] = (short) d;
				break;
			}
			if (d < 0) d = -d;
			if (d > level_max) level_max = d;
			if (++level_cnt < level_int) continue;
			level_dsp = level_max;
			level.post(level_run);
			level_cnt = 0;
			level_max = 0;
		}
		return n;
	}

    // Settings change
	private class settings_OnSharedPreferenceChangeListener
				  implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Registered only while the radio is on: a new region retunes at once, and a new boost
			// applies to the next samples read.
			if (key.equals("region")) {
				set_region(sharedPreferences.getInt(key, 0));
			} else if (key.equals("boost")) {
				boost = sharedPreferences.getInt(key, 0);
			}
		}
	}

	// Region
	private void set_region(int region) {
		// Sets the band limits and step for the region, with unknown values falling back to region
		// 0, and sends the region flag in fm_arg[0] with DE_SET. It then snaps freq_val down onto
		// the new grid and tunes to it: in region 2, 9000 becomes 8990 and 8000 is raised to 8790.
		this.region = region;
		fm_arg[0] = 1;
		switch (region) {
		default:
		case 0:
			this.region = 0;
			// 76.1 - 89.9 MHz, 100 kHz step
			freq_l = 7610; freq_u = 8990; step = 10; break;
		case 1:
			// 87.6 - 107.9 MHz, 100 kHz step
			freq_l = 8760; freq_u = 10790; step = 10; break;
		case 2:
			// 87.9 - 107.9 MHz, 200 kHz step
			freq_l = 8790; freq_u = 10790; step = 20; fm_arg[0] = 0; break;
		}
    	fmCmd(fm_dd, Si4709_IOC_DE_SET, fm_arg);
		if (freq_val < freq_l) {
			freq_val = freq_l;
		} else {
			freq_val -= freq_l;
			freq_val /= step;
			freq_val *= step;
			freq_val += freq_l;
			if (freq_val > freq_u) freq_val = freq_u;
		}
		set_freq(false);
	}

	//////////
    // Misc //
    //////////
	// Frequency
	private void set_freq(boolean post) {
		// Tunes the chip to freq_val, packed into fm_arg by int_arg, then updates the display.
		// post is true when called from worker threads; the text is then set later on the UI
		// thread under the freq lock.
		int_arg(freq_val);
		fmCmd(fm_dd, Si4709_IOC_CHAN_SELECT, fm_arg);
		if (post) {
			freq.post(new Runnable() {
				@Override
				public void run() {
					synchronized (freq) {
		            	freq.setText(format_freq(freq_val));
		    		}
				} });
		} else {
			freq.setText(format_freq(freq_val));
		}
	}
	/**
	 * Turns 10 kHz units into MHz text with one decimal, dropping the last digit: 8990 gives
	 * "89.9" and 10790 gives "107.9".
	 */
	private String format_freq(int val) {
		String text = Integer.toString(val);
		int l = text.length() - 2;
		return text.substring(0, l) + "." + text.substring(l, l+1);
	}
	/**
	 * Steps down one channel, wrapping from below freq_l to freq_u.
	 */
	private void freq_down() {
		freq_val -= step;
    	if (freq_val < freq_l) {
    		freq_val = freq_u;
    	}
	}
	/**
	 * Steps up one channel, wrapping from above freq_u to freq_l.
	 */
	private void freq_up() {
		freq_val += step;
    	if (freq_val > freq_u) {
    		freq_val = freq_l;
    	}
	}

    // Speaker
	private void speaker_on(boolean on) {
		// Forces audio to the speaker, or clears the forcing, through the reflected
		// AudioSystem.setForceUse; a reflection failure is rethrown unchecked.
		try {
			// first argument is the force-use usage passed to AudioSystem.setForceUse
			setForceUse.invoke(aud_sys, Integer.valueOf(4),
										Integer.valueOf(on? FORCE_SPEAKER : FORCE_NONE));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	/**
	 * One-shot receiver. HEADSET_PLUG is a sticky broadcast, so the current state arrives right
	 * after registration. State 0 shows a toast, and the receiver then unregisters itself; a
	 * missing state extra counts as plugged in.
	 */
	private class headset_BroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("state", 1) == 0) {
				Toast toast = Toast.makeText(Aircheck.this, R.string.headset, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			unregisterReceiver(headset_receiver);
			headset_receiver = null;
		}
	}
    /**
     * Packs val little-endian into fm_arg[0..3]; 8990 (0x231E) becomes 0x1E, 0x23, 0, 0.
     */
    private void int_arg(int val) {
    	fm_arg[0] = (byte) (val&0xff);
    	fm_arg[1] = (byte) ((val&0xff00)>>8);
    	fm_arg[2] = (byte) ((val&0x00ff0000)>>16);
    	fm_arg[3] = (byte) (val>>>24);
    }

	// Removes path separators from the input
	static class file_InputFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// When the input contains a separator, the text is rebuilt without separators and
			// spans from Spanned input are copied over. Returning null accepts input that has no
			// separator unchanged.
			for (int i=start; i<end; i++) {
				if (source.charAt(i) == File.separatorChar) {
					StringBuilder sb = new StringBuilder(end-start);
					for (i=start; i<end; i++) {
						if (source.charAt(i) != File.separatorChar)
							sb.append(source.charAt(i));
					}
					if (source instanceof Spanned) {
						SpannableString sp = new SpannableString(sb);
						TextUtils.copySpansFrom((Spanned) source, start, end,
								null, sp, 0);
						return sp;
					} else {
						return sb;
					}
				}
			}
			return null;
		}
	}
	static private String inv_int = null;
	// Bit 1: invalid on internal storage, bit 2: invalid on external storage, 7: path separator
	static int file_inv(Context context, String file) {
		// On the first call, probes every ASCII code except the separator, space, letters and
		// digits by creating and deleting a temp file named with it in the app's files folder;
		// codes that throw are cached in inv_int. The scan returns 7 at the first separator. For
		// example, "a:b" gets bit 2 from inv_ext, plus bit 1 if the probe rejected ':'.
		if (inv_int == null) {
			StringBuilder builder = new StringBuilder();
			File dir = context.getFilesDir();
			for(int cd = 0; cd < 128; cd++) {
				if (cd == File.separatorChar || cd == ' ' || Character.isLetterOrDigit(cd) )
					continue;
				char[] ch = Character.toChars(cd);
				try {
					File.createTempFile("aa" + Character.toString(ch[0]), null, dir).delete();
				} catch (Exception e) {
					builder.append(ch[0]);
				}
			}
			inv_int = builder.toString();
		}
		int inv = 0;
		for (int i=0; i<file.length(); i++) {
			char ch = file.charAt(i);
			if (ch == File.separatorChar) {
				inv = 7;
				break;
			} else if (inv_int.indexOf(ch) >= 0) {
				inv |= 1;
			}
			if (ch < ' ') inv |= 2;
			else if (inv_ext.indexOf(ch) >= 0) inv |= 2;
		}
		return inv;
	}

	// Dialog
	static void show_msg(Context context, int id_ttl, int id_msg) {
		show_msg(context, id_ttl, id_msg, null);
	}
	/**
	 * Shows an information dialog; next, if given, runs when it closes, which lets callers chain
	 * another dialog.
	 */
	static void show_msg(Context context, int id_ttl, int id_msg,
			DialogInterface.OnDismissListener next) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(id_ttl);
		builder.setMessage(id_msg);
		builder.setPositiveButton(R.string.ok, null);
		Dialog dialog = builder.create();
		if (next != null) dialog.setOnDismissListener(next);
		dialog.setOnKeyListener(new dialog_OnKeyListener());
		dialog.show();
	}
	static void show_error(Context context, int id_msg) {
		show_error(context, R.string.err, id_msg, null);
	}
	static void show_error(Context context, int id_msg,
			DialogInterface.OnDismissListener next) {
		show_error(context, R.string.err, id_msg, next);
	}
	static void show_error(Context context, int id_ttl, int id_msg) {
		show_error(context, id_ttl, id_msg, null);
	}
	/**
	 * Same as show_msg but with an alert icon; the shorter overloads default the title to
	 * R.string.err and next to null.
	 */
	static void show_error(Context context, int id_ttl, int id_msg,
			DialogInterface.OnDismissListener next) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(id_ttl);
		builder.setMessage(id_msg);
		builder.setPositiveButton(R.string.ok, null);
		Dialog dialog = builder.create();
		if (next != null) dialog.setOnDismissListener(next);
		dialog.setOnKeyListener(new dialog_OnKeyListener());
		dialog.show();
	}
	/**
	 * Error dialog whose dismissal finishes the activity; used when the tuner cannot be used.
	 */
	private void show_fatal(int id_msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.err);
		builder.setMessage(id_msg);
		builder.setPositiveButton(R.string.ok, null);
		Dialog dialog = builder.create();
		dialog.setOnDismissListener(new fatal_OnDismissListener());
		dialog.setOnKeyListener(new dialog_OnKeyListener());
		dialog.show();
	}
	private class fatal_OnDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			finish();
		}
	}
	/**
	 * Consumes volume key presses and releases while a dialog is open, so they have no effect
	 * there.
	 */
	static class dialog_OnKeyListener implements DialogInterface.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			switch (event.getAction()) {
			case KeyEvent.ACTION_DOWN:
			case KeyEvent.ACTION_UP:
				switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN: return true;
				}
			}
			return false;
		}
	}

	// Root view switching the preset buttons between portrait and landscape layouts
	public static final class Back extends ScrollView {
		/**
		 * The hosting activity; this view must be inflated inside an Aircheck, whose layout fields
		 * it changes directly.
		 */
		private Aircheck aircheck;
		private boolean land;

		public Back(Context context, AttributeSet attrs) {
			super(context, attrs);
			aircheck = (Aircheck) context;
			land = false;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Landscape is chosen only when the height is exact, the width exceeds the height, and
			// the width left beside the main column is at least 120 dp. The column is 320 dp wide,
			// or as wide as the height if that is larger: 800x480 px at density 1.5 gives 480 px
			// and leaves 320 px, which is above 180 px, so landscape. The buttons move only when
			// the mode changes.
			if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				boolean new_land = false;
				float den = getResources().getDisplayMetrics().density;
				int w = MeasureSpec.getSize(widthMeasureSpec);
				int h = MeasureSpec.getSize(heightMeasureSpec);
				int port_w = 0;
				if (w > h) {
					port_w = (int) (320*den);
					if (port_w < h) port_w = h;
					if (w - port_w >= (int) (120*den)) new_land = true;
				}
				if (new_land != land) {
					LinearLayout.LayoutParams port_params =
							(LinearLayout.LayoutParams) aircheck.port.getLayoutParams();
					// One LayoutParams object, taken from pre[0], is changed and set on all six
					// buttons.
					LinearLayout.LayoutParams pre_params =
							(LinearLayout.LayoutParams) aircheck.pre[0].getLayoutParams();
					if (new_land) {
						port_params.width = port_w;
						aircheck.pre_port.setVisibility(View.GONE);
						aircheck.pre_land.setVisibility(View.VISIBLE);
						aircheck.pre_port_g1.removeView(aircheck.pre[0]);
						aircheck.pre_port_g1.removeView(aircheck.pre[1]);
						aircheck.pre_port_g1.removeView(aircheck.pre[2]);
						aircheck.pre_port_g2.removeView(aircheck.pre[3]);
						aircheck.pre_port_g2.removeView(aircheck.pre[4]);
						aircheck.pre_port_g2.removeView(aircheck.pre[5]);
						pre_params.width = LinearLayout.LayoutParams.MATCH_PARENT;
						pre_params.weight = 0;
						for (int i=0; i<6; i++) {
							aircheck.pre_land_g.addView(aircheck.pre[i]);
							aircheck.pre[i].setWidth(0);
							aircheck.pre[i].setLayoutParams(pre_params);
						}
					} else {
						port_params.width = LinearLayout.LayoutParams.MATCH_PARENT;
						aircheck.pre_land.setVisibility(View.GONE);
						aircheck.pre_port.setVisibility(View.VISIBLE);
						pre_params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
						pre_params.weight = 1;
						for (int i=0; i<6; i++) {
							aircheck.pre_land_g.removeView(aircheck.pre[i]);
							aircheck.pre[i].setWidth((int) (48*den));
							aircheck.pre[i].setLayoutParams(pre_params);
						}
						aircheck.pre_port_g1.addView(aircheck.pre[0]);
						aircheck.pre_port_g1.addView(aircheck.pre[1]);
						aircheck.pre_port_g1.addView(aircheck.pre[2]);
						aircheck.pre_port_g2.addView(aircheck.pre[3]);
						aircheck.pre_port_g2.addView(aircheck.pre[4]);
						aircheck.pre_port_g2.addView(aircheck.pre[5]);
					}
					aircheck.port.setLayoutParams(port_params);
					land = new_land;
				}
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
