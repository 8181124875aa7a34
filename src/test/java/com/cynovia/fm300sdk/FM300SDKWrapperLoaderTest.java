/*
 * Checks how FM300SDKWrapper.getInstance() loads its native libraries. In the test's own class
 * loader, repeated calls must return one shared instance. loadFailure defines the class again in a
 * fresh URLClassLoader so that its static loading runs again on a chosen classpath. It then
 * requires that the call fail with LibraryLoadFailedException.
 */
package com.cynovia.fm300sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FM300SDKWrapperLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void getInstanceLoadsTheBundledLibraryOnce() throws Exception {
		FM300SDKWrapper sdk = FM300SDKWrapper.getInstance();
		assertSame(sdk, FM300SDKWrapper.getInstance());
		sdk.FP_DisconnectCaptureDriver(0);
	}

	/** getInstance() in a class loader of its own over the main classes and these folders: what it threw */
	private static Throwable loadFailure(File... more) throws Exception {
		URL[] urls = new URL[more.length + 1];
		// The main classes come first, and each extra folder is appended after them.
		urls[0] = new File("target/classes").toURI().toURL();
		for (int i = 0; i < more.length; i++)
			urls[i + 1] = more[i].toURI().toURL();
		// With a null parent, the wrapper class is defined anew from these URLs instead of being
		// taken from the test's loader, so its static state and library loading start over.
		try (URLClassLoader loader = new URLClassLoader(urls, null)) {
			loader.loadClass(FM300SDKWrapper.class.getName()).getMethod("getInstance").invoke(null);
		} catch (InvocationTargetException e) {
			// The exception class comes from the other loader and is a different Class from the
			// test's own, so only the name can be compared.
			assertEquals(LibraryLoadFailedException.class.getName(), e.getCause().getClass().getName());
			return e.getCause();
		}
		throw new AssertionError("getInstance() loaded");
	}

	@Test
	public void noBundledLibraryFailsTheProbe() throws Exception {
		// With only target/classes on the path, the underlying cause must be an
		// UnsatisfiedLinkError.
		assertTrue(loadFailure().getCause() instanceof UnsatisfiedLinkError);
	}

	@Test
	public void aLibraryThatCannotBeLoadedFailsWithTheirNames() throws Exception {
		// The four bytes placed at the wrapper library's resource path are not a loadable library.
		File lib = new File(tmp.getRoot(), "com/cynovia/fm300sdk/lib/FM300SDKWrapper.dll");
		lib.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(lib)) {
			out.write(new byte[] { 1, 2, 3, 4 });
		}
		// The message must list all four library names, in this order.
		assertEquals("Can't load those librarys [fpImgQ.dll, fm300drv.dll, fm300api.dll, FM300SDKWrapper.dll]",
				loadFailure(tmp.getRoot()).getMessage());
	}
}
