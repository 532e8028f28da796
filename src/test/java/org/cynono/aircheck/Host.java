package org.cynono.aircheck;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Collections;

/** Sets Robolectric up as the phone that Aircheck runs on: the tests and Start share it. */
final class Host {
	/** Size of one AMR-NB frame at 12.2 kbit/s, its header byte included, and that byte */
	static final int AMR_FRAME = 32;
	static final byte AMR_MODE_7 = 0x3c;

	static void phone() {
		// The ARM check reads os.arch: it is set once Robolectric runs, never on the JVM's line.
		System.setProperty("os.arch", "armv7l");
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, Aircheck.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The radio's audio: a tone, handed back at the pace of the recorder's sampling rate
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				try { Thread.sleep(size * 1000L / record.getSampleRate()); } catch (InterruptedException e) {}
				for (int i = 0; i < size; i++) data[offset + i] = (short) ((i & 32) == 0 ? 8000 : -8000);
				return size;
			}
		});
		// An AMR-NB encoder for android.media.AmrInputStream: one 12.2 kbit/s frame for each
		// 20 ms block of samples, its speech bits taken from the samples' high bytes.
		MediaFormat amr = new MediaFormat();
		amr.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AMR_NB);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("amrnb.encoder")
				.setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder
						.newBuilder().setMediaFormat(amr).setIsEncoder(true).build()).build());
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB,
				new ShadowMediaCodec.CodecConfig(320, AMR_FRAME, (in, out) -> {
					if (!in.hasRemaining()) return;
					out.put(AMR_MODE_7);
					while (out.hasRemaining()) out.put(in.hasRemaining() ? in.get(in.position() | 1) : 0);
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

	/** Runs what the activities' threads have posted to the main looper */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
