/*
 * Parses the calc.wsdl test resource with WSDLparse and checks the HTML it renders for operations,
 * structs and prototypes. It then validates SOAP bodies, wrapped in a fixed envelope, against the
 * parsed operations through Log. The expected HTML is matched on fragments with exact span
 * classes, nbsp runs and CRLF breaks, so any change to the rendering strings breaks these tests.
 * Validation answers an empty string on success and otherwise an Error: text naming the mismatch.
 * The last tests check Log itself: it resolves href references to multiRef elements and refuses
 * text that does not parse.
 */
package jalbevo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * A document/literal WSDL with an imported schema, and logged messages validated against it.
 */
public class WSDLparseTest
{
	/**
	 * Declares the soap, xsi and xsd prefixes that the bodies below use in their xsi:type
	 * attributes.
	 */
	private static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
		+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>";
	private static final String END = "</soap:Body></soap:Envelope>";

	/**
	 * Each test parses a new instance from the file URI, so no state carries over between tests.
	 */
	private static WSDLparse parse() throws Exception
	{
		WSDLparse wsdl = new WSDLparse();
		wsdl.parseWSDL(new File("src/test/resources/wsdl/calc.wsdl").toURI().toString());
		return wsdl;
	}

	private static String validate(WSDLparse wsdl, String body, boolean request) throws Exception
	{
		// Validation takes the parser both as receiver and as its first argument; the flag picks
		// request or response.
		return wsdl.Validation(wsdl, new Log(ENVELOPE + body + END), request);
	}

	@Test
	public void operationsOfTheImportedSchemaAreListed() throws Exception
	{
		String functions = parse().PrintOutFunctions();
		// Add comes first, with its int return and int parameters a and b; the space inside each
		// var span is part of the rendering.
		assertTrue(functions, functions.startsWith("<span class=\"type\">int</span>&nbsp;<span class=\"name\">Add</span>("));
		assertTrue(functions.contains("<span class=\"type\">int</span>&nbsp;<span class=\"var\"> a</span>"));
		assertTrue(functions.contains("<span class=\"var\"> b</span>"));
		assertTrue(functions.contains("<span class=\"type\">void&nbsp;</span> <span class=\"name\">Move</span>("));
		// one-way, with an anonymous parameter type and a part of an element no schema here declares
		assertTrue(functions, functions.endsWith("<span class=\"type\">void&nbsp;</span> <span class=\"name\">Notify</span>(<br>\r\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;<span class=\"type\">?</span>&nbsp;<span class=\"var\"> note</span><br>\r\n)<br><BR>"));
	}

	@Test
	public void referencedStructsAndPrototypesAreShown() throws Exception
	{
		WSDLparse wsdl = parse();
		String structs = wsdl.PrintOutStructs();
		// Point is listed first, and its field y is padded with a run of nbsp inside the var span.
		assertTrue(structs, structs.startsWith("<span class=\"name\">Point</span><BR>{<BR>"));
		assertTrue(structs.contains("<span class=\"type\">int</span> <span class=\"var\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;y</span>"));
		String proto = wsdl.GetFuncProto("Move", true);
		assertTrue(proto, proto.startsWith("<span class=\"name\">Move</span>(<br>\r\n&nbsp;&nbsp;&nbsp;&nbsp;<span class=\"type\">Point</span>"));
		// The Point parameter of Move is expanded in place, one nbsp deeper than the parameter
		// line.
		assertTrue(proto.contains("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<span class=\"name\">Point</span><BR>"));
		// For a response the prototype is just the return type; an operation the WSDL lacks gives
		// an empty string.
		assertEquals("<span class=\"type\">int </span>", wsdl.GetFuncProto("AddResponse", false));
		assertEquals("", wsdl.GetFuncProto("Subtract", true));
		// Unlike PrintOutFunctions, the prototype for Notify has no space before note.
		assertEquals("<span class=\"name\">Notify</span>(<br>\r\n&nbsp;&nbsp;&nbsp;&nbsp;<span class=\"type\">?</span>&nbsp;"
			+ "<span class=\"var\">note</span><br>\r\n)", wsdl.GetFuncProto("Notify", true));
	}

	@Test
	public void loggedMessagesAreCheckedAgainstTheOperation() throws Exception
	{
		WSDLparse wsdl = parse();
		// Parameters may arrive in any order: b before a still passes.
		assertEquals("", validate(wsdl, "<Add xmlns=\"urn:calc\"><b xsi:type=\"xsd:int\">2</b><a xsi:type=\"xsd:int\">1</a></Add>", true));
		assertEquals("", validate(wsdl, "<AddResponse xmlns=\"urn:calc\"><sum>3</sum></AddResponse>", false));
		// A declared xsi:type that differs from the WSDL type is reported with both type names.
		assertTrue(validate(wsdl, "<Add xmlns=\"urn:calc\"><a>1</a><b xsi:type=\"xsd:string\">two</b></Add>", true)
			.startsWith("Error: For WSDL variable <span class=\"var\">b</span> types do not match: WSDL = int LogFile = string"));
		// Parameter counts are compared; when the counts are equal, an unknown name is reported
		// instead.
		assertEquals("Error: Different number of parameters WSDL = 2 LogFile = 1",
			validate(wsdl, "<Add xmlns=\"urn:calc\"><a>1</a></Add>", true));
		assertEquals("Error: no name match for log variable name c.",
			validate(wsdl, "<Add xmlns=\"urn:calc\"><a>1</a><c>2</c></Add>", true));
		assertEquals("Error: Log file name Subtract , not found in WSDL.", validate(wsdl, "<Subtract/>", true));
		// Nested struct content counts too: Move with a Point of x and y passes, and dropping y
		// gives the same count error as a missing top-level parameter.
		assertEquals("", validate(wsdl, "<Move xmlns=\"urn:calc\"><to><x>1</x><y>2</y></to></Move>", true));
		assertEquals("Error: Different number of parameters WSDL = 2 LogFile = 1",
			validate(wsdl, "<Move xmlns=\"urn:calc\"><to><x>1</x></to></Move>", true));
	}

	@Test
	public void logFollowsHrefsToTheirMultiRefElements() throws Exception
	{
		// The item element has no content of its own, only an href; Log follows it to the multiRef
		// with id0 and takes that element's type and children.
		Log log = new Log(ENVELOPE + "<m:Echo xmlns:m=\"urn:echo\"><item href=\"#id0\"/></m:Echo>"
			+ "<multiRef id=\"id0\" xsi:type=\"m:Pair\"><left>1</left><right xsi:type=\"xsd:int\">2</right></multiRef>" + END);
		// Index 0 is Body and 1 is the operation; getVarNum maps a parent index and child position
		// to an index for getName, getType and getCount.
		assertEquals("Body", log.getName(0));
		assertEquals("Echo", log.getName(1));
		assertEquals(1, log.getCount(1));
		int item = log.getVarNum(1, 0);
		assertEquals("item", log.getName(item));
		assertEquals("Pair", log.getType(item));
		assertEquals(2, log.getCount(item));
		// The type prefix is dropped (m:Pair gives Pair, xsd:int gives int), and a child without
		// xsi:type has a null type.
		assertEquals("int", log.getType(log.getVarNum(item, 1)));
		assertEquals(null, log.getType(log.getVarNum(item, 0)));
	}

	@Test(expected = GeneralException.class)
	public void textThatDoesNotParseIsRefused() throws Exception
	{
		// The envelope is never closed, so parsing fails and the constructor throws.
		new Log("<soap:Envelope><Body>");
	}
}
