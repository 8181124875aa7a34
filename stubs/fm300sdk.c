/*
 * Stand-in for the FM300 fingerprint sensor and its maker's native SDK, which this machine does not
 * have; not the real SDK. The build compiles it into the test classes as
 * com/cynovia/fm300sdk/lib/FM300SDKWrapper.dll, which getInstance() loads.
 * The environment variable FM300_SENSOR names the finger on the sensor: a raw 8-bit grey picture
 * file, 256 x 324 bytes row by row, read anew at each snap or capture. No such file: no finger, an
 * all white picture. FM300_SENSOR unset: no sensor plugged in. Handles are malloc'd structs.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* the wrapper's constants */
#define OK 0
#define FAIL -1
#define S_FP_INVALID -23
#define S_SECURITY_ERR -24
#define U_NOT_YET -32
#define U_POSITION_NO_FP 0x2000
#define U_POSITION_OK 0
#define U_CLASS_A 0x41
#define SECURITY_A 1
#define SECURITY_E 5
#define SMALL 11
#define RAW 12
#define BMP 13
#define ISO 0
#define BIN_IMAGE 1
#define FP_CODE_LENGTH 512
#define ISO_HEADER_LEN 46
#define Width 256
#define Height 324
#define BMP_HEADER_LEN 1078	/* file and info headers, 256-entry grey palette */
#define TYPE_BYTE_GRAY 10	/* java.awt.image.BufferedImage's */

typedef unsigned char u8;

#define CALL(name) Java_com_cynovia_fm300sdk_FM300SDKWrapper_##name
#define FN(type, name) JNIEXPORT type JNICALL CALL(name)
#define ARGS JNIEnv *env, jobject self
#define HANDLE(type, h) ((type *) (intptr_t) (h))
#define NEW_HANDLE(p) ((jlong) (intptr_t) (p))
#define SET(array, n, buf) (*env)->SetByteArrayRegion(env, array, 0, n, (const jbyte *) (buf))
#define GET(array, n, buf) (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *) (buf))

typedef struct {
	u8 pic[Width * Height];	/* the last picture read from the sensor */
	u8 *publicKey, *sessionKey;
	int sessionKeyLen;
} Connection;

typedef struct {
	Connection *conn;
} Capture;

typedef struct {
	int mode, step, w, h;	/* step 2 takes every second pixel of the picture */
	u8 px[Width * Height];
} Image;

typedef struct {
	int count;
	u8 codes[3][FP_CODE_LENGTH];
} Enrollment;

static u8 *copyOf(JNIEnv *env, jbyteArray a, int n) {
	u8 *b = malloc(n + 1);
	GET(a, n, b);
	return b;
}

/* out = the n bytes of src XOR key, the key repeated */
static void xorOut(JNIEnv *env, const u8 *src, int n, const u8 *key, int keyLen, jbyteArray out) {
	u8 *b = malloc(n + 1);
	int i;
	for (i = 0; i < n; i++)
		b[i] = src[i] ^ key[i % keyLen];
	SET(out, n, b);
	free(b);
}

static void xorWith(JNIEnv *env, const u8 *src, int n, jbyteArray key, jbyteArray out) {
	int keyLen = (*env)->GetArrayLength(env, key);
	u8 *k = copyOf(env, key, keyLen);
	xorOut(env, src, n, k, keyLen, out);
	free(k);
}

static FILE *openFile(JNIEnv *env, jstring name, const char *mode) {
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	FILE *f = fopen(path, mode);
	(*env)->ReleaseStringUTFChars(env, name, path);
	return f;
}

static jint writeFile(JNIEnv *env, jstring name, const u8 *buf, int n) {
	FILE *f = openFile(env, name, "wb");
	int written;
	if (f == NULL)
		return FAIL;
	written = fwrite(buf, 1, n, f) == (size_t) n;
	return fclose(f) == 0 && written ? OK : FAIL;
}

/* "Blank": no pixel darker than 128 */
static jint position(Connection *c) {
	int i;
	for (i = 0; i < Width * Height; i++)
		if (c->pic[i] < 128)
			return U_POSITION_OK;
	return U_POSITION_NO_FP;
}

/* Reads the finger on the sensor into the picture; no file means no finger, all white. */
static jint readFinger(Connection *c) {
	FILE *f = fopen(getenv("FM300_SENSOR"), "rb");
	memset(c->pic, 255, sizeof c->pic);
	if (f != NULL) {
		fread(c->pic, 1, sizeof c->pic, f);
		fclose(f);
	}
	return position(c);
}

/* The primary code: the mean grey of each block of a 16 x 32 grid, 16 pixels wide, 10 rows high. */
static jint codeOf(Connection *c, u8 *code) {
	int b, x, y, sum;
	if (position(c) != U_POSITION_OK)
		return S_FP_INVALID;
	for (b = 0; b < FP_CODE_LENGTH; b++) {
		for (sum = 0, y = 0; y < 10; y++)
			for (x = 0; x < 16; x++)
				sum += c->pic[((b / 16) * 10 + y) * Width + (b % 16) * 16 + x];
		code[b] = sum / 160;
	}
	return OK;
}

/* The first n bytes of the code into t, and when a key is given, XOR'ed with it into out. */
static jint templateOf(JNIEnv *env, jlong h, jbyteArray t, int n, jbyteArray key, jbyteArray out) {
	u8 primary[FP_CODE_LENGTH];
	jint r = codeOf(HANDLE(Connection, h), primary);
	n = n < FP_CODE_LENGTH ? n : FP_CODE_LENGTH;
	if (r == OK)
		SET(t, n, primary);
	if (r == OK && key != NULL)
		xorWith(env, primary, n, key, out);
	return r;
}

/* v into n bytes, little-endian or big-endian */
static void put(u8 *p, int v, int n, int little) {
	int i;
	for (i = 0; i < n; i++, v >>= 8)
		p[little ? i : n - 1 - i] = v & 0xFF;
}

/* An 8-bit grey BMP, rows bottom-up and padded to 4 bytes. Returns its length. */
static int bmpOf(const u8 *px, int w, int h, u8 *out) {
	int row = (w + 3) & ~3, n = BMP_HEADER_LEN + row * h, i;
	memset(out, 0, n);
	out[0] = 'B';
	out[1] = 'M';
	put(out + 2, n, 4, 1);
	put(out + 10, BMP_HEADER_LEN, 4, 1);
	put(out + 14, 40, 4, 1);
	put(out + 18, w, 4, 1);
	put(out + 22, h, 4, 1);
	out[26] = 1;
	out[28] = 8;
	put(out + 34, row * h, 4, 1);
	put(out + 46, 256, 4, 1);
	for (i = 0; i < 256; i++)
		out[54 + 4 * i] = out[55 + 4 * i] = out[56 + 4 * i] = i;
	for (i = 0; i < h; i++)
		memcpy(out + BMP_HEADER_LEN + (h - 1 - i) * row, px + i * w, w);
	return n;
}

/*
 * An ISO finger image record: ISO_HEADER_LEN header bytes, then the pixels. The header, big-endian,
 * other bytes 0: at 0 "FIR\0", at 4 "010\0", at 8 the record length (6 bytes), at 36 the finger
 * position, at 40 the impression, at 41 the width (2 bytes), at 43 the height (2 bytes).
 * Returns the record length.
 */
static int isoOf(const u8 *px, int w, int h, int pos, int imp, u8 *out) {
	int n = ISO_HEADER_LEN + w * h;
	memset(out, 0, ISO_HEADER_LEN);
	memcpy(out, "FIR\0" "010", 8);
	put(out + 8, n, 6, 0);
	out[36] = pos;
	out[40] = imp;
	put(out + 41, w, 2, 0);
	put(out + 43, h, 2, 0);
	memcpy(out + ISO_HEADER_LEN, px, w * h);
	return n;
}

static jint saveAs(JNIEnv *env, Image *im, jint format, jstring name, int pos, int imp) {
	u8 *out;
	jint r;
	if (format == RAW)
		return writeFile(env, name, im->px, im->w * im->h);
	out = malloc(BMP_HEADER_LEN + ((im->w + 3) & ~3) * im->h);
	r = writeFile(env, name, out, format == BMP ? bmpOf(im->px, im->w, im->h, out)
			: isoOf(im->px, im->w, im->h, pos, imp, out));
	free(out);
	return r;
}

/* Adds a code; once it holds 3, their per-byte mean is the template. */
static jint enroll(JNIEnv *env, jlong eh, const u8 *code, jbyteArray template, u8 *mean) {
	Enrollment *e = HANDLE(Enrollment, eh);
	int i;
	if (e->count < 3)
		memcpy(e->codes[e->count++], code, FP_CODE_LENGTH);
	if (e->count < 3)
		return U_NOT_YET;
	for (i = 0; i < FP_CODE_LENGTH; i++)
		mean[i] = (e->codes[0][i] + e->codes[1][i] + e->codes[2][i]) / 3;
	SET(template, FP_CODE_LENGTH, mean);
	return OK;
}

/* 100 less the mean byte difference as a share of 255; r is how the code was got */
static jlong score(JNIEnv *env, jint r, const u8 *code, jbyteArray template, jint level) {
	u8 t[FP_CODE_LENGTH];
	long sum = 0;
	int i;
	if (level < SECURITY_A || level > SECURITY_E)
		return S_SECURITY_ERR;
	if (r != OK)
		return r;
	GET(template, FP_CODE_LENGTH, t);
	for (i = 0; i < FP_CODE_LENGTH; i++)
		sum += abs(code[i] - t[i]);
	return 100 - sum * 100 / (FP_CODE_LENGTH * 255);
}

static jint decide(jlong score, jint level) {
	if (score < 0)
		return score;
	return score >= 80 + 3 * level ? OK : FAIL;
}

FN(jlong, FP_1ConnectCaptureDriver)(ARGS, jint driverIndex) {
	Connection *c;
	if (getenv("FM300_SENSOR") == NULL) {
		jclass cls = (*env)->GetObjectClass(env, self);
		(*env)->Throw(env, (*env)->GetStaticObjectField(env, cls, (*env)->GetStaticFieldID(env, cls,
				"SCFException", "Lcom/cynovia/fm300sdk/SensorConnectFailedException;")));
		return 0;
	}
	c = calloc(1, sizeof(Connection));
	memset(c->pic, 255, sizeof c->pic);
	return NEW_HANDLE(c);
}

FN(void, FP_1DisconnectCaptureDriver)(ARGS, jlong h) {
	Connection *c = HANDLE(Connection, h);
	if (c == NULL)
		return;
	free(c->publicKey);
	free(c->sessionKey);
	free(c);
}

FN(jint, FP_1Snap)(ARGS, jlong h) {
	return readFinger(HANDLE(Connection, h));
}

FN(jlong, FP_1CreateCaptureHandle)(ARGS, jlong h) {
	Capture *ch = malloc(sizeof(Capture));
	ch->conn = HANDLE(Connection, h);
	return NEW_HANDLE(ch);
}

FN(jint, FP_1Capture)(ARGS, jlong h, jlong ch) {
	return readFinger(HANDLE(Capture, ch)->conn);
}

FN(jint, FP_1DestroyCaptureHandle)(ARGS, jlong h, jlong ch) {
	free(HANDLE(Capture, ch));
	return OK;
}

FN(jint, FP_1CheckBlank)(ARGS, jlong h) {
	return position(HANDLE(Connection, h));
}

FN(jint, FP_1Diagnose)(ARGS, jlong h) {
	return h != 0 ? OK : FAIL;
}

FN(jint, FP_1SetLowSpeed)(ARGS) {
	return OK;
}

FN(jint, FP_1printf)(ARGS, jstring message) {
	const char *s = (*env)->GetStringUTFChars(env, message, NULL);
	printf("%s\n", s);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, message, s);
	return OK;
}

FN(jlong, FP_1CreateImageHandle)(ARGS, jlong h, jbyte mode, jint size) {
	Image *im = calloc(1, sizeof(Image));
	im->mode = mode;
	im->step = size == SMALL ? 2 : 1;
	im->w = Width / im->step;
	im->h = Height / im->step;
	return NEW_HANDLE(im);
}

FN(jint, FP_1GetImage)(ARGS, jlong h, jlong ih) {
	Connection *c = HANDLE(Connection, h);
	Image *im = HANDLE(Image, ih);
	int x, y, p;
	for (y = 0; y < im->h; y++)
		for (x = 0; x < im->w; x++) {
			p = c->pic[y * im->step * Width + x * im->step];
			im->px[y * im->w + x] = im->mode != BIN_IMAGE ? p : p < 128 ? 0 : 255;
		}
	return OK;
}

FN(jint, FP_1GetImageDimension)(ARGS, jlong ih, jshortArray dimension) {
	Image *im = HANDLE(Image, ih);
	jshort d[2] = { im->w, im->h };
	(*env)->SetShortArrayRegion(env, dimension, 0, 2, d);
	return OK;
}

FN(jint, FP_1GetImageData)(ARGS, jlong ih, jbyteArray data, jshort width, jshort height) {
	Image *im = HANDLE(Image, ih);
	if (width != im->w || height != im->h)
		return FAIL;
	SET(data, width * height, im->px);
	return OK;
}

/* by the standard deviation of the grey levels */
FN(jint, FP_1GetImageQuality)(ARGS, jlong ih) {
	Image *im = HANDLE(Image, ih);
	int n = im->w * im->h, i, k;
	double sum = 0, squares = 0, variance;
	for (i = 0; i < n; i++) {
		sum += im->px[i];
		squares += im->px[i] * im->px[i];
	}
	variance = squares / n - (sum / n) * (sum / n);
	for (k = 0; k < 4 && variance < (64 - 16 * k) * (64 - 16 * k); k++)
		;
	return U_CLASS_A + k;
}

FN(jint, FP_1DestroyImageHandle)(ARGS, jlong h, jlong ih) {
	free(HANDLE(Image, ih));
	return OK;
}

FN(jint, FP_1RawDataToBMP)(ARGS, jbyteArray raw, jshort width, jshort height, jbyteArray bmp) {
	u8 *px = copyOf(env, raw, width * height);
	u8 *out = malloc(BMP_HEADER_LEN + ((width + 3) & ~3) * height);
	int n = bmpOf(px, width, height, out);
	SET(bmp, n, out);
	free(px);
	free(out);
	return n;
}

FN(jint, FP_1RawtoISOimage)(ARGS, jlong h, jbyteArray raw, jshort width, jshort height,
		jbyte position, jbyte impression, jbyteArray iso) {
	u8 *px = copyOf(env, raw, width * height);
	u8 *out = malloc(ISO_HEADER_LEN + width * height);
	int n = isoOf(px, width, height, position, impression, out);
	SET(iso, n, out);
	free(px);
	free(out);
	return n;
}

FN(jint, FP_1SaveImage)(ARGS, jlong h, jlong ih, jint format, jstring fileName) {
	return saveAs(env, HANDLE(Image, ih), format, fileName, 0, 0);
}

FN(jint, FP_1SaveISOImage)(ARGS, jlong h, jlong ih, jint format, jstring fileName,
		jbyte position, jbyte impression) {
	return saveAs(env, HANDLE(Image, ih), ISO, fileName, position, impression);
}

/* a TYPE_BYTE_GRAY BufferedImage of the w x h pixels */
FN(jobject, createimage)(ARGS, jbyteArray databuf, jint w, jint h) {
	jclass cls = (*env)->FindClass(env, "java/awt/image/BufferedImage");
	jobject img = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(III)V"),
			w, h, TYPE_BYTE_GRAY);
	jobject raster = (*env)->CallObjectMethod(env, img,
			(*env)->GetMethodID(env, cls, "getRaster", "()Ljava/awt/image/WritableRaster;"));
	(*env)->CallVoidMethod(env, raster, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, raster),
			"setDataElements", "(IIIILjava/lang/Object;)V"), 0, 0, w, h, databuf);
	return img;
}

FN(jint, FP_1DisplayImage)(ARGS, jlong h, jobject canvas, jlong ih, jint x, jint y,
		jshort width, jshort height) {
	Image *im = HANDLE(Image, ih);
	jobject g = (*env)->CallObjectMethod(env, canvas, (*env)->GetMethodID(env,
			(*env)->GetObjectClass(env, canvas), "getGraphics", "()Ljava/awt/Graphics;"));
	jbyteArray buf;
	jclass cls;
	if (g == NULL)
		return FAIL;
	buf = (*env)->NewByteArray(env, im->w * im->h);
	SET(buf, im->w * im->h, im->px);
	cls = (*env)->GetObjectClass(env, g);
	(*env)->CallBooleanMethod(env, g, (*env)->GetMethodID(env, cls, "drawImage",
			"(Ljava/awt/Image;IIIILjava/awt/image/ImageObserver;)Z"),
			CALL(createimage)(env, self, buf, im->w, im->h), x, y, width, height, NULL);
	(*env)->CallVoidMethod(env, g, (*env)->GetMethodID(env, cls, "dispose", "()V"));
	return OK;
}

FN(jint, FP_1GetPrimaryCode)(ARGS, jlong h, jbyteArray code) {
	return templateOf(env, h, code, FP_CODE_LENGTH, NULL, NULL);
}

FN(jint, FP_1GetTemplate)(ARGS, jlong h, jbyteArray template, jint mode, jint length) {
	return templateOf(env, h, template, length, NULL, NULL);
}

FN(jint, FP_1GetEncryptedTemplate)(ARGS, jlong h, jbyteArray template, jint mode, jint length, jbyteArray key,
		jbyteArray output) {
	return templateOf(env, h, template, length, key, output);
}

FN(jlong, FP_1CreateEnrollHandle)(ARGS, jlong h, jbyte mode) {
	return NEW_HANDLE(calloc(1, sizeof(Enrollment)));
}

FN(jint, FP_1Enroll)(ARGS, jlong h, jlong eh, jbyteArray code, jbyteArray template) {
	u8 primary[FP_CODE_LENGTH], mean[FP_CODE_LENGTH];
	GET(code, FP_CODE_LENGTH, primary);
	return enroll(env, eh, primary, template, mean);
}

FN(jint, FP_1EnrollEx)(ARGS, jlong h, jlong eh, jbyteArray code, jbyteArray template,
		jint mode) {
	return CALL(FP_1Enroll)(env, self, h, eh, code, template);
}

FN(jint, FP_1EnrollEx_1Encrypted)(ARGS, jlong h, jlong eh, jbyteArray template,
		jint mode, jbyteArray key, jbyteArray output) {
	u8 primary[FP_CODE_LENGTH], mean[FP_CODE_LENGTH];
	jint r = codeOf(HANDLE(Connection, h), primary);
	if (r == OK && (r = enroll(env, eh, primary, template, mean)) == OK)
		xorWith(env, mean, FP_CODE_LENGTH, key, output);
	return r;
}

FN(jint, FP_1DestroyEnrollHandle)(ARGS, jlong h, jlong eh) {
	free(HANDLE(Enrollment, eh));
	return OK;
}

FN(jlong, FP_1CodeMatchEx)(ARGS, jlong h, jbyteArray code, jbyteArray template,
		jint securityLevel) {
	u8 primary[FP_CODE_LENGTH];
	GET(code, FP_CODE_LENGTH, primary);
	return score(env, OK, primary, template, securityLevel);
}

FN(jlong, FP_1ImageMatchEx)(ARGS, jlong h, jbyteArray template, jint securityLevel) {
	u8 primary[FP_CODE_LENGTH];
	return score(env, codeOf(HANDLE(Connection, h), primary), primary, template, securityLevel);
}

FN(jint, FP_1CodeMatch)(ARGS, jlong h, jbyteArray code, jbyteArray template,
		jint securityLevel) {
	return decide(CALL(FP_1CodeMatchEx)(env, self, h, code, template,
			securityLevel), securityLevel);
}

FN(jint, FP_1ImageMatch)(ARGS, jlong h, jbyteArray template, jint securityLevel) {
	return decide(CALL(FP_1ImageMatchEx)(env, self, h, template,
			securityLevel), securityLevel);
}

FN(jint, FP_1SaveISOminutia)(ARGS, jlong h, jstring fileName, jbyteArray minutia) {
	int n = (*env)->GetArrayLength(env, minutia);
	u8 *m = copyOf(env, minutia, n);
	jint r = writeFile(env, fileName, m, n);
	free(m);
	return r;
}

FN(jint, FP_1LoadISOminutia)(ARGS, jlong h, jstring fileName, jbyteArray minutia) {
	FILE *f = openFile(env, fileName, "rb");
	int n = (*env)->GetArrayLength(env, minutia);
	u8 *m;
	if (f == NULL)
		return FAIL;
	m = malloc(n + 1);
	n = fread(m, 1, n, f);
	fclose(f);
	SET(minutia, n, m);
	free(m);
	return OK;
}

FN(jint, FP_1SetPublicKey)(ARGS, jlong h, jbyteArray key, jint keyLength) {
	Connection *c = HANDLE(Connection, h);
	free(c->publicKey);
	c->publicKey = copyOf(env, key, keyLength);
	return OK;
}

FN(jint, FP_1SetSessionKey)(ARGS, jlong h, jbyteArray key) {
	Connection *c = HANDLE(Connection, h);
	free(c->sessionKey);
	c->sessionKeyLen = (*env)->GetArrayLength(env, key);
	c->sessionKey = copyOf(env, key, c->sessionKeyLen);
	return OK;
}

FN(jint, FP_1GetDeleteData)(ARGS, jlong h, jbyteArray input, jint inputLength,
		jbyteArray output, jintArray outputLength) {
	Connection *c = HANDLE(Connection, h);
	u8 *in;
	if (c->publicKey == NULL || c->sessionKey == NULL)
		return S_SECURITY_ERR;
	in = copyOf(env, input, inputLength);
	xorOut(env, in, inputLength, c->sessionKey, c->sessionKeyLen, output);
	(*env)->SetIntArrayRegion(env, outputLength, 0, 1, &inputLength);
	free(in);
	return OK;
}
