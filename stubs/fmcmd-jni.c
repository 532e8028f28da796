/*
 * Stand-in for the phone's FM chip: libfmcmd-jni, whose three functions pass one Si4709 ioctl
 * each to the chip's driver. No chip is here, so this library keeps the chip's state itself:
 * power, channel and volume. The stations on air are read at fmOpen from the environment
 * variable FM_STATIONS, a comma-separated list of frequencies in 10 kHz units ("8010,9500").
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_STATIONS 64
#define RSSI_ON_AIR 40
#define RSSI_NOISE 2

/* The commands that Aircheck sends, with the codes of its Si4709_IOC_* constants */
#define POWERUP 0xfa00u
#define POWERDOWN 0xfa01u
#define RSTATE_GET 0x8008fa15u
#define CHIP_ID_GET 0x8003fa1cu
#define DEVICE_ID_GET 0x8004fa1bu
#define MUTE_OFF 0xfa12u
#define STEREO_SET 0xfa14u
#define RDS_DISABLE 0xfa18u
#define BAND_SET 0x4004fa02u
#define CHAN_SELECT 0x4004fa04u
#define DE_SET 0x4001fa20u
#define VOLUME_SET 0x4001fa0fu
#define VOLUME_GET 0x8001fa10u
#define CUR_RSSI_GET 0x8003fa0cu
#define AFCRL_GET 0x8001fa1fu

static int open_dd = -1;
/* Like the chip, power outlives the descriptor that switched it on */
static int powered;
static int channel;
static int volume;
static int stations[MAX_STATIONS];
static int n_stations;

static int on_air(void)
{
	for (int i = 0; i < n_stations; i++)
		if (stations[i] == channel) return 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_org_cynono_aircheck_Aircheck_fmOpen(JNIEnv *env, jclass cls)
{
	const char *list = getenv("FM_STATIONS");
	n_stations = 0;
	while (list && *list && n_stations < MAX_STATIONS) {
		char *end;
		long freq = strtol(list, &end, 10);
		if (end == list) break;
		stations[n_stations++] = (int) freq;
		list = *end == ',' ? end + 1 : end;
	}
	open_dd = 3;
	return open_dd;
}

JNIEXPORT void JNICALL Java_org_cynono_aircheck_Aircheck_fmClose(JNIEnv *env, jclass cls, jint dd)
{
	if (dd == open_dd) open_dd = -1;
}

JNIEXPORT jint JNICALL Java_org_cynono_aircheck_Aircheck_fmCmd(JNIEnv *env, jclass cls, jint dd,
	jint cmd, jbyteArray arg)
{
	unsigned int code = (unsigned int) cmd;
	/* As with an ioctl, the argument must hold the size that the command's code gives */
	jsize size = (code >> 16) & 0x3fff;
	jbyte buf[8] = {0};
	int ret = 0;

	if (dd < 0 || dd != open_dd) return -1;
	if (size > 0) {
		if (arg == NULL || size > (jsize) sizeof(buf) || (*env)->GetArrayLength(env, arg) < size)
			return -1;
		(*env)->GetByteArrayRegion(env, arg, 0, size, buf);
	}
	switch (code) {
	case POWERUP: powered = 1; break;
	case POWERDOWN: powered = 0; break;
	case RSTATE_GET: memset(buf, 0, sizeof(buf)); buf[0] = (jbyte) powered; break;
	case DEVICE_ID_GET: buf[0] = 0; buf[1] = 0x12; buf[2] = 66; buf[3] = 2; break;
	case CHIP_ID_GET: buf[0] = 0x12; buf[1] = 0x04; buf[2] = 0; break;
	case CHAN_SELECT:
		channel = (buf[0] & 0xff) | (buf[1] & 0xff) << 8 | (buf[2] & 0xff) << 16 | (buf[3] & 0xff) << 24;
		break;
	case VOLUME_SET: volume = buf[0]; break;
	case VOLUME_GET: buf[0] = (jbyte) volume; break;
	case AFCRL_GET: buf[0] = !on_air(); break;
	case CUR_RSSI_GET: buf[0] = on_air() ? RSSI_ON_AIR : RSSI_NOISE; break;
	case BAND_SET: case DE_SET: case STEREO_SET: case MUTE_OFF: case RDS_DISABLE: break;
	default: ret = -1;
	}
	if (ret == 0 && (code & 0x80000000u)) (*env)->SetByteArrayRegion(env, arg, 0, size, buf);
	return ret;
}
