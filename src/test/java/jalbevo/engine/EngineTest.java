/*
 * Integration test that installs a config, builds an Engine with a test licence through
 * TestSupport, and runs the remaining steps of Engine.init by hand before starting it once for all
 * tests. The tests read private handler and interceptor arrays, probe the UI over HTTP Basic auth,
 * and push a request/response pair through processMessage. They then check the rows written to the
 * HSQLDB datastore. The class teardown shuts the engine down and checks that the session ended and
 * the UI stopped answering.
 */
package jalbevo.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jalbevo.TestSupport;
import jalbevo.interceptors.HTTPMessage;

/**
 * The Engine started from an installed config behind its licence check: extensions, datastore,
 * sniffer and UI run, a pair is logged, and shutdown ends the session.
 */
public class EngineTest
{
	/**
	 * Differs from the installer default of 7103 and from the ports used in ConfigTest.
	 */
	private static final int UI_PORT = 17103;
	private static File config;
	private static Engine engine;

	@BeforeClass
	public static void start() throws Exception
	{
		config = TestSupport.install("engine", UI_PORT);
		// The licence enables persistence only and allows two sessions.
		engine = TestSupport.newEngine(config, TestSupport.licence("persistence=yes;remoteproxy=no;swizzling=no;multiuser=no;sessions=2"));
		// Engine.init() less its first step, loadLicense()
		TestSupport.call(engine, "loadExtensions");
		((jalbevo.ui.UIServices)TestSupport.getField(engine, "uiServices")).init();
		TestSupport.call(engine, "loadInterceptors");
		// Sets the flag that init() would have set, since its steps were run one by one above.
		TestSupport.setField(Engine.class, engine, "initialized", Boolean.TRUE);
		engine.start();
	}

	@AfterClass
	public static void shutdownEndsTheSessionAndTheUI() throws Exception
	{
		engine.shutdown();
		// After shutdown, exactly one session row has an end time.
		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM sessions WHERE end_time IS NOT NULL"));
		try
		{
			// Once the UI is gone, getResponseCode throws IOException; any status code at all
			// means it still answers.
			status(null);
			fail("the UI still answers");
		}
		catch (IOException expected)
		{
		}
	}

	@Test
	public void extensionsThatAreOnAndTheSnifferAreRunning() throws Exception
	{
		Object[] handlers = (Object[])TestSupport.getField(engine, "handlerArray");
		assertEquals(2, handlers.length);
		// Handler order is not fixed, so the LoggingHandler may be in either slot.
		assertTrue(handlers[0] instanceof jalbevo.handlers.LoggingHandler || handlers[1] instanceof jalbevo.handlers.LoggingHandler);
		// One interceptor runs, the HTTPSniffer from the config.
		assertEquals(1, ((Object[])TestSupport.getField(engine, "interceptorArray")).length);
	}

	private static int status(String credentials) throws Exception
	{
		HttpURLConnection http = (HttpURLConnection)new URL("http://localhost:" + UI_PORT + "/").openConnection();
		if (credentials != null)
			http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
		int status = http.getResponseCode();
		http.disconnect();
		return status;
	}

	@Test
	public void uiAsksForTheDefaultUsersPassword() throws Exception
	{
		// Retries for up to 5 s.
		for (int i = 0; i < 50 && status("user:password") != 200; i++)
			Thread.sleep(100);  // the default user is added in the background
		assertEquals(200, status("user:password"));
		// A missing header, a wrong password and an unknown user each get 401.
		assertEquals(401, status(null));
		assertEquals(401, status("user:wrong"));
		assertEquals(401, status("nobody:password"));
	}

	@Test
	public void pairGoesToTheCollector() throws Exception
	{
		HTTPMessage req = TestSupport.message(HTTPMessage.REQUEST, TestSupport.LOCALHOST, TestSupport.LOCALHOST, "SOAPAction", "urn:calc#Add");
		HTTPMessage resp = TestSupport.message(HTTPMessage.RESPONSE, TestSupport.LOCALHOST, TestSupport.LOCALHOST, "X-Tide-Anno-Data", "checked by hand");
		engine.processMessage(req);
		// Marks the response as the answer to the request by copying the request's msg.seqid into
		// msg.responseto.
		resp.setProperty("msg.responseto", req.getProperty("msg.seqid"));
		engine.processMessage(resp);

		// The rows are written asynchronously, so this waits for the note row before counting.
		TestSupport.awaitCount(config, "SELECT count(*) FROM notes", 1);
		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM sessions"));
		// Two nodes, the requester and the responder, although both are 127.0.0.1.
		assertEquals(2, TestSupport.count(config, "SELECT count(*) FROM nodes"));
		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM services WHERE url = 'http://localhost:8080/calc'"));
		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM protocols WHERE name = 'HTTP'"));
		// The message name 'Add' comes from the first element in the test body.
		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM messages WHERE is_request = 'y' AND message_name = 'Add'"));
		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM messages WHERE is_request = 'n'"));
		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM headers WHERE name = 'SOAPAction' AND is_soapaction = 'y'"));
		// The annotation header on the response becomes a note tied to the response message.
		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM notes n, messages m WHERE n.msg_id = m.id AND m.is_request = 'n' AND n.note = 'checked by hand'"));
	}
}
