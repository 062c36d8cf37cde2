/*
 * Tests Config against a freshly installed sample config. Config.main reads it into system
 * preferences under /Tide and writes prefs.xml next to the config. The first test checks paths,
 * ports, extension and interceptor settings, and that the export holds only the Tide subtree. The
 * second shows that a config path relative to the working directory is read.
 */
package jalbevo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.util.prefs.Preferences;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

import jalbevo.TestSupport;
import jalbevo.util.install.FileIO;

/**
 * The config written from the sample is read into the "Tide" preferences and exported.
 */
public class ConfigTest
{
	@Test
	public void sampleIsReadIntoPreferencesAndExported() throws Exception
	{
		// Port 7200 differs from the installer default of 7103, so the port asserts below check
		// the value passed here.
		File config = TestSupport.install("config", 7200);
		// The install root is the grandparent of conf/tideconfig.xml, and is absolute because
		// install used getAbsoluteFile.
		String root = config.getParentFile().getParent();
		Config.main(new String[] { config.getPath() });

		Preferences tide = Preferences.systemRoot().node("/Tide");
		assertEquals(root, tide.node("Paths").get("root", null));
		assertEquals(root + "/ui", tide.node("UI").get("root", null));
		assertEquals("7200", tide.node("UI").get("port", null));
		assertEquals("jdbc:hsqldb:file:" + root + "/data/tide", tide.node("UI/Datastore").get("url", null));
		Preferences collector = tide.node("Engine/Extensions/Collector");
		assertEquals("jalbevo.handlers.LoggingHandler", collector.get("class", null));
		assertEquals("on", collector.get("state", null));
		assertEquals("org.hsqldb.jdbcDriver", collector.node("Datastore").get("driver", null));
		// The Test extension is off while the Collector is on.
		assertEquals("off", tide.node("Engine/Extensions/Test").get("state", null));
		Preferences sniffer = tide.node("Engine/Interceptors/HTTPSniffer");
		assertEquals("jalbevo.interceptors.HTTPSniffer", sniffer.get("class", null));
		assertEquals(root + "/bin/sniffer.dll", sniffer.node("Custom").get("library", null));
		// ignoreports holds the UI port given to install.
		assertEquals("7200", sniffer.node("Custom").get("ignoreports", null));
		assertEquals("localhost", sniffer.node("Custom/proxy").get("servername", null));

		File prefsFile = new File(config.getParentFile(), "prefs.xml");
		String exported = FileIO.readerToString(new FileReader(prefsFile));
		assertTrue(exported.contains("<node name=\"Collector\">"));
		assertTrue(exported.contains("value=\"jalbevo.interceptors.HTTPSniffer\""));
		// Only the "Tide" subtree is exported: no other node stands directly under the root.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Turns off loading of the external DTD that an exported preferences file declares, so
		// parsing does not go to the network.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = factory.newDocumentBuilder().parse(prefsFile);
		XPath xpath = XPathFactory.newInstance().newXPath();
		// XPath returns the count as a string, so 1 reads as "1".
		assertEquals("1", xpath.evaluate("count(/preferences/root/node)", doc));
		assertEquals("Tide", xpath.evaluate("/preferences/root/node/@name", doc));
	}

	@Test
	public void configNamedRelativeToTheWorkingDirectoryIsRead() throws Exception
	{
		TestSupport.install("relative", 7201);
		// The relative path resolves against the working directory, as install's own paths do.
		new Config("target/installs/relative/conf/tideconfig.xml");
		// Port 7201 differs from the other test's 7200, so a value left by that test cannot pass
		// this one.
		assertEquals("7201", Preferences.systemRoot().node("/Tide/UI").get("port", null));
	}
}
