/*
 * Exercises the wrapper's capture, image, template, match and key calls against a sensor that
 * reads its finger from the file named by the FM300_SENSOR environment variable. Each test
 * connects in connect() and disconnects in disconnect(), which also deletes that file so no finger
 * carries over between tests. snap() writes a picture into the file before calling FP_Snap, and
 * code() and image() build on it, so a picture must be snapped before codes or images are taken.
 */
package com.cynovia.fm300sdk;

import static com.cynovia.fm300sdk.FM300SDKWrapper.*;
import static org.junit.Assert.*;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The wrapper's jobs on the sensor stand-in, which reads the finger from the file FM300_SENSOR names.
 */
public class FM300SDKWrapperTest {

	/**
	 * new File(null) throws NullPointerException, so without FM300_SENSOR this class cannot even
	 * be initialised.
	 */
	private static final File SENSOR = new File(System.getenv("FM300_SENSOR"));
	/** a finger with grey rising from left to right, and another: the same mirrored */
	private static final byte[] FINGER = finger(0, 1), OTHER = finger(255, -1);
	/**
	 * The number of bytes in one full-size picture, one per pixel.
	 */
	private static final int N = Width * Height;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private FM300SDKWrapper sdk;
	private long h;

	private static byte[] finger(int grey, int step) {
		byte[] pic = new byte[Width * Height];
		for (int i = 0; i < pic.length; i++)
			pic[i] = (byte) (grey + step * (i % Width));
		return pic;
	}

	/** puts the finger on the sensor and snaps it */
	private int snap(byte[] pic) throws Exception {
		// FileOutputStream truncates the file, so each snap replaces the previous finger
		// completely.
		try (FileOutputStream out = new FileOutputStream(SENSOR)) {
			out.write(pic);
		}
		return sdk.FP_Snap(h);
	}

	private byte[] code(byte[] pic) throws Exception {
		byte[] code = new byte[FP_CODE_LENGTH];
		assertEquals(U_POSITION_OK, snap(pic));
		assertEquals(OK, sdk.FP_GetPrimaryCode(h, code));
		return code;
	}

	private long image(int mode, int size) throws Exception {
		long ih = sdk.FP_CreateImageHandle(h, (byte) mode, size);
		assertEquals(OK, sdk.FP_GetImage(h, ih));
		return ih;
	}

	@Before
	public void connect() throws Exception {
		sdk = FM300SDKWrapper.getInstance();
		h = sdk.FP_ConnectCaptureDriver(0);
	}

	@After
	public void disconnect() {
		sdk.FP_DisconnectCaptureDriver(h);
		SENSOR.delete();
	}

	@Test
	public void connectGivesALiveHandle() throws Exception {
		assertNotEquals(0, h);
		assertEquals(OK, sdk.FP_Diagnose(h));
		// Handle 0 is not a connected driver, so diagnosis fails on it.
		assertEquals(FAIL, sdk.FP_Diagnose(0));
	}

	@Test
	public void connectWithoutASensorFails() throws Exception {
		// A process cannot remove a variable from its own environment, so Example runs in a child
		// JVM without FM300_SENSOR. Its stack trace, merged into stdout, is read whole because the
		// \A delimiter makes the entire stream one token.
		ProcessBuilder example = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/classes" + File.pathSeparator + "target/test-classes", Example.class.getName(), "verify", "x");
		example.environment().remove("FM300_SENSOR");
		Scanner out = new Scanner(example.redirectErrorStream(true).start().getInputStream()).useDelimiter("\\A");
		assertTrue(out.next().contains("SensorConnectFailedException: \r\nFailed to connect"));
	}

	@Test
	public void captureReadsTheFingerOrNone() throws Exception {
		assertEquals(U_POSITION_OK, snap(FINGER));
		long ch = sdk.FP_CreateCaptureHandle(h);
		assertEquals(U_POSITION_OK, sdk.FP_Capture(h, ch));
		// Deleting the file takes the finger away, so both Capture and CheckBlank must report that
		// no finger is present.
		SENSOR.delete();
		assertEquals(U_POSITION_NO_FP, sdk.FP_Capture(h, ch));
		assertEquals(U_POSITION_NO_FP, sdk.FP_CheckBlank(h));
		sdk.FP_DestroyCaptureHandle(h, ch);
	}

	@Test
	public void imagesHoldThePicture() throws Exception {
		snap(FINGER);
		long large = image(GRAY_IMAGE, LARGE), small = image(BIN_IMAGE, SMALL);
		short[] dim = new short[2];
		byte[] data = new byte[N];
		sdk.FP_GetImageDimension(large, dim);
		assertArrayEquals(new short[] { Width, Height }, dim);
		assertEquals(OK, sdk.FP_GetImageData(large, data, dim[0], dim[1]));
		assertArrayEquals(FINGER, data);
		assertEquals(U_CLASS_A, sdk.FP_GetImageQuality(large));
		sdk.FP_GetImageDimension(small, dim);
		assertArrayEquals(new short[] { Width / 2, Height / 2 }, dim);
		// Asking the half-size image for full-size data must fail rather than fill the buffer.
		assertEquals(FAIL, sdk.FP_GetImageData(small, data, (short) Width, (short) Height));
		sdk.FP_GetImageData(small, data, dim[0], dim[1]);
		assertArrayEquals(new byte[] { 0, (byte) 255 }, Arrays.copyOfRange(data, 63, 65));
	}

	@Test
	public void picturesAreShown() throws Exception {
		BufferedImage img = (BufferedImage) sdk.createimage(FINGER, Width, Height);
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, img.getType());
		// Each grey value equals its column here, so the pixel at x = 200 is 200.
		assertEquals(200, img.getRaster().getSample(200, 10, 0));
		final BufferedImage shown = new BufferedImage(Width, Height, BufferedImage.TYPE_BYTE_GRAY);
		// This canvas hands out the graphics of the buffered image, so the test can read back what
		// FP_DisplayImage drew.
		Canvas canvas = new Canvas() {
			public Graphics getGraphics() {
				return shown.getGraphics();
			}
		};
		snap(FINGER);
		long ih = image(GRAY_IMAGE, LARGE);
		assertEquals(OK, sdk.FP_DisplayImage(h, canvas, ih, 0, 0, (short) Width, (short) Height));
		assertEquals(200, shown.getRaster().getSample(200, 10, 0));
		assertEquals(FAIL, sdk.FP_DisplayImage(h, new Canvas(), ih, 0, 0, (short) Width, (short) Height));
	}

	@Test
	public void picturesAreSavedAndConverted() throws Exception {
		snap(FINGER);
		long ih = image(GRAY_IMAGE, LARGE);
		File raw = tmp.newFile(), bmp = tmp.newFile(), iso = tmp.newFile();
		assertEquals(OK, sdk.FP_SaveImage(h, ih, RAW, raw.getPath()));
		assertEquals(OK, sdk.FP_SaveImage(h, ih, BMP, bmp.getPath()));
		assertEquals(OK, sdk.FP_SaveISOImage(h, ih, ISO, iso.getPath(), (byte) 2, (byte) 0));
		// Passing the folder itself as the file path must make saving in ISO format through
		// FP_SaveImage fail.
		assertEquals(FAIL, sdk.FP_SaveImage(h, ih, ISO, tmp.getRoot().getPath()));
		assertArrayEquals(FINGER, Files.readAllBytes(raw.toPath()));

		// The extra 2000 bytes leave room for the file header ahead of the N picture bytes.
		byte[] out = new byte[2000 + N];
		int n = sdk.FP_RawDataToBMP(FINGER, (short) Width, (short) Height, out);
		assertEquals(1078 + N, n);
		assertArrayEquals(Files.readAllBytes(bmp.toPath()), Arrays.copyOf(out, n));
		// BMP stores rows bottom-up, so the first stored row is the picture's last row, and its
		// byte 7 equals FINGER[N - Width + 7].
		assertEquals(FINGER[N - Width + 7], out[1078 + 7]);

		n = sdk.FP_RawtoISOimage(h, FINGER, (short) Width, (short) Height, (byte) 2, (byte) 0, out);
		assertEquals(ISO_HEADER_LEN + N, n);
		assertEquals("FIR\0" + "010\0", new String(out, 0, 8, "US-ASCII"));
		assertEquals(FINGER[300], out[ISO_HEADER_LEN + 300]);
		// Converting in memory with the same 2 and 0 arguments must give exactly the bytes that
		// FP_SaveISOImage wrote.
		assertArrayEquals(Arrays.copyOf(out, n), Files.readAllBytes(iso.toPath()));
	}

	@Test
	public void codesTellFingersApart() throws Exception {
		byte[] code = code(FINGER), output = new byte[FP_CODE_LENGTH], key = { 5, 6, 7 };
		// Codes are repeatable for one picture and differ for the mirrored one.
		assertArrayEquals(code, code(FINGER));
		assertFalse(Arrays.equals(code, code(OTHER)));
		// A flat picture with step 0 counts as no finger, and FP_GetPrimaryCode then refuses with
		// S_FP_INVALID.
		assertEquals(U_POSITION_NO_FP, snap(finger(200, 0)));
		assertEquals(S_FP_INVALID, sdk.FP_GetPrimaryCode(h, code));

		byte[] template = new byte[FP_CODE_LENGTH], encrypted = new byte[FP_CODE_LENGTH];
		snap(FINGER);
		assertEquals(OK, sdk.FP_GetTemplate(h, template, DEFAULT_MODE, FP_CODE_LENGTH));
		assertEquals(OK, sdk.FP_GetEncryptedTemplate(h, encrypted, DEFAULT_MODE, FP_CODE_LENGTH, key, output));
		// The encrypted-template buffer receives the plain template. The output buffer receives it
		// XORed with the repeating 3-byte key, so output[4] equals template[4] ^ 6.
		assertArrayEquals(template, encrypted);
		for (int i = 0; i < FP_CODE_LENGTH; i++)
			assertEquals(template[i], output[i] ^ key[i % 3]);
	}

	@Test
	public void enrollTakesThreeCaptures() throws Exception {
		byte[] code = code(FINGER), template = new byte[FP_CODE_LENGTH], output = new byte[FP_CODE_LENGTH];
		long eh = sdk.FP_CreateEnrollHandle(h, (byte) DEFAULT_MODE);
		// The first two FP_Enroll calls give U_NOT_YET and the third gives OK. Because the same
		// code is fed three times, the template equals that code.
		assertEquals(U_NOT_YET, sdk.FP_Enroll(h, eh, code, template));
		assertEquals(U_NOT_YET, sdk.FP_Enroll(h, eh, code, template));
		assertEquals(OK, sdk.FP_Enroll(h, eh, code, template));
		assertArrayEquals(code, template);
		sdk.FP_DestroyEnrollHandle(h, eh);

		eh = sdk.FP_CreateEnrollHandle(h, (byte) DEFAULT_MODE);
		// The encrypted variant also finishes on its third call, and its output must stay all
		// zero.
		for (int i = 0; i < 3; i++)
			assertEquals(i < 2 ? U_NOT_YET : OK, sdk.FP_EnrollEx_Encrypted(h, eh, template, 0, code, output));
		assertArrayEquals(new byte[FP_CODE_LENGTH], output);
	}

	@Test
	public void matchTellsTheSameFingerFromAnother() throws Exception {
		byte[] other = code(OTHER), template = code(FINGER);
		assertEquals(OK, sdk.FP_ImageMatch(h, template, SECURITY_C));
		// The same finger scores 100, while the mirrored finger must fail at SECURITY_C and score
		// between 0 and 88 at SECURITY_A.
		assertEquals(100, sdk.FP_ImageMatchEx(h, template, SECURITY_C));
		assertEquals(FAIL, sdk.FP_CodeMatch(h, other, template, SECURITY_C));
		long score = sdk.FP_CodeMatchEx(h, other, template, SECURITY_A);
		assertTrue(score >= 0 && score < 89);
		// Levels outside SECURITY_A to SECURITY_E are refused with S_SECURITY_ERR, by both code
		// and image matching.
		assertEquals(S_SECURITY_ERR, sdk.FP_CodeMatch(h, template, template, SECURITY_A - 1));
		assertEquals(S_SECURITY_ERR, sdk.FP_ImageMatchEx(h, template, SECURITY_E + 1));
	}

	@Test
	public void isoMinutiaeAreStoredAndLoaded() throws Exception {
		// The buffer is picture-sized because OTHER, a whole picture, is what gets stored and must
		// come back byte for byte.
		byte[] loaded = new byte[N];
		File file = tmp.newFile();
		assertEquals(OK, sdk.FP_SaveISOminutia(h, file.getPath(), OTHER));
		assertEquals(OK, sdk.FP_LoadISOminutia(h, file.getPath(), loaded));
		assertArrayEquals(OTHER, loaded);
		// Appending "x" names a file that does not exist, so loading fails.
		assertEquals(FAIL, sdk.FP_LoadISOminutia(h, file.getPath() + "x", loaded));
	}

	@Test
	public void deleteDataNeedsBothKeys() throws Exception {
		byte[] input = { 1, 2, 3 }, output = new byte[3];
		int[] length = new int[1];
		sdk.FP_SetSessionKey(h, new byte[] { 8, 4 });
		// A session key alone is not enough. The call must fail until a public key is also set.
		assertEquals(S_SECURITY_ERR, sdk.FP_GetDeleteData(h, input, 3, output, length));
		sdk.FP_SetPublicKey(h, input, 2);
		assertEquals(OK, sdk.FP_GetDeleteData(h, input, 3, output, length));
		// Each output byte combines input[i] with session-key byte i % 2: 1 and 8 give 9, 2 and 4
		// give 6, 3 and 8 give 11. The output length of 3 comes back in length[0].
		assertArrayEquals(new byte[] { 9, 6, 11 }, output);
		assertEquals(3, length[0]);
	}
}
