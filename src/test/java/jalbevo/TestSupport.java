/*
 * Helpers shared by the tests. install copies sample files into a fresh directory and runs
 * FixupConfigFiles with an InstallerProxy, as the installer does. newEngine and the reflection
 * helpers reach Engine's private constructor, methods and fields. message, count and awaitCount
 * feed HTTP messages in and query the HSQLDB datastore. count finds the database through the
 * config path that install returns.
 */
package jalbevo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Hashtable;

import com.zerog.ia.api.pub.InstallerProxy;

import jalbevo.engine.Engine;
import jalbevo.interceptors.HTTPMessage;
import jalbevo.util.TideLK;
import jalbevo.util.install.FileIO;
import jalbevo.util.install.FixupConfigFiles;

/**
 * Installs a fresh config under target/installs/NAME the way the installer does, and builds an
 * Engine behind its licence check with a licence object of the test's own.
 */
public class TestSupport
{
	public static final int LOCALHOST = 0x7f000001;

	public static File install(String name, int uiPort) throws Exception
	{
		// The sample files listed below are read by paths relative to the working directory, so
		// tests must run from the directory that holds conf, bin and ui.
		File root = new File("target/installs/" + name).getAbsoluteFile();
		// Removes anything left from an earlier run, so each install starts empty.
		delete(root);
		String[] files = { "conf/tideconfig.xml.sample", "conf/tideconfig.dtd", "conf/httpd.conf.sample", "bin/sniffer.dll",
			"ui/webapps/tide/index.html", "ui/webapps/tide/WEB-INF/web.xml" };
		for (int i = 0; i < files.length; i++)
		{
			// FileOutputStream does not create missing directories, so the parents are made first.
			new File(root, files[i]).getParentFile().mkdirs();
			FileIO.copyFile(files[i], new File(root, files[i]).getPath());
		}
		InstallerProxy ip = installerProxy(root);
		// Overrides the 7103 default that installerProxy sets.
		ip.setVariable("UI_PORT", Integer.toString(uiPort));
		new FixupConfigFiles().install(ip);
		// conf/tideconfig.xml under the root; count and ConfigTest take the install root as its
		// grandparent.
		return new File(root, "conf/tideconfig.xml");
	}

	public static InstallerProxy installerProxy(File root)
	{
		InstallerProxy ip = new InstallerProxy();
		ip.setVariable("USER_INSTALL_DIR", root.getPath());
		ip.setVariable("HOST_NAME", "localhost");
		ip.setVariable("UI_PORT", "7103");
		ip.setVariable("JRE_ROOT", System.getProperty("java.home"));
		ip.setVariable("USER_BIN_DIR", new File("bin").getAbsolutePath() + "/");
		return ip;
	}

	private static void delete(File f)
	{
		// listFiles is null for a plain file or a missing path, which ends the recursion; children
		// go first because only an empty directory can be deleted, and failed deletes are ignored.
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}

	/** A licence object with the given fields; its signature does not verify. */
	public static TideLK licence(String fields) throws Exception
	{
		// The fixed tail supplies the expires and signature fields the constructor requires, and
		// "AAAA" is valid Base64, so parsing succeeds.
		return new TideLK(fields + ";expires=20991231;signature=AAAA");
	}

	public static Engine newEngine(File config, TideLK licence) throws Exception
	{
		// Engine's String[] constructor is not public, so setAccessible is needed to call it.
		Constructor c = Engine.class.getDeclaredConstructor(new Class[] { String[].class });
		c.setAccessible(true);
		Engine engine = (Engine)c.newInstance(new Object[] { new String[] { config.getPath() } });
		// licenseKey is static (the target is null), so it applies to every Engine in the JVM.
		setField(Engine.class, null, "licenseKey", licence);
		return engine;
	}

	public static Object call(Object target, String method) throws Exception
	{
		// Finds only no-argument methods declared on the target's own runtime class, not inherited
		// ones.
		Method m = target.getClass().getDeclaredMethod(method, new Class[0]);
		m.setAccessible(true);
		return m.invoke(target, new Object[0]);
	}

	public static Object getField(Object target, String name) throws Exception
	{
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	public static void setField(Class type, Object target, String name, Object value) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	public static HTTPMessage message(int direction, int from, int to, String header, String value)
	{
		Hashtable headers = new Hashtable();
		if (header != null)
			headers.put(header, value);
		// Fixed ports: a request goes from client port 1234 to server port 8080, and a response
		// goes the other way.
		int client = 1234, server = 8080;
		boolean request = (direction == HTTPMessage.REQUEST);
		return new HTTPMessage(direction, "HTTP/1.1", System.currentTimeMillis(), "http://localhost:8080/calc",
			from, request ? client : server, to, request ? server : client, headers,
			request ? "POST /calc HTTP/1.1" : "HTTP/1.1 200 OK", "<Envelope><Body><Add><a>1</a></Add></Body></Envelope>");
	}

	public static int count(File config, String sql) throws Exception
	{
		// Opens a new connection to <install root>/data/tide on each call and closes it in the
		// finally block.
		Connection conn = DriverManager.getConnection("jdbc:hsqldb:file:" + config.getParentFile().getParent() + "/data/tide", "sa", "");
		try
		{
			ResultSet rs = conn.createStatement().executeQuery(sql);
			// Reads the first column of the first row, so the query must return at least one row,
			// as count(*) does.
			rs.next();
			return rs.getInt(1);
		}
		finally
		{
			conn.close();
		}
	}

	/** Waits up to 10 s for the condition query to count at least n rows. */
	public static void awaitCount(File config, String sql, int n) throws Exception
	{
		// Polls every 100 ms, at most 100 times, and returns quietly if the count is still short,
		// leaving the caller's assertion to report it.
		for (int i = 0; i < 100 && count(config, sql) < n; i++)
			Thread.sleep(100);
	}
}
