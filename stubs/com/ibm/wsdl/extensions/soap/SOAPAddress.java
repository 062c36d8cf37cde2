/*
 * Stand-in for the early WSDL4J class of this name that AddWSDL imports: the soap:address of a
 * port. The reader (com.ibm.wsdl.xml.WSDLReader) makes every soap:address an instance of this
 * class; the work is done by WSDL4J 1.6.3's implementation.
 */
package com.ibm.wsdl.extensions.soap;

public class SOAPAddress extends SOAPAddressImpl
{
}
