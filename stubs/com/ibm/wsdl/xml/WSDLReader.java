/*
 * Stand-in for the early WSDL4J reader with static methods that AddWSDL calls; it hands on to
 * WSDL4J 1.6.3, mapping soap:address to the stand-in com.ibm.wsdl.extensions.soap.SOAPAddress.
 */
package com.ibm.wsdl.xml;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.factory.WSDLFactory;

import com.ibm.wsdl.extensions.soap.SOAPAddress;
import com.ibm.wsdl.extensions.soap.SOAPConstants;

public class WSDLReader
{
  private static boolean verbose = true;

  public static void setVerbose(boolean on)
  {
    verbose = on;
  }

  public static Definition readWSDL(String context, String uri) throws WSDLException
  {
    WSDLFactory factory = WSDLFactory.newInstance();
    ExtensionRegistry registry = factory.newPopulatedExtensionRegistry();
    registry.mapExtensionTypes(Port.class, SOAPConstants.Q_ELEM_SOAP_ADDRESS, SOAPAddress.class);
    javax.wsdl.xml.WSDLReader reader = factory.newWSDLReader();
    reader.setExtensionRegistry(registry);
    reader.setFeature("javax.wsdl.verbose", verbose);
    return reader.readWSDL(context, uri);
  }
}
