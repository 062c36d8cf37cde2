/*
 * Starts a MsgMonHandler against a newly built engine and registers two listeners with the
 * MsgMonitor singleton. It then pushes five messages through the handler. The listener that
 * answers true must see all five in order; the one that answers false must get only the first.
 * Stopping the handler calls stop on the remaining listener, after which a new registration is
 * given ID 0.
 */
package jalbevo.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.prefs.Preferences;

import org.junit.Test;

import jalbevo.TestSupport;
import jalbevo.engine.SOAPMessage;
import jalbevo.interceptors.HTTPMessage;

/**
 * The live monitor broadcasts every message, in order, to the listeners registered with
 * MsgMonitor.
 */
public class MsgMonHandlerTest
{
	/**
	 * Records each message under its own lock and wakes await; the keep flag decides what invoke
	 * answers.
	 */
	private static class Listener implements MsgMonitor.Listener
	{
		ArrayList messages = new ArrayList();
		boolean keep = true;
		boolean stopped = false;
		int id;

		public synchronized boolean invoke(SOAPMessage msg)
		{
			messages.add(msg);
			notifyAll();
			return keep;
		}

		public void stop() { stopped = true; }

		public int getID() { return id; }

		/**
		 * Waits at most about five seconds (50 rounds of 100 ms) for n messages, allowing for
		 * delivery that lags behind handler.invoke; on timeout it returns quietly, so the asserts
		 * report the shortfall.
		 */
		synchronized void await(int n) throws InterruptedException
		{
			for (int i = 0; i < 50 && messages.size() < n; i++)
				wait(100);
		}
	}

	@Test
	public void broadcastsInOrderDropsListenersAnsweringFalseAndStops() throws Exception
	{
		TestSupport.newEngine(TestSupport.install("msgmon", 7103), TestSupport.licence("persistence=yes;remoteproxy=no;swizzling=no;multiuser=no;sessions=1"));
		MsgMonHandler handler = new MsgMonHandler();
		handler.init(Preferences.systemRoot().node("/Tide/Engine/Extensions/MsgMon"));
		assertTrue(handler.start());

		Listener staying = new Listener();
		Listener leaving = new Listener();
		leaving.keep = false;
		staying.id = MsgMonitor.instance().register(staying);
		leaving.id = MsgMonitor.instance().register(leaving);

		SOAPMessage[] sent = new SOAPMessage[5];
		for (int i = 0; i < sent.length; i++)
		{
			sent[i] = TestSupport.message(HTTPMessage.REQUEST, TestSupport.LOCALHOST, TestSupport.LOCALHOST, null, null);
			handler.invoke(sent[i]);
		}
		staying.await(sent.length);
		for (int i = 0; i < sent.length; i++)
			assertEquals(sent[i], staying.messages.get(i));
		// leaving answered false on its first message, so it received no more.
		assertEquals(1, leaving.messages.size());

		handler.stop();
		assertTrue(staying.stopped);
		assertEquals(0, MsgMonitor.instance().register(new Listener()));
	}
}
