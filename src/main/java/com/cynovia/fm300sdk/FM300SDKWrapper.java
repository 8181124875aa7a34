/*
 * Extracts the bundled native libraries from the classpath into a temporary directory, loads them
 * with System.load, and exposes the loaded sensor library through one lazily created instance.
 * getInstance builds that instance on its first call. The constructor runs loadRelatedLibrary and
 * then makes one native call to prove linking worked, turning any failure into
 * LibraryLoadFailedException. The static currentDirectory records where the binaries were
 * deployed. The public int constants name return codes, position and density flags, security
 * levels and image sizes for use with the native calls.
 */
package com.cynovia.fm300sdk;

import java.awt.Canvas;
import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class FM300SDKWrapper {

	/**
	 * Set only by getInstance, and stays null until a constructor call completes without throwing.
	 */
	private static FM300SDKWrapper _instance = null;
	private static long _h_sensorconnect = -1;	
	/**
	 * Loaded in this order. The last entry is handled differently in loadRelatedLibrary, where it
	 * keeps its temp-file name, so the wrapper library must stay the final element.
	 */
	private static final String[] defaultLibarys = new String[] { 
		"fpImgQ.dll",
		"fm300drv.dll",
		"fm300api.dll",
		"FM300SDKWrapper.dll"	
	};	
	/**
	 * Set to the deployment directory when the first bundled library is found, and holds that same
	 * directory for the rest of the run.
	 */
	private static File currentDirectory = null;
	private static SensorConnectFailedException SCFException = new SensorConnectFailedException(
			"\r\nFailed to connect to Acme-Bio supported sensors\r\nPlease plug-in your sensor\r\n" +
						"If you have any problem about the sensor! Please contact sales@mail.acmebio.example");		
	/*
	 * Static Integers for return values
	 */
	/**
	 * OK 0;
	 */
	public static final int OK = 0;
	/**
	 * FAIL -1;
	 */
	public static final int FAIL = -1;
	/**
	 * CALCELLED -1;
	 */
	public static final int CALCELLED = -1;
	/**
	 * MEM_ERR -3;
	 */
	public static final int S_MEM_ERR = -3;			 
	/**
	 * KEYCARD_CHECK_FAIL -10;
	 */
	public static final int S_KEYCARD_CHECK_FAIL = -10;
	/**
	 * FPSET_INVALID -21;
	 */
	public static final int S_FPSET_INVALID = -21;
	/**
	 * FPCODE_INVALID -22;
	 */
	public static final int S_FPCODE_INVALID = -22;
	/**
	 * FP_INVALID -23;
	 */
	public static final int S_FP_INVALID = -23;
	/**
	 * SECURITY_ERR -24;
	 */
	public static final int S_SECURITY_ERR = -24;
	/**
	 * VALID 1;
	 */
	public static final int S_VALID = 1;
	/**
	 * INVALID 255;
	 */
	public static final int S_INVALID = 255;
	/**
	 * U_LEFT -41;
	 */
	public static final int U_LEFT = -41;
	/**
	 * U_RIGHT -42;
	 */
	public static final int U_RIGHT = -42;
	/**
	 * U_UP -43;
	 */
	public static final int U_UP = -43;
	/**
	 * U_DOWN -44;
	 */
	public static final int U_DOWN = -44;		
	/**
	 * POSITION_CHECK_MASK 0x2F00;	 
	 */
	public static final int U_POSITION_CHECK_MASK = 0x2F00;
	/**
	 * POSITION_NO_FP 0x2000;
	 */
	public static final int U_POSITION_NO_FP = 0x2000;
	/**
	 * POSITION_TOO_LOW 0x0100;
	 */
	public static final int U_POSITION_TOO_LOW = 0x0100;
	/**
	 * POSITION_TOO_TOP 0x0200;
	 */
	public static final int U_POSITION_TOO_TOP = 0x0200;
	/**
	 * POSITION_TOO_RIGHT 0x0400;
	 */
	public static final int U_POSITION_TOO_RIGHT = 0x0400;
	/**
	 * POSITION_TOO_LEFT 0x0800;
	 */
	public static final int U_POSITION_TOO_LEFT = 0x0800;
	/**
	 * POSITION_TOO_LOW_RIGHT 0x0500;
	 */
	public static final int U_POSITION_TOO_LOW_RIGHT = 0x0500;
	/**
	 * POSITION_TOO_LOW_LEFT 0x0900;
	 */
	public static final int U_POSITION_TOO_LOW_LEFT = 0x0900;
	/**
	 * POSITION_TOO_TOP_RIGHT 0x600;
	 */
	public static final int U_POSITION_TOO_TOP_RIGHT = 0x600;
	/**
	 * POSITION_TOO_TOP_LEFT 0x0A00;
	 */
	public static final int U_POSITION_TOO_TOP_LEFT = 0x0A00;
	/**
	 * POSITION_OK 0x0;
	 */
	public static final int U_POSITION_OK = 0x0;
	/**
	 * DENSITY_CHECK_MASK 0xE0;
	 */
	public static final int U_DENSITY_CHECK_MASK = 0xE0;
	/**
	 * DENSITY_TOO_DARK 0x20;
	 */
	public static final int U_DENSITY_TOO_DARK = 0x20;
	/**
	 * DENSITY_TOO_LIGHT 0x40;
	 */
	public static final int U_DENSITY_TOO_LIGHT = 0x40;
	/**
	 * DENSITY_LITTLE_LIGHT 0x60;
	 */
	public static final int U_DENSITY_LITTLE_LIGHT = 0x60;
	/**
	 * DENSITY_AMBIGUOUS 0x80;	 
	 */
	public static final int U_DENSITY_AMBIGUOUS = 0x80;
	/**
	 * NOT_YET - 32;
	 */
	public static final int U_NOT_YET = -32;	
	/**
	 * CLASS_A 0x41 'A'
	 */
	public static final int U_CLASS_A = 0x41;
	/**
	 * CLASS_B 0x42 'B'
	 */
	public static final int U_CLASS_B = 0x42;
	/**
	 * CLASS_C 0x43 'C'
	 */
	public static final int U_CLASS_C = 0x43;
	/**
	 * CLASS_D 0x44 'D'
	 */
	public static final int U_CLASS_D = 0x44;		
	/**
	 * CLASS_E 0x45 'E'
	 */
	public static final int U_CLASS_E = 0x45;
	/**
	 * SECURITY_A 1;
	 */
	public static final int SECURITY_A = 1;	
	/**
	 * SECURITY_B 2;
	 */
	public static final int SECURITY_B = 2;
	/**
	 * SECURITY_C 3;
	 */
	public static final int SECURITY_C = 3;
	/**
	 * SECURITY_D 4;
	 */
	public static final int SECURITY_D = 4;
	/**
	 * SECURITY_E 5;
	 */
	public static final int SECURITY_E = 5;	
	/**
	 * LARGE 10;
	 */
	public static final int LARGE = 10;	
	/**
	 * SMALL 11;
	 */
	public static final int SMALL = 11;
	/**
	 * RAW 12;
	 */
	public static final int RAW = 12;
	/**
	 * BMP 13;
	 */
	public static final int BMP = 13;	
	/**
	 * ISO 0;
	 */
	public static final int ISO = 0;	
	/**
	 * GRAY_IMAGE 8;
	 */
	public static final int GRAY_IMAGE = 8;		
	/**
	 * BIN_IMAGE 1;
	 */
	public static final int BIN_IMAGE = 1;	
	/**
	 * GRAY_LEVEL 256;
	 */
	public static final int GRAY_LEVEL = 256;
	/**
	 * GRAY_STEP 1;
	 */
	public static final int GRAY_STEP = 1;	
	/**
	 * DEFAULT_MODE 0;
	 */
	public static final int DEFAULT_MODE = 0;
	/**
	 * FP_CODE_LENGTH 512;
	 */
	public static final int FP_CODE_LENGTH = 512;
	/**
	 * ISO_HEADER_LEN 46;
	 */
	public static final int ISO_HEADER_LEN = 46;
	/**
	 * Width 256;
	 */
	public static final int Width = 256;
	/**
	 * Height 324;
	 */
	public static final int Height = 324;
	/**
	 * Bits_per_Pixel 8;
	 */
	public static final int Bits_per_Pixel = 8;			
	
	private static final void showDbgMsg(Object o) {
		System.out.println(o);
	}	
	/**
	 * Copies each listed library from the "lib/" resource folder beside this class into a temp
	 * file, moves it into a fixed subdirectory of the system temp directory, and loads it by
	 * absolute path. Resources that are absent are skipped without error. The loop stops at the
	 * first fatal failure, and the method then throws LibraryLoadFailedException with the last
	 * recorded cause. An UnsatisfiedLinkError is fatal only when no file with the library's own
	 * name exists in the target directory.
	 */
	private static void loadRelatedLibrary()
			throws LibraryLoadFailedException {		
		Iterator<String> it = null;
		String filename = null;
		ArrayList<String> lstLibs = new ArrayList<String>();
		Throwable tempEx = null;
		// Copied into a list so the iterator below can stop early once loadStatus turns fatal.
		for (int i = 0; i < defaultLibarys.length; i++) {
			lstLibs.add(defaultLibarys[i]);
		}
		// Chunk buffer for copying resources; its size only changes how many reads a copy takes.
		byte readBuff[] = new byte[10000];
		File tempFile = null;
		File targetFile = null;
		InputStream input = null;
		FileOutputStream output = null;
		int readNum = 0;
		int loadStatus = 0; // 0: normal, -1: can't load those libraries!
		String tmpAbsFilePath = null;
		String targetFilePath = null;
		it = lstLibs.iterator();
		// Ends after the first fatal error; a non-fatal link error leaves loadStatus at 0 and
		// moves on to the next library.
		while (it.hasNext() && (loadStatus == 0)) {
			filename = it.next();
			input = FM300SDKWrapper.class.getResourceAsStream("lib/" + filename);
			if(input != null){
				try {
					// The temp file name starts with the library name, so cutting the path at that
					// name below yields the temp directory.
					tempFile = File.createTempFile(filename, null);
					tempFile.deleteOnExit(); // Set this temp file remove on
												// exit!
					if (targetFilePath == null) {
						// decide which target directory to deploy these binaries of sensor!
						tmpAbsFilePath = tempFile.getAbsolutePath();
						// Example: for a temp path ending in "Temp/fpImgQ.dll12345.tmp", cutting
						// at the last "fpImgQ.dll" leaves the path up to "Temp/", and the fixed
						// subdirectory name is appended to it.
						targetFilePath = tmpAbsFilePath.substring(0, tmpAbsFilePath.lastIndexOf(filename));
						targetFilePath = targetFilePath + "STARTEK_FM300" + "/";
						// Decided only for the first library found; every later library reuses
						// targetFilePath.
						File tmpDir = new File(targetFilePath);
						tmpDir.deleteOnExit(); // Set this temp directory remove on exit!			
						currentDirectory = tmpDir;							
						// check target path existed! or make a new one!
						if (!(tmpDir.exists() && tmpDir.isDirectory())) {
							// Creates the directory along with any missing parent directories.
							tmpDir.mkdirs();
						} else {
							// clear out files left in the existing directory
							if ((currentDirectory != null) && (currentDirectory.isDirectory())) {
								try {
									// Deletes each entry already in the existing directory; a
									// failed delete is ignored, and any exception silently stops
									// the clearing.
									File[] currentFiles = currentDirectory.listFiles();
									for (int i = 0; i < currentFiles.length; i++) {
										currentFiles[i].delete();
									}
								} catch (Exception e) {
								}
							}
						}
					}				
					// Streams the resource into the temp file in buffer-sized chunks until read
					// returns -1.
					output = new FileOutputStream(tempFile);
					readNum = input.read(readBuff);
					while (readNum != -1) {
						output.write(readBuff, 0, readNum);
						readNum = input.read(readBuff);
					}
					output.close();
					input.close();
					// Every library except the last listed entry is given its own name in the
					// target directory.
					if (filename.compareTo(defaultLibarys[defaultLibarys.length - 1]) != 0) {
						targetFile = new File(targetFilePath + filename);
						targetFile.deleteOnExit();
						try {
							// Any existing file is removed first, because renameTo may fail when
							// the target name is taken.
							if (targetFile.exists()) {
								targetFile.delete();
							}
							// If the move fails, the fresh copy is loaded under its temp name,
							// never a file that already has that name.
							if (!tempFile.renameTo(targetFile)) {
								targetFile = tempFile;
							}
						} catch (Exception e) {
						}
						System.load(targetFile.getAbsolutePath());					
					} else {
						// The last library keeps its temp-file name but is placed inside the
						// target directory.
						targetFile = new File(targetFilePath + tempFile.getName());
						tempFile.renameTo(targetFile);
						System.load(targetFile.getAbsolutePath());
					}
				} catch (UnsatisfiedLinkError uE) {						
					// The link failure is kept as the cause, but it ends the loop only if no file
					// named after the library exists in the target directory.
					tempEx = uE;
					File f = new File(targetFilePath + filename);
					if (!f.exists()) {
						loadStatus = -1;
					}						
				} catch (Exception e) {
					// Any other exception, such as an I/O failure while copying, is always fatal.
					e.printStackTrace();						
					tempEx = e;
					loadStatus = -1;
				} finally {
					// Closes the streams again in case an exception left them open; closing a
					// stream a second time after success has no effect.
					try {
						if (output != null)
							output.close();
						if (input != null)
							input.close();
					} catch (IOException e) {

					}
					try {
						// tmpAbsFilePath is assigned only for the first library found, so every
						// pass checks that same path.
						File tempCurrentFile = new File(tmpAbsFilePath);
						if (tempCurrentFile.exists()) {
							tempCurrentFile.delete();
						}
					} catch (Exception e) {

					}
				}			
			}
		} //while
		// lstLibs.toString() puts every configured library in the message, not only the one that
		// failed.
		if (loadStatus == -1) { // can't load those libraries!
			String msg = "Can't load those librarys " + lstLibs.toString();
			if(tempEx != null) {
				throw new LibraryLoadFailedException(msg, tempEx);
			} else {
				throw new LibraryLoadFailedException(msg);
			}				
		}
	}	
	/**
	 * Loads the libraries, then calls a native method with handle 0 as a probe. If the wrapper
	 * library did not link, this throws UnsatisfiedLinkError, which is rethrown as
	 * LibraryLoadFailedException.
	 */
	private FM300SDKWrapper() throws SensorConnectFailedException, LibraryLoadFailedException {
		loadRelatedLibrary();
		// a native call fails here if the libraries are not linked
		try {
			FP_DisconnectCaptureDriver(0);
		} catch (UnsatisfiedLinkError uE) {			
			throw new LibraryLoadFailedException(uE);
		} catch (Exception e) {
			throw new LibraryLoadFailedException(e);
		}
	}

	/**
	 * Returns the shared instance, loading the native libraries on first use.
	 */
	public static synchronized FM300SDKWrapper getInstance() throws SensorConnectFailedException, LibraryLoadFailedException {		
		// If construction throws, _instance stays null and the next call runs the whole load
		// again; synchronized keeps two threads from loading at the same time.
		if (_instance == null)
			_instance = new FM300SDKWrapper();
		return _instance;
	}

	/**
	 * Releases connection handle 0 when the instance is garbage-collected.
	 */
	protected void finalize() throws Throwable {
		FP_DisconnectCaptureDriver(0);
		super.finalize();
	}

	/**
	 * The native methods are synchronized on the single instance, so only one native call runs at
	 * a time. Their int results are compared against the constants above, for example OK 0 and
	 * FAIL -1.
	 */
	public synchronized native long FP_ConnectCaptureDriver(int driverIndex)
			throws Exception;

	public synchronized native void FP_DisconnectCaptureDriver(long connectHandle);

	public synchronized native int FP_Snap(long connectHandle) throws Exception;

	public synchronized native long FP_CreateCaptureHandle(long connectHandle)
			throws Exception;

	public synchronized native int FP_Capture(long connectHandle, long captureHandle)
			throws Exception;

	public synchronized native int FP_DestroyCaptureHandle(long connectHandle, long captureHandle);

	public synchronized native int FP_GetPrimaryCode(long connectHandle, byte[] code)
			throws Exception;

	public synchronized native int FP_GetTemplate(long connectHandle, byte[] template,
			int mode, int length) throws Exception;

	public synchronized native int FP_GetEncryptedTemplate(long connectHandle,
			byte[] template, int mode, int length, byte[] key, byte[] output)
			throws Exception;

	public synchronized native long FP_CreateImageHandle(long connectHandle, byte mode,
			int size) throws Exception;

	public synchronized native int FP_GetImage(long connectHandle, long imageHandle)
			throws Exception;

	public synchronized native int FP_DestroyImageHandle(long connectHandle, long imageHandle);

	public synchronized native long FP_CreateEnrollHandle(long connectHandle, byte mode)
			throws Exception;

	public synchronized native int FP_Enroll(long connectHandle, long enrollHandle, byte[] code,
			byte[] template) throws Exception;

	public synchronized native int FP_EnrollEx(long connectHandle, long enrollHandle,
			byte[] code, byte[] template, int mode) throws Exception;

	public synchronized native int FP_EnrollEx_Encrypted(long connectHandle, long enrollHandle,
			byte[] template, int mode, byte[] key, byte[] output) throws Exception;

	public synchronized native int FP_DestroyEnrollHandle(long connectHandle, long enrollHandle);

	public synchronized native int FP_ImageMatch(long connectHandle, byte[] template,
			int securityLevel) throws Exception;

	public synchronized native int FP_CodeMatch(long connectHandle, byte[] code,
			byte[] template, int securityLevel) throws Exception;

	public synchronized native long FP_ImageMatchEx(long connectHandle, byte[] template,
			int securityLevel) throws Exception;

	public synchronized native long FP_CodeMatchEx(long connectHandle, byte[] code,
			byte[] template, int securityLevel) throws Exception;

	public synchronized native int FP_CheckBlank(long connectHandle) throws Exception;

	public synchronized native int FP_Diagnose(long connectHandle) throws Exception;

	public synchronized native int FP_SaveImage(long connectHandle, long imageHandle, int format,
			String fileName) throws Exception;

	public synchronized native int FP_SaveISOImage(long connectHandle, long imageHandle,
			int format, String fileName, byte position, byte impression) throws Exception;

	public synchronized native int FP_DisplayImage(long connectHandle, Canvas canvas,
			long imageHandle, int x, int y, short width, short height)
			throws Exception;

	public synchronized native int FP_GetImageDimension(long imageHandle, short[] dimension)
			throws Exception;

	public synchronized native int FP_GetImageData(long imageHandle, byte[] data,
			short width, short height) throws Exception;

	public synchronized native int FP_SaveISOminutia(long connectHandle, String fileName,
			byte[] minutia) throws Exception;

	public synchronized native int FP_LoadISOminutia(long connectHandle, String fileName,
			byte[] minutia) throws Exception;

	public synchronized native Image createimage(byte[] databuf, int w, int h)
			throws Exception;

	public synchronized native int FP_RawDataToBMP(byte[] raw, short width,
			short height, byte[] bmp) throws Exception;

	public synchronized native int FP_RawtoISOimage(long connectHandle, byte[] raw,
			short width, short height, byte position, byte impression, byte[] iso)
			throws Exception;

	public synchronized native int FP_GetImageQuality(long imageHandle)
			throws Exception;

	public synchronized native int FP_SetPublicKey(long connectHandle, byte[] key,
			int keyLength) throws Exception;

	public synchronized native int FP_SetSessionKey(long connectHandle, byte[] key)
			throws Exception;

	public synchronized native int FP_GetDeleteData(long connectHandle, byte[] input,
			int inputLength, byte[] output, int[] outputLength) throws Exception;

	public synchronized native int FP_SetLowSpeed() throws Exception;

	public synchronized native int FP_printf(String message) throws Exception;

}
