/*
 * Runs a command-line demo against the fingerprint sensor through the FM300SDKWrapper singleton.
 * It connects to the capture driver once, and a finally block always disconnects that handle, even
 * after an early return. Enrolling repeats capture, primary-code extraction and FP_Enroll until
 * the enroll handle stops answering U_NOT_YET, then writes the template and a BMP of the last
 * capture. Verifying takes one capture and compares it with a stored template.
 */
package com.cynovia.fm300sdk;

import static com.cynovia.fm300sdk.FM300SDKWrapper.*;

/**
 * Example: "enroll <template file> <bmp file>" enrolls the finger on the sensor from three captures,
 * "verify <template file>" matches the finger on the sensor against a stored template.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		FM300SDKWrapper sdk = FM300SDKWrapper.getInstance();
		long h = sdk.FP_ConnectCaptureDriver(0);
		byte[] code = new byte[FP_CODE_LENGTH], template = new byte[FP_CODE_LENGTH];
		try {
			if (args[0].equals("enroll")) {
				long eh = sdk.FP_CreateEnrollHandle(h, (byte) DEFAULT_MODE);
				int r = U_NOT_YET;
				// FP_Enroll reports U_NOT_YET while it still wants captures, so the loop ends on
				// the first other result, success or failure alike.
				while (r == U_NOT_YET) {
					// With no finger the method returns here, but the finally block below still
					// disconnects the driver handle.
					if (!snap(sdk, h))
						return;
					sdk.FP_GetPrimaryCode(h, code);
					r = sdk.FP_Enroll(h, eh, code, template);
				}
				sdk.FP_DestroyEnrollHandle(h, eh);
				sdk.FP_SaveISOminutia(h, args[1], template);
				// The image handle reads the last capture from the loop, so the saved picture is
				// the third finger that was enrolled.
				long ih = sdk.FP_CreateImageHandle(h, (byte) GRAY_IMAGE, LARGE);
				sdk.FP_GetImage(h, ih);
				sdk.FP_SaveImage(h, ih, BMP, args[2]);
				sdk.FP_printf("Template saved to " + args[1] + ", picture to " + args[2] + ", quality class "
						+ (char) sdk.FP_GetImageQuality(ih));
				sdk.FP_DestroyImageHandle(h, ih);
			} else if (snap(sdk, h)) {
				sdk.FP_LoadISOminutia(h, args[1], template);
				sdk.FP_printf("Score " + sdk.FP_ImageMatchEx(h, template, SECURITY_C) + ": "
						+ (sdk.FP_ImageMatch(h, template, SECURITY_C) == OK ? "match" : "no match"));
			}
		} finally {
			sdk.FP_DisconnectCaptureDriver(h);
		}
	}

	private static boolean snap(FM300SDKWrapper sdk, long h) throws Exception {
		sdk.FP_printf("Capturing the finger on the sensor");
		// Every FP_Snap result except U_POSITION_NO_FP counts as a capture, including results that
		// are not U_POSITION_OK.
		if (sdk.FP_Snap(h) != U_POSITION_NO_FP)
			return true;
		sdk.FP_printf("No finger on the sensor.");
		return false;
	}
}
