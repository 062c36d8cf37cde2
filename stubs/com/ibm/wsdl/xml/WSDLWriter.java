/*
 * Stand-in for the early WSDL4J writer with a static method that AddWSDL calls; it hands on to
 * WSDL4J 1.6.3's writer.
 */
package com.ibm.wsdl.xml;

import java.io.Writer;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;

public class WSDLWriter
{
  public static void writeWSDL(Definition def, Writer sink) throws WSDLException
  {
    WSDLFactory.newInstance().newWSDLWriter().writeWSDL(def, sink);
  }
}
