/*
 * Runs GetProductVersion, GetSnifferState and FixupConfigFiles, in that order, against an
 * InstallerProxy built over an installed root. It then checks the installer variables they set and
 * the config files they rewrite. A second test sets JRE_TEST and checks that FixupConfigFiles then
 * writes no config file. The last test first swaps in a sniffer library path that does not exist,
 * to see init fail and the shared state read NOT_PRESENT. It then restores the path and checks
 * that init, start and stop succeed and the state reads READY.
 */
package jalbevo.util.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.util.prefs.Preferences;

import org.junit.Test;

import com.zerog.ia.api.pub.InstallerProxy;

import jalbevo.TestSupport;
import jalbevo.engine.Config;
import jalbevo.interceptors.HTTPSniffer;
import jalbevo.util.TideVersion;

/**
 * The installer's custom code actions, run through the installer stand-in, and the sniffer
 * interceptor over the library stand-in.
 */
public class InstallActionsTest
{
	/**
	 * Reads a whole file as text through FileReader.
	 */
	private static String read(File f) throws Exception
	{
		return FileIO.readerToString(new FileReader(f));
	}

	@Test
	public void actionsSetTheVersionAndSnifferStateAndWriteTheConfigFiles() throws Exception
	{
		File config = TestSupport.install("installer", 7300);
		// The config sits two levels below root, so root is the install directory that holds conf.
		File root = config.getParentFile().getParentFile();
		InstallerProxy ip = TestSupport.installerProxy(root);
		new GetProductVersion().install(ip);
		new GetSnifferState().install(ip);
		new FixupConfigFiles().install(ip);

		assertEquals(TideVersion.getVersionString(), ip.substitute("$PRODUCT_VERSION$"));
		assertEquals("READY", ip.substitute("$SNIFFER_STATE$"));
		String tide = read(config);
		String httpd = read(new File(root, "conf/httpd.conf"));
		// No @@ token remains in either file after FixupConfigFiles.
		assertFalse(tide.contains("@@") || httpd.contains("@@"));
		assertTrue(tide.contains("<property name=\"install.root\" value=\"" + root.getPath() + "\"/>"));
		assertTrue(tide.contains("<Port>7103</Port>"));
		assertTrue(httpd.contains("ServerName localhost"));
		// the first run (in install) wrote the 7300 config, which the second run keeps as backup
		assertTrue(read(new File(root, "conf/tideconfig.xml.backup")).contains("<Port>7300</Port>"));
		assertTrue(new File(root, "conf/httpd.conf.backup").exists());
	}

	@Test
	public void jreTestWritesNoFile() throws Exception
	{
		File root = TestSupport.install("jretest", 7103).getParentFile().getParentFile();
		// Deleted first so that its absence afterwards shows nothing was written.
		new File(root, "conf/tideconfig.xml").delete();
		InstallerProxy ip = TestSupport.installerProxy(root);
		ip.setVariable("JRE_TEST", "TRUE");
		new FixupConfigFiles().install(ip);
		assertFalse(new File(root, "conf/tideconfig.xml").exists());
	}

	@Test
	public void snifferStartsAndStopsWithTheConfiguredLibrary() throws Exception
	{
		new Config(TestSupport.install("sniffer", 7103).getPath());
		Preferences prefs = Preferences.systemRoot().node("/Tide/Engine/Interceptors/HTTPSniffer");
		// this runs first in the class, before any library is loaded
		String library = prefs.node("Custom").get("library", null);
		// A library path that cannot load makes init fail and sets the static sniffer state to
		// NOT_PRESENT.
		prefs.node("Custom").put("library", "/nonexistent/sniffer.dll");
		assertFalse(new HTTPSniffer().init(prefs, null));
		assertEquals(HTTPSniffer.SNIFFER_STATE_NOT_PRESENT, HTTPSniffer.getState());

		// Restores the saved library name for the second init.
		prefs.node("Custom").put("library", library);
		HTTPSniffer sniffer = new HTTPSniffer();
		assertTrue(sniffer.init(prefs, null));
		assertTrue(sniffer.start());
		new HTTPSniffer();  // a second sniffer keeps the library that is loaded
		assertTrue(sniffer.stop());
		// After stop the state is READY again, and the interface list can be read statically.
		assertEquals(HTTPSniffer.SNIFFER_STATE_READY, HTTPSniffer.getState());
		assertTrue(HTTPSniffer.getInterfaceList().length > 0);
	}
}
