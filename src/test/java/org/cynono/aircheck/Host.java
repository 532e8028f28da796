package org.cynono.aircheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Sets Robolectric up as the phone that Aircheck runs on: the tests and Start share it. */
final class Host {
	/** Size of one AMR-NB frame at 12.2 kbit/s, its header byte included, and that byte */
	static final int AMR_FRAME = 32;
	static final byte AMR_MODE_7 = 0x3c;
	static final String AMR_ENCODER = "host.amrnb.encoder";
	static final int POWERUP = 64000, POWERDOWN = 64001, RSTATE_GET = -2146895339, VOLUME_GET = -2147354096;
	static final int FOR_MEDIA = 4;
	static final short TONE = 12000;

	static void phone() {
		// The chip's stand-in keeps its state across tests: each starts with it powered down.
		chip(POWERDOWN, null);
		// The ARM check reads os.arch: it is set once Robolectric runs, never on the JVM's line.
		System.setProperty("os.arch", "armv7l");
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, Aircheck.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Routing.forced.clear();
		// The radio's audio: a tone, handed back at the pace of the recorder's sampling rate
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try { Thread.sleep(size * 1000L / record.getSampleRate()); } catch (InterruptedException e) {}
				for (int i = 0; i < size; i++) data[offset + i] = (short) ((i & 32) == 0 ? TONE : -TONE);
				return size;
			}
		});
		// An AMR-NB encoder for android.media.AmrInputStream: one 12.2 kbit/s frame for each
		// 20 ms block of samples, its speech bits taken from every fifth sample's high byte.
		MediaFormat amr = new MediaFormat();
		amr.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_NB);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(AMR_ENCODER)
				.setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder
						.newBuilder().setMediaFormat(amr).setIsEncoder(true).build()).build());
		ShadowMediaCodec.addEncoder(AMR_ENCODER,
				new ShadowMediaCodec.CodecConfig(320, AMR_FRAME, (in, out) -> {
					if (!in.hasRemaining()) return;
					out.put(AMR_MODE_7);
					for (int i = in.position() + 1; out.hasRemaining(); i += 10) out.put(i < in.limit() ? in.get(i) : 0);
					in.position(in.limit());
				}));
		// MediaPlayer's duration of a recording, read from its header and size as a player would
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String key = "recording:" + fd;
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key),
					new ShadowMediaPlayer.MediaInfo(duration(new FileInputStream(fd).getChannel()), 0));
			return key;
		});
		// An app that takes ACTION_SEND, so that Files can share
		ResolveInfo send = new ResolveInfo();
		send.activityInfo = new ActivityInfo();
		send.activityInfo.packageName = "org.example.share";
		send.activityInfo.name = "Share";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND), send);
	}

	private static int duration(FileChannel file) {
		try {
			ByteBuffer hdr = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			file.read(hdr, 0);
			if (hdr.get(0) == '#') return (int) ((file.size() - 6) / AMR_FRAME * 20);
			return (int) (hdr.getInt(40) * 1000L / hdr.getInt(28));
		} catch (Exception e) {
			return 0;
		}
	}

	/** The phone's audio routing, which AudioSystem keeps in the platform's native code */
	@Implements(className = "android.media.AudioSystem", isInAndroidSdk = false)
	public static class Routing extends ShadowAudioSystem {
		static final Map<Integer, Integer> forced = new HashMap<>();

		@Implementation
		protected static int setForceUse(int usage, int config) {
			forced.put(usage, config);
			return 0;
		}
	}

	/** Sends one command to the FM chip as Aircheck does; arg[] takes what the chip answers */
	static int chip(int cmd, byte[] arg) {
		try {
			Method open = Aircheck.class.getDeclaredMethod("fmOpen");
			Method send = Aircheck.class.getDeclaredMethod("fmCmd", int.class, int.class, byte[].class);
			open.setAccessible(true);
			send.setAccessible(true);
			return (Integer) send.invoke(null, open.invoke(null), cmd, arg);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Clicks a dialog's button and runs what the click posts */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	/** Runs what the activities' threads have posted to the main looper */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
