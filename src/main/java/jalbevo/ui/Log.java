/*
 * Turns a logged message into Var entries addressed by list index, which the public getters read:
 * getCount and getVarNum lead from a parent index to its children's indices, and getName and
 * getType give each entry's local name and schema type. The constructor parses the text, and add()
 * then recurses depth first. A parent's index is therefore always lower than its children's, and
 * each subtree's entries sit together. findById scans the whole document, so each href costs one
 * pass over all elements.
 */
package jalbevo.ui;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * One logged SOAP message, read into a flat list of Vars: index 0 is the Body, index 1 the
 * element the message carries, then their descendants. An element with href="#id" takes the
 * children and type of the element whose id matches.
 */
public class Log {
    /**
     * Var entries in creation order; an entry's position in this list equals its varsIndex, which
     * addVar takes from the size just before adding.
     */
    private ArrayList vars = new ArrayList();
    /**
     * Kept as a field because findById searches the whole document while add() is still running.
     */
    private Document doc;

    public Log(String message) throws GeneralException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getElementsByTagNameNS and getLocalName work; without it
            // the elements would have no local names.
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(message)));
        } catch (Exception e) {
            // Any failure in building the parser or parsing, including malformed XML, surfaces as
            // GeneralException with the cause attached.
            throw new GeneralException("Failed to parse logged message", e);
        }
        // The "*" wildcard matches Body in any namespace; only the first Body in document order is
        // used.
        NodeList bodies = doc.getElementsByTagNameNS("*", "Body");
        if (bodies.getLength() == 0)
            throw new GeneralException("Logged message has no Body", null);
        Element body = (Element)bodies.item(0);
        // The Body is its own source, so an href on it is not followed.
        Var bodyVar = addVar(body, body);
        Element carried = firstElement(body);
        // Only the first element child of Body is added; later elements under Body get no entry,
        // and an empty Body gives entry 0 no children.
        if (carried != null)
            bodyVar.theChildren.add(new Integer(add(carried)));
        bodyVar.numChildren = bodyVar.theChildren.size();
    }

    /**
     * Returns the new entry's index so that the caller can record it among its own children.
     */
    private int add(Element element) {
        Element source = element;
        // DOM getAttribute returns an empty string when the attribute is absent, so startsWith is
        // false and the element is its own source.
        String href = element.getAttribute("href");
        if (href.startsWith("#")) {
            // For href="#r1" the lookup is for id "r1"; if no element matches, the referring
            // element itself is used.
            source = findById(href.substring(1));
            if (source == null)
                source = element;
        }
        // The name comes from the referring element, while the type and children come from the
        // target.
        Var var = addVar(element, source);
        for (Node child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE)
                var.theChildren.add(new Integer(add((Element)child)));
        }
        var.numChildren = var.theChildren.size();
        return var.varsIndex;
    }

    /**
     * Appends one entry with no children yet; callers fill theChildren and then set numChildren.
     */
    private Var addVar(Element element, Element source) {
        Var var = new Var(element.getLocalName());
        var.varsIndex = vars.size();
        NamedNodeMap attrs = source.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attr = attrs.item(i);
            String ns = attr.getNamespaceURI();
            // Recognises xsi:type under any prefix by its local name and a namespace URI ending in
            // "XMLSchema-instance"; entries without one keep Var's default type and hasType.
            if ("type".equals(attr.getLocalName()) && ns != null && ns.endsWith("XMLSchema-instance")) {
                String type = attr.getNodeValue();
                // The prefix is stripped, so "xsd:int" gives "int"; with no colon indexOf returns
                // -1 and the whole value is kept.
                var.type = type.substring(type.indexOf(':') + 1);
                var.hasType = true;
            }
        }
        vars.add(var);
        return var;
    }

    private Element findById(String id) {
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element)all.item(i);
            if (id.equals(e.getAttribute("id")))
                return e;
        }
        return null;
    }

    /**
     * Skips text and other non-element nodes, such as whitespace between tags; returns null if
     * there is no element child.
     */
    private static Element firstElement(Element parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE)
                return (Element)child;
        }
        return null;
    }

    private Var getVar(int index) {
        return (Var)vars.get(index);
    }

    public String getName(int index) {
        return getVar(index).name;
    }

    public int getCount(int index) {
        return getVar(index).numChildren;
    }

    /**
     * child runs from 0 to getCount(index) - 1; the result is an index for the other getters, and
     * an out-of-range child throws from ArrayList.
     */
    public int getVarNum(int index, int child) {
        return ((Integer)getVar(index).theChildren.get(child)).intValue();
    }

    public String getType(int index) {
        return getVar(index).type;
    }
}
