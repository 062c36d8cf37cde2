/*
 * Builds an engine from a given licence string and adds one handler that records each SOAPMessage
 * it is invoked with. It then feeds HTTPMessages through Engine.processMessage and checks which
 * ones reached the handler, and in what order. With remoteproxy and swizzling off, only the local
 * request, the request carrying the sniffer header and the response marked as an answer may pass.
 * With both on, two of three messages must pass.
 */
package jalbevo.engine;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.prefs.Preferences;

import org.junit.Test;

import jalbevo.TestSupport;
import jalbevo.handlers.Handler;
import jalbevo.interceptors.HTTPMessage;

/**
 * Engine.processMessage passes to the handlers only what the licence lets through.
 */
public class MessageFilterTest
{
	/**
	 * Used as the non-local end of the messages built below.
	 */
	private static final int REMOTE = 0x0a000005;

	/**
	 * Filled by the anonymous handler; JUnit makes a new instance for each test method, so each
	 * test starts with an empty list.
	 */
	private final ArrayList received = new ArrayList();

	/**
	 * Each call installs a fresh config on port 7103 and adds a handler whose only work is
	 * appending to received; init, start and stop just report success.
	 */
	private Engine engine(String licence) throws Exception
	{
		Engine engine = TestSupport.newEngine(TestSupport.install("filter", 7103), TestSupport.licence(licence));
		engine.addHandler(new Handler() {
			public boolean init(Preferences props) { return true; }
			public boolean start() { return true; }
			public boolean stop() { return true; }
			public void invoke(SOAPMessage message) { received.add(message); }
		});
		return engine;
	}

	@Test
	public void withoutRemoteProxyOrSwizzlingOnlyLocalOrSniffedPlainMessagesPass() throws Exception
	{
		Engine engine = engine("persistence=yes;remoteproxy=no;swizzling=no;multiuser=no;sessions=1");
		HTTPMessage local = TestSupport.message(HTTPMessage.REQUEST, TestSupport.LOCALHOST, REMOTE, null, null);
		HTTPMessage sniffed = TestSupport.message(HTTPMessage.REQUEST, REMOTE, REMOTE, "X-Tide-SnifferIP", "10.0.0.5");
		HTTPMessage answer = TestSupport.message(HTTPMessage.RESPONSE, REMOTE, TestSupport.LOCALHOST, null, null);
		// Of the two responses sent, only this one carries msg.responseto, and only it is expected
		// to reach the handler.
		answer.setProperty("msg.responseto", "1");

		engine.processMessage(local);
		// A remote-to-remote request with no sniffer header, expected to be dropped under this
		// licence.
		engine.processMessage(TestSupport.message(HTTPMessage.REQUEST, REMOTE, REMOTE, null, null));
		engine.processMessage(sniffed);
		engine.processMessage(TestSupport.message(HTTPMessage.RESPONSE, TestSupport.LOCALHOST, TestSupport.LOCALHOST, null, null));
		// A local request flagged as swizzled is dropped while swizzling=no, even though the local
		// request without the flag passes.
		engine.processMessage(TestSupport.message(HTTPMessage.REQUEST, TestSupport.LOCALHOST, REMOTE, "X-Tide-Swizzled", "1"));
		engine.processMessage(answer);

		// Six messages go in and three come out; the order checks show they are handed on in the
		// order processed.
		assertEquals(3, received.size());
		assertEquals(local, received.get(0));
		assertEquals(sniffed, received.get(1));
		assertEquals(answer, received.get(2));
	}

	@Test
	public void remoteProxyAndSwizzlingLetRemoteAndSwizzledMessagesPass() throws Exception
	{
		// The same kind of remote request that was dropped in the first test, now with remoteproxy
		// and swizzling on; only the count is checked, not which of the three is held back.
		Engine engine = engine("persistence=yes;remoteproxy=yes;swizzling=yes;multiuser=no;sessions=1");
		engine.processMessage(TestSupport.message(HTTPMessage.REQUEST, REMOTE, REMOTE, null, null));
		engine.processMessage(TestSupport.message(HTTPMessage.REQUEST, REMOTE, REMOTE, "X-Tide-Swizzled", "1"));
		engine.processMessage(TestSupport.message(HTTPMessage.RESPONSE, REMOTE, REMOTE, null, null));

		assertEquals(2, received.size());
	}
}
