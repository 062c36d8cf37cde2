/*
 * Captures System.out while TestHandler.invoke handles one request, and checks that the printed
 * text names the sender address and shows the body starting with the envelope.
 */
package jalbevo.handlers;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import jalbevo.TestSupport;
import jalbevo.interceptors.HTTPMessage;

public class TestHandlerTest
{
	@Test
	public void printsEachMessage() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			new TestHandler().invoke(TestSupport.message(HTTPMessage.REQUEST, TestSupport.LOCALHOST, 0x0a000005, null, null));
		}
		finally
		{
			// Restored in finally so that a failing invoke does not leave later tests writing into
			// the buffer.
			System.setOut(old);
		}
		String printed = out.toString();
		assertTrue(printed.contains("From: " + TestSupport.LOCALHOST));
		assertTrue(printed.contains("Body: <Envelope><Body><Add>"));
	}
}
