/*
 * Stand-in for the FM300 fingerprint sensor and its maker's native SDK, which this machine does
 * not have. It is not the real SDK: plain C for FM300SDKWrapper's native methods, so that the
 * tests and the example run. The build compiles it into the test classes as
 * com/cynovia/fm300sdk/lib/FM300SDKWrapper.dll, where getInstance() loads it from.
 *
 * The sensor: the environment variable FM300_SENSOR names a raw 8-bit grey picture file,
 * 256 x 324 bytes row by row, read anew at each snap or capture: it is the finger on the sensor.
 * No such file means no finger (an all white picture). FM300_SENSOR unset means no sensor is
 * plugged in. Handles are malloc'd structs cast to jlong; 0 is no handle.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define W 256
#define H 324

typedef struct {
	unsigned char pic[W * H];	/* the last picture read from the sensor */
	unsigned char *publicKey, *sessionKey;
	int sessionKeyLen;
} Connection;

#define CONN(h) ((Connection *) (intptr_t) (h))

JNIEXPORT void JNICALL Java_com_cynovia_fm300sdk_FM300SDKWrapper_FP_1DisconnectCaptureDriver(JNIEnv *env, jobject self, jlong h) {
	Connection *c = CONN(h);
	if (c == NULL)
		return;
	free(c->publicKey);
	free(c->sessionKey);
	free(c);
}
