/*
 * Exercises the text helpers behind message display. xmlfuncs finds the operation name, indents
 * and HTML-escapes XML, and edits element text. HTTPMessage maps transport.http.* property names
 * onto its fields and header table, and URLEncoder and endphlp handle URLs and addresses. Each
 * test calls the helpers directly on literal input, with no engine or datastore.
 */
package jalbevo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;

import org.junit.Test;

import jalbevo.interceptors.HTTPMessage;
import jalbevo.interceptors.URLEncoder;

/**
 * The helpers the UI pages use to show a message.
 */
public class MessageTextTest
{
	/**
	 * A namespaced envelope whose Body child GetQuote is the operation, with an escaped ampersand
	 * and an empty element inside.
	 */
	private static final String SOAP = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"urn:s\"><s:Body>"
		+ "<m:GetQuote xmlns:m=\"urn:q\"><sym>A&amp;B</sym><empty/></m:GetQuote></s:Body></s:Envelope>";

	@Test
	public void operationNameIsTheLocalNameOfTheElementAfterBody()
	{
		assertEquals("GetQuote", xmlfuncs.GetFunc(SOAP));
		// With no Body element there is no operation, and the answer is an empty string rather
		// than null.
		assertEquals("", xmlfuncs.GetFunc("<a><b/></a>"));
	}

	@Test
	public void xmlIsIndentedAndEscapedForDisplay()
	{
		// With true, lines break with newlines and the outer whitespace is trimmed; with false,
		// the same layout uses br tags and four nbsp per level.
		assertEquals("\n&lt;a&gt;\n    &lt;b&gt;x&lt;/b&gt;\n&lt;/a&gt;", xmlfuncs.outputXML(" <a><b>x</b></a> ", true));
		assertEquals("<br>&lt;a&gt;<br>&nbsp;&nbsp;&nbsp;&nbsp;&lt;c/&gt;<br>&lt;/a&gt;", xmlfuncs.outputXML("<a><c/></a>", false));
		assertEquals("a &lt;&amp;&gt; b", xmlfuncs.HTMLescape("a <&> b"));
		assertEquals("a <&> b", xmlfuncs.HTMLUnescape("a &lt;&amp;&gt; b"));
		assertEquals("xyxyx", xmlfuncs.replaceAll("xaxax", "a", "y"));
		assertEquals("<p><q>new</q></p>", xmlfuncs.replaceParam("<p><q>old</q></p>", "q", "new"));
		// An empty element gets the value too; a missing element leaves the text unchanged.
		assertEquals("<p><q>new</q></p>", xmlfuncs.replaceParam("<p><q></q></p>", "q", "new"));
		assertEquals("<p><q>old</q></p>", xmlfuncs.replaceParam("<p><q>old</q></p>", "missing", "new"));
	}

	@Test
	public void httpPropertiesMapOntoTheMessage()
	{
		Hashtable headers = new Hashtable();
		// The header table is passed in and written through, so setting a transport.http.header.*
		// property lands in it under the bare header name.
		HTTPMessage msg = new HTTPMessage(HTTPMessage.REQUEST, null, 5L, null, 1, 2, 3, 4, headers, null, SOAP);
		msg.setProperty("transport.http.header.Content-Length", "103");
		assertEquals("103", headers.get("Content-Length"));
		assertEquals("103", msg.getProperty("transport.http.header.Content-Length"));
		// The direction value "reply" maps to RESPONSE.
		msg.setProperty("transport.http.direction", "reply");
		assertEquals(HTTPMessage.RESPONSE, msg.getDirection());
		msg.setProperty("transport.http.from.port", "8080");
		assertEquals(8080, msg.getFromPort());
		// The to address comes back as the decimal text of the 3 given to the constructor.
		assertEquals("3", msg.getProperty("transport.http.to.address"));
		assertEquals("http", msg.getProperty("transport"));
		assertEquals(msg, msg.get("transport.http.HTTPMessage"));
		assertNull(msg.getProperty("transport.http.header.Host"));
		assertEquals("GetQuote", msg.getMessageName());
	}

	@Test
	public void urlsAreEncodedWithTheirPathAndQueryCharactersKept()
	{
		// Space becomes + and ~ and % are percent-encoded, while / . ? = & are left as they are.
		assertEquals("/a+b/c.jsp?x=1&y=%7E%25", URLEncoder.encode("/a b/c.jsp?x=1&y=~%"));
	}

	@Test
	public void addressesConvertBetweenDottedQuadsAndNumbers()
	{
		assertEquals(0xC0A80001, endphlp.quad2addr("192.168.0.1"));
		assertEquals("192.168.0.1", endphlp.addr2quad(0xC0A80001));
		assertEquals("127.0.0.1", endphlp.addr2quad(0x7f000001));
	}
}
