/*
 * Stand-in for the early WSDL4J qualified name that AddWSDL imports; WSDL4J 1.6.3 uses
 * javax.xml.namespace.QName, which this extends.
 */
package javax.wsdl;

public class QName extends javax.xml.namespace.QName
{
  public QName(String namespaceURI, String localPart)
  {
    super(namespaceURI, localPart);
  }
}
