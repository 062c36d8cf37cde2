/*
 * Parses a WSDL document with the DOM parser, following its imports, into parallel lists: type
 * names and records, message nodes, operations with parameter indexes, and responses as type
 * indexes or -2 for void. parseWSDL runs doParse over every document and only then FillRefTypes,
 * because marking referenced types needs the full type list, and getRefIndex and the struct
 * printers rely on that mark. The print methods and GetFuncProto render these lists as HTML with
 * every name escaped. Validation and CheckChild compare names, counts and types read from a Log
 * against one request or response, returning an empty string on a match and an error message
 * otherwise.
 */
package jalbevo.ui;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * One instance holds the results of one parse: all lists are public fields and are only ever
 * appended to, so indexes stay valid once handed out.
 */
public class WSDLparse {

    /**
     * One record per named schema element or type, per enumeration value, or per message part.
     * TheChildren holds indexes into TypePtr and TypeName; it stays null while NumChildren is 0,
     * and once built its length equals NumChildren.
     */
    public class types {
        public String name;
        public String type;
        public boolean HasType;       // does it have a type
        public boolean IsBaseType;    // is it a base xsd type
        public boolean RefAsType;     // is referenced by another type (our kind only)
        public boolean IsArray;       // is of this an array container?
        public boolean IsEnum;        // is it an enumeration
        public int NumChildren;
        public int[] TheChildren;     // index into the type list NumChildren of them
    }

    /**
     * One per portType operation. TheChildren holds TypePtr indexes of the parameters, and stays
     * null when the input message adds none.
     */
    public class request {
        public int NumChildren;
        public int[] TheChildren;      // index into type list this request refers to
    }


    /**
     * TypeName and TypePtr are filled in parallel, so one index gives a name and its record.
     * Lookups use indexOf, so when two records share a name the earlier one is found.
     */
    public ArrayList TypeName = new ArrayList();
    public ArrayList TypePtr = new ArrayList();

    /**
     * The message node is kept so that its part children can be read when an operation names it. A
     * message is found only if its element was parsed before the portType that refers to it.
     */
    public ArrayList MessageName = new ArrayList();
    public ArrayList MessagePtr = new ArrayList();

        
    /**
     * One entry per operation in document order, filled in parallel.
     */
    public ArrayList RequestName = new ArrayList();
    public ArrayList RequestPtr = new ArrayList();


    /**
     * Names here are the element local name, the message name, or null, depending on how
     * FillOperationList read the output, so lookups by name must use the same name.
     */
    public ArrayList ResponseName = new ArrayList();
    public ArrayList ResponsePtr = new ArrayList();   // the integer here is that index into typelist or -2
                                                      // for a void type

    public HashMap NameSpaces = null;
    /**
     * The targetNamespace of each schema seen; isBase counts a prefix that maps to one of these as
     * a non-base type.
     */
    public ArrayList OurNS = new ArrayList();
    /**
     * URL strings are compared as given, so two spellings of the same document are parsed twice.
     */
    public HashSet Parsed = new HashSet();     // URLs of the documents parsed

    public WSDLparse() {
        // A single flat map for every document parsed: a later declaration of the same prefix
        // replaces the earlier one instead of being scoped to its element.
        NameSpaces = new HashMap();
    }

    /**
     * Parses a WSDL file and fills in internal struture for later use.  This does
     * not not do the checking against a specific log file.  Using this information
     * is done by the other methods.
     *
     * @param InputURL URL of the WSDL file
     */
    public void parseWSDL(String InputURL) throws GeneralException {
        // doParse may recurse through imports; all of their types must be in the lists before
        // FillRefTypes scans them.
        doParse(InputURL);   
        FillRefTypes();
    }

    /**
     * Appends whatever it finds to the shared lists and does not clear them first, so calling it
     * for several documents merges their contents.
     */
    public void doParse(String InputURL) throws GeneralException {
        // The URL is recorded before the parse is tried, so a document whose parse fails is still
        // counted as parsed.
        if (!Parsed.add(InputURL)) return;
        Node rootNode = null;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setIgnoringElementContentWhitespace(true);
            // Namespace awareness is needed for getLocalName to return names without their prefix;
            // a non-aware parser gives null local names, and every name comparison below depends
            // on it.
            documentBuilderFactory.setNamespaceAware(true);
            // do not resolve external entities of the document
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Unexpanded entity references stay as their own nodes, and getNextNode passes over
            // them because they are not elements.
            documentBuilderFactory.setExpandEntityReferences(false);
            // The string is used as a system id, so the parser opens it as a URL.
            rootNode = documentBuilderFactory.newDocumentBuilder().parse(new InputSource(InputURL));
        } catch (SAXException e) {
            throw new GeneralException("Failed to parse WSDL", e);
        } catch (FileNotFoundException e) {
            throw new GeneralException("Failed to find WSDL", e);
        } catch (MalformedURLException e) {
            throw new GeneralException("Invalid WSDL Url", e);
        } catch (UnknownHostException e) {
            throw new GeneralException("Failed to connect to host", e);
        } catch (IOException e) {
            throw new GeneralException("Failed to download WSDL", e);
        } catch (Exception e) {
            throw new GeneralException("Failed to parse WSDL due to an internal error", e);

        }

        // The root node is the Document, so its children hold the top element; for a WSDL that is
        // definitions.
        NodeList childList = rootNode.getChildNodes();
        if (childList==null) return;

        // getNextNode returns the index of the next element or -1, so this walks only element
        // children.
        for(int i = getNextNode(childList, 0); i != -1; i = getNextNode(childList, i + 1)){
            Node child = childList.item(i);
            String kidName = child.getLocalName();

            // for now try to avoid the wsdl server stuff and port, binding stuff lists
            if(kidName.equals("definitions")){
                // Namespaces declared on definitions are recorded before its children are read, so
                // isBase can resolve prefixes while the types are processed.
                FillDefs(child);
                childList = child.getChildNodes();
                // The scan restarts over the children of definitions: with i at -1 the loop step
                // calls getNextNode(childList, 0).
                i = -1;
            }
            else if(kidName.equals("types")){   // the types message
                NodeList  grandkids = child.getChildNodes();
                // The loop sets j to the next element and its own increment then moves past it; a
                // -1 from getNextNode ends the scan.
                for(int j = 0; j < grandkids.getLength(); j++ ){
                    j = getNextNode(grandkids, j);
                    if (j == -1) break;
                    Node grandkid = grandkids.item(j);
                    String grandkidName = grandkid.getLocalName();

                    // FillDefs and the target namespace must come before FillTypeList, because
                    // isBase reads both while each type is recorded.
                    if(grandkidName.equals("schema")){
                        FillDefs(grandkid);
                        Node targetNS = GetNamedAttr(grandkid.getAttributes(),"targetNamespace");
                        if (targetNS != null)
                           OurNS.add(targetNS.getNodeValue());
                        // This is the same node as grandkid.
                        FillTypeList(grandkids.item(j));
                    }
                }
            }
            else if(kidName.equals("message")){
                // Only the message node is stored here; its parts are read when an operation
                // refers to it.
                FillMessageList(child);
            }
            else if(kidName.equals("portType")){
                FillOperationList(child);
            }
            else if (kidName.equals("import")) {
                // GetNamedAttr matches the local part of the attribute name; an import with no
                // location attribute is skipped.
                Node importAttr = GetNamedAttr(child.getAttributes(), "location");
                if (importAttr != null) {
                    String href = importAttr.getNodeValue();
                    // A location with no colon is taken as relative. An input ending in
                    // /svc/a.wsdl with location b.xsd resolves to a URL ending in /svc/b.xsd.
                    if (href.indexOf(":") == -1) {
                        // Need to resolve relative to the WSDL
                        int idx = InputURL.lastIndexOf("/");
                        String base = InputURL;
                        // With no slash in the input the whole input string is used as the base.
                        if (idx != -1) {
                            base = InputURL.substring(0, idx + 1);
                        }
                        URL baseUrl;
                        URL relUrl;
                        try {
                            // The base must be a URL with a known protocol, otherwise the parse
                            // stops with a GeneralException.
                            baseUrl = new URL(base);
                            relUrl = new URL(baseUrl, href);
                        } catch (MalformedURLException exc) {
                            throw new GeneralException("Error resolving imported schema", exc);
                        }
                        href = relUrl.toString();
                    }

                    // The import is parsed recursively into the same lists, so its types and
                    // messages join this parse. doParse skips a document already parsed, so
                    // imports that refer back to each other end.
                    doParse(href);
                }
            }

            // Schema can be at the top level will a WSDL next to it
            else if (kidName.equals("schema")) {
                // Handled as a schema inside types: declarations, then target namespace, then
                // types.
                FillDefs(child);
                Node targetNS = GetNamedAttr(child.getAttributes(),"targetNamespace");
                if (targetNS != null)
                   OurNS.add(targetNS.getNodeValue());

                FillTypeList(child);
            }
        }
    }

    /**
     * To help when iterating children
     * @param l list of children
     * @param curi current index
     * @return next index thats not a text node
     */
    int getNextNode(NodeList l, int curi){
        // Text, comment and other nodes are skipped.
        for( int j = curi; j < l.getLength(); j++ ){
            // Text, comments and entity references are passed over; only element nodes are
            // returned.
            Node n = l.item(j);
            if (n.getNodeType() == Node.ELEMENT_NODE) return j;
        }
        // Also returned when curi is already at or past the end.
        return -1;
    }

    /**
     * Records the namespace declarations of a node
     * @param n node to take the declarations from
     */
    void FillDefs(Node n) {
        NamedNodeMap nnm = n.getAttributes();
        for (int j = 0; j < nnm.getLength(); j++) {
            Node attr = nnm.item(j);
            // startsWith matches both the default declaration xmlns and prefixed ones such as
            // xmlns:tns.
            if (attr.getNodeName().startsWith("xmlns")) {
                // For xmlns:tns the local name is tns; for the default declaration the
                // namespace-aware parser gives the local name xmlns, which isBase looks up.
                NameSpaces.put(attr.getLocalName(), attr.getNodeValue());
            }
        }
    }

    /**
     * Just fill out types list for possible later use
     * @param child need children
     */
    void FillTypeList(Node child){
        // A schema with no children adds no types.
        if (!child.hasChildNodes()) return;

        NodeList kids = child.getChildNodes();
        for(int j = 0; j < kids.getLength(); j++ ){
            j = getNextNode(kids, j);
            if (j == -1) return;
            Node kid = kids.item(j);
            // Each top-level schema element gets a fresh record; ProcessType adds it to the lists
            // only if the element has a name.
            ProcessType(kid, new types());
        }
    }

    /**
     * Determine is the prefix refers to a base type (i.e. not the default namespace
     * or one of the imported ones.
     * @param prefix prefix to check
     * @return is the namesace a base namespace
     */
    boolean isBase(String prefix) {
        // A name with no prefix is in the default namespace, and counts as a base type when none
        // is declared.
        if (prefix == null) {
            // A name without a prefix counts as base when no default namespace is declared.
            if (NameSpaces.get("xmlns") == null) return true;
            prefix = "xmlns";
        }
        // Example: with xsd and tns declared and only the tns URI in OurNS, prefix xsd gives true,
        // tns gives false, and an undeclared prefix gives false.
        String ns = (String)NameSpaces.get(prefix);
        // An undeclared prefix counts as one of ours, not a base type.
        if (ns == null) {
            return false;
        }
        for (int i = 0; i < OurNS.size(); i++) {
            if (ns.equals(OurNS.get(i))) {
                return false;
            }
        }
        // The prefix maps to a namespace no schema here declared as its target.
        return true;
    }

    /**
     * Process one type int the wsdl file substructure passed in
     * This method is called recursively to fill out the kids 
     * of a type.
     *
     * @param child the node to look at
     * @param curType of this node
     */
    void ProcessType(Node child, types curType ){
        // Dispatches on the local name; any other name, such as annotation, attribute or
        // extension, changes nothing.
        String kidName = child.getLocalName();

        Node nsAttr = null;
        // Depending on the type of node fill out the types struct
        if (kidName.equals("element") || kidName.equals("simpleType")) {
            // The record is added to both lists as soon as its name is known, before its children
            // are processed, so its index is TypePtr.size() at the time of the call; the sequence
            // branch relies on this.
            NamedNodeMap nnm = child.getAttributes();
            nsAttr = GetNamedAttr(nnm, "name");
            if (nsAttr != null) {
               curType.name = nsAttr.getNodeValue();
               TypePtr.add(curType);
               TypeName.add(curType.name);
               // The type attribute is read only when there is a name; for an unnamed element
               // nsAttr stays null and no type is set.
               nsAttr = GetNamedAttr(nnm, "type");
            }

            if (nsAttr != null) {
               // The local part becomes the type name and the prefix decides whether it is a base
               // type.
               String[] ns = SeperateNS(nsAttr.getNodeValue());
               curType.type = ns[1];
               curType.HasType = true;
               curType.IsBaseType = isBase(ns[0]);
            }

            // fill out the kids
            NodeList kids = child.getChildNodes();
            // Children fill the same record, so an anonymous complexType inside an element puts
            // its sequence children on the element's record.
            for (int i = 0; i < kids.getLength(); i++ ) {
                i = getNextNode(kids, i);
                if (i == -1) break;
                ProcessType(kids.item(i), curType);
            }
        }
        else if (kidName.equals("complexType")) {
            // A named complexType is added to both lists; an anonymous one only fills the record
            // passed in.
            NamedNodeMap nnm = child.getAttributes();
            nsAttr = GetNamedAttr(nnm, "name");
            if (nsAttr != null) {
               String tname = nsAttr.getNodeValue();
               curType.name = tname;
               TypePtr.add(curType);
               TypeName.add(tname);
               // The name pattern only proposes an array; a sequence or restriction child confirms
               // or clears it.
               curType.IsArray = CheckArrayOf(tname);
            }

            // fill out the kids
            NodeList kids = child.getChildNodes();
            // Children fill this same record.
            for (int i = 0; i < kids.getLength(); i++) {
                i = getNextNode(kids, i);
                if (i == -1) break;
                ProcessType(kids.item(i), curType);
            }
        }
        else if (kidName.equals("sequence") || kidName.equals("all") ) {
            // Marks whether the sequence was read as a one-element unbounded array.
            boolean simpleArray = false;
            NodeList kids = child.getChildNodes();
            int numKids = kids.getLength();
            // we might have the optional SOAP Array syntax
            if (curType.IsArray) {
                // The flag is cleared and set again only if the sequence matches the simple array
                // form below.
                curType.IsArray = false;
                // getNextNode returns -1 for a sequence with no element children, and item(-1)
                // gives null: no simple array then.
                Node myKid = kids.item(getNextNode(kids, 0));
                // Example: ArrayOfInt holding one element name="int" maxOccurs="unbounded" gets
                // type int, read from the name attribute, not the type attribute; the name has no
                // prefix, so isBase(null) decides base status.
                if (myKid != null && myKid.getLocalName().equals("element")) {
                    NamedNodeMap nnm = myKid.getAttributes();
                    nsAttr = GetNamedAttr(nnm, "maxOccurs");
                    if (nsAttr != null && nsAttr.getNodeValue().equals("unbounded")) {
                      nsAttr = GetNamedAttr(nnm, "name");
                      if (nsAttr != null) {
                         String[] ns = SeperateNS(nsAttr.getNodeValue());
                         curType.type = ns[1];
                         curType.IsArray = true;
                         curType.HasType = true;
                         curType.IsBaseType = isBase(ns[0]);
                         simpleArray = true;
                      }
                    }
                }
            }

            if (!simpleArray) {
                int curChild, trueKids;
                curChild = 0; trueKids = 0;
                // The raw child count includes text nodes, so the array is large enough for every
                // element child.
                int[] tmpAry = new int[numKids];
                for (int i = 0; i < numKids; i++) {
                    curChild = getNextNode(kids, curChild);
                    if (curChild == -1) break;
                    types myType = new types();
                    // The child's index is the list size before the call, since ProcessType adds a
                    // named record first. For element a at 5 with two nested children at 6 and 7,
                    // the next sibling b gets 8, so TheChildren becomes [5, 8].
                    tmpAry[trueKids] = TypePtr.size();
                    ProcessType(kids.item(curChild), myType);
                    // An unnamed child is not counted, and its slot in tmpAry is overwritten by
                    // the next child.
                    if (myType.name != null) {
                        curType.NumChildren++;
                        trueKids++;
                    }
                    // The next search starts just after the element handled.
                    curChild++;
                }
                // TheChildren is trimmed to the named children found.
                curType.TheChildren = new int[curType.NumChildren];
                System.arraycopy(tmpAry, 0, curType.TheChildren, 0, curType.NumChildren);
            }
        }

        // this is for the simple array
        else if (kidName.equals("complexContent")) {

            // Only a restriction child has an effect here; it fills the same record.
            NodeList kids = child.getChildNodes();
            for (int i = 0; i < kids.getLength(); i++) {
                i = getNextNode(kids, i);
                if (i == -1) break;
                ProcessType(kids.item(i), curType);
            }
        }
        else if (kidName.equals("restriction")) {
            NamedNodeMap nnm = child.getAttributes();
            Node baseType = GetNamedAttr(nnm, "base");

            // The local part of base decides between a SOAP encoded array and a plain restriction.
            String[] ns = SeperateNS(baseType.getNodeValue());

            String type = ns[1];
            if (type.equals("Array")) {
                curType.IsArray = true;
                // Only attribute children are read; the one whose ref local name is arrayType
                // gives the element type.
                NodeList kids = child.getChildNodes();
                for (int i = 0; i < kids.getLength(); i++) {
                    i = getNextNode(kids, i);
                    if (i == -1) break;
                    Node node = kids.item(i);
                    if (node.getLocalName().equals("attribute")) {
                        NamedNodeMap nnm2 = node.getAttributes();
                        Node ref = GetNamedAttr(nnm2, "ref");
                        ns = SeperateNS(ref.getNodeValue());
                        if (ns[1].equals("arrayType")) {
                            // Example: arrayType="xsd:string[]" gives type string[] with base
                            // status from xsd; FillRefTypes and getRefIndex cut the name at the
                            // bracket.
                            Node arrayType = GetNamedAttr(nnm2, "arrayType");
                            ns = SeperateNS(arrayType.getNodeValue());
                            curType.type = ns[1];
                            curType.IsBaseType = isBase(ns[0]);
                            curType.HasType = true;
                        }
                    }
                }
            }
            else {
                NodeList kids = child.getChildNodes();
                int numKids = kids.getLength();
                // Only the node at position 1 of the raw child list is tested, so the enum case is
                // taken when that node is an enumeration element.
                if (numKids > 1) {
                    Node kid = kids.item(1);
                    if ("enumeration".equals(kid.getLocalName())) {    // an enum
                        curType.IsEnum = true;          // thinking this is not a base type but a pseudo one
                        ns = SeperateNS(baseType.getNodeValue());
                        type = ns[1];
                        // Every value record takes the base type name and this base status.
                        boolean isBt = isBase(ns[0]);

                        int curChild;
                        curChild = 0;
                        // Example: base="xsd:string" with values A and B gives two records named A
                        // and B of type string, and this record gets IsEnum and two child indexes.
                        int[] tmpAry = new int[numKids];
                        for (int i = 0; i < numKids; i++) {
                            curChild = getNextNode(kids, curChild);
                            if (curChild == -1) break;
                            curType.NumChildren++;
                            types myType = new types();
                            myType.HasType = true;
                            myType.type = type;
                            myType.IsBaseType = isBt;
                            // The value's index is the list size before the call; i counts the
                            // elements handled so far, so it matches the slot.
                            tmpAry[i] = TypePtr.size();
                            ProcessType(kids.item(curChild), myType);
                            curChild++;
                        }
                        curType.TheChildren = new int[curType.NumChildren];
                        System.arraycopy(tmpAry, 0, curType.TheChildren, 0, curType.NumChildren);
                    }
                }
            }
        }
        else if (kidName.equals("enumeration")) {
            // An enumeration value is added under its value as name; one without a value attribute
            // adds nothing.
            NamedNodeMap nnm = child.getAttributes();
            nsAttr = GetNamedAttr(nnm, "value");
            if (nsAttr != null) {
                String value = nsAttr.getNodeValue();
                curType.name = value;
                curType.HasType = true;
                // Set to true here regardless of what the restriction branch set on this record.
                curType.IsBaseType = true;
                TypePtr.add(curType);
                TypeName.add(value);
            }
        }
    }


    /**
     * Fill Messages list
     * @param child input node for messages
     */
    private void FillMessageList( Node child ) {

        // Get to the list
        NamedNodeMap nnm = child.getAttributes();
        // The name attribute is read directly, so a message must have one.
        Node name = GetNamedAttr(nnm, "name");
        MessageName.add(name.getNodeValue());
        // The node itself is kept for FillOperationList.
        MessagePtr.add(child);
    }

    /**
     *  Here is where we try and figure out the operations list and fill
     *  out the request/response lists
     * @param child node to fill out
     */
    private void FillOperationList(Node child){
        NamedNodeMap nnm = child.getAttributes();
        String name = GetNamedAttr(nnm, "name").getNodeValue();
        // A portType whose name ends in HttpGet or HttpPost is skipped as a whole, adding neither
        // requests nor responses.
        if (name.endsWith("HttpGet") || name.endsWith("HttpPost"))
           return;

        // Each element child is taken as an operation; its name attribute is read directly.
        NodeList operations = child.getChildNodes();

        int numOps = operations.getLength();
        for (int opCount = 0; opCount < numOps; opCount++) {
            // loop through operations
            opCount = getNextNode(operations, opCount);
            if (opCount == -1) break;
            Node operation = operations.item(opCount);
            nnm = operation.getAttributes();
            RequestName.add(GetNamedAttr(nnm, "name").getNodeValue());
            request curRequest = new request();
            curRequest.NumChildren = 0;
            // RequestName and RequestPtr are filled in parallel, so they share indexes.
            // PrintOutFunctions also reads ResponsePtr by the same index, so an operation that
            // adds no output gets a void response below.
            RequestPtr.add(curRequest);
            // The response count before this operation, used below to tell whether it added one.
            int numResponses = ResponsePtr.size();

            NodeList parts = operation.getChildNodes();
            for (int partcount = 0; partcount < parts.getLength(); partcount++) {
                // loop through parts inlog outlog
                partcount = getNextNode(parts, partcount);
                if (partcount == -1) break;
                Node part = parts.item(partcount);
                // Parameters come from the input message's parts.
                if (part.getLocalName().equals("input")) {
                    nnm = part.getAttributes();
                    Node message = GetNamedAttr(nnm, "message");
                    String[] ns = SeperateNS(message.getNodeValue());
                    String mstring = ns[1];
                    // The message is found by local name, the first match winning; a name not
                    // found leaves the request with no parameters.
                    int msgIndex = MessageName.indexOf(mstring);
                    if (msgIndex != -1) {
                        Node msgNode = (Node)MessagePtr.get(msgIndex);
                        // A message with no children keeps NumChildren 0 and TheChildren null.
                        if (msgNode.hasChildNodes()) {
                            NodeList msgParts = msgNode.getChildNodes();
                            int numkids = msgParts.getLength();
                            // Sized by the raw child count of the message.
                            int[] tmpAry = new int[numkids];
                            for (int k = 0; k < numkids; k++) {
                                k = getNextNode(msgParts, k);
                                if (k == -1) break;
                                Node kid = msgParts.item(k);
                                nnm = kid.getAttributes();
                                // A part with a type attribute becomes its own parameter;
                                // otherwise its element attribute is read.
                                message = GetNamedAttr(nnm, "type");
                                if (message == null) {
                                    message = GetNamedAttr(nnm, "element");
                                    ns = SeperateNS(message.getNodeValue());
                                    mstring = ns[1];
                                    // The element is looked up by local name only. The first
                                    // TypeName match wins, so two schemas that use the same name
                                    // resolve to the earlier one. An element of no parsed schema
                                    // adds no parameters.
                                    msgIndex = TypeName.indexOf(mstring);
                                    types type = (msgIndex == -1) ? new types() : (types)TypePtr.get(msgIndex);
                                    // Only children stored on the element's own record count, so
                                    // an element given a type attribute has none here and adds no
                                    // parameters.
                                    if (type.NumChildren > 0) {
                                        // The element's children are appended after those already
                                        // collected. With [12] collected and children [20, 21] the
                                        // result is [12, 20, 21] and NumChildren becomes 3.
                                        int lenAry = curRequest.NumChildren + type.NumChildren;
                                        int[] tmpAry2 = new int[lenAry];
                                        System.arraycopy(tmpAry, 0, tmpAry2, 0, curRequest.NumChildren);
                                        System.arraycopy(type.TheChildren, 0, tmpAry2, curRequest.NumChildren, type.NumChildren);
                                        tmpAry = tmpAry2;
                                        curRequest.NumChildren += type.NumChildren;
                                    }
                                }
                                else {
                                    // Fill out the type
                                    types type = new types();
                                    // A new record named after the part, typed from the type
                                    // attribute, is appended to both lists; its index is the new
                                    // last index.
                                    ns = SeperateNS(message.getNodeValue());
                                    type.type = ns[1];
                                    type.HasType = true;
                                    type.IsBaseType = isBase(ns[0]);
                                    message = GetNamedAttr(nnm, "name");
                                    ns = SeperateNS( message.getNodeValue());
                                    TypeName.add(ns[1]);
                                    msgIndex = TypeName.size() - 1;
                                    type.name = (String)TypeName.get(msgIndex);
                                    TypePtr.add(type);
                                    tmpAry[curRequest.NumChildren] = msgIndex;
                                    curRequest.NumChildren++;
                                }
                            }
                            // TheChildren is trimmed to the count collected.
                            curRequest.TheChildren = new int[curRequest.NumChildren];
                            System.arraycopy(tmpAry, 0, curRequest.TheChildren, 0, curRequest.NumChildren);
                        }
                    }
                }
                else if (part.getLocalName().equals("output")) {
                    nnm = part.getAttributes();
                    Node message = GetNamedAttr(nnm, "message");
                    String[] ns = SeperateNS(message.getNodeValue());
                    String mstring = ns[1];
                    // The output message is found by local name as for input.
                    int msgIndex = MessageName.indexOf(mstring);
                    if (msgIndex != -1) {
                        NodeList msgParts = ((Node)MessagePtr.get(msgIndex)).getChildNodes();
                        // Only the first element part of the output message is read; later parts
                        // are not.
                        Node msgPart = msgParts.item(getNextNode(msgParts, 0));
                        // A message with no element parts is a void response, named after the
                        // message.
                        if (msgPart == null) {
                            ResponseName.add(MessageName.get(msgIndex));
                            ResponsePtr.add(new Integer( -2));
                        }
                        else {
                            nnm = msgPart.getAttributes();
                            message = GetNamedAttr(nnm, "type");
                            if (message == null) {
                                message = GetNamedAttr(nnm, "element");
                                ns = SeperateNS(message.getNodeValue());
                                String tstring = ns[1];

                                // The response is the record of the element named by the part.
                                msgIndex = TypeName.indexOf(tstring);
                                if (msgIndex == -1) {
                                    // an element of no parsed schema: its type is unknown
                                    TypeName.add(tstring);
                                    TypePtr.add(new types());
                                    msgIndex = TypeName.size() - 1;
                                }
                                // Here the response name is the element's local name, not the
                                // message name.
                                ResponseName.add(tstring);
                                ResponsePtr.add(new Integer(msgIndex));
                                int location = ResponsePtr.size() - 1;   // always for the response
                                types checkType = (types)TypePtr.get(msgIndex);
                                // Wrappers are unwrapped: while the record has no type and exactly
                                // one child, the response moves to that child. For element
                                // GetFooResponse whose only child GetFooResult (index 31) is typed
                                // string, the response becomes 31 and the loop stops there.
                                while ( !checkType.HasType && checkType.NumChildren == 1 ) {
                                    ResponsePtr.set(location, new Integer(checkType.TheChildren[0]));
                                    checkType = (types)TypePtr.get(checkType.TheChildren[0]);
                                }
                            }
                            else {
                                // add to type type
                                types atype = new types();
                                // A new record named after the part, typed from the type
                                // attribute, becomes the response.
                                ns = SeperateNS(message.getNodeValue());
                                atype.type = ns[1];
                                atype.HasType = true;
                                atype.IsBaseType = isBase(ns[0]);
                                message = GetNamedAttr(nnm, "name");
                                ns = SeperateNS(message.getNodeValue());
                                TypeName.add(ns[1]);
                                msgIndex = TypeName.size() - 1;
                                atype.name = (String)TypeName.get(msgIndex);
                                TypePtr.add(atype);
                                ResponsePtr.add(new Integer(TypeName.size() - 1));
                                // The response name here is the message name.
                                ResponseName.add(mstring);
                            }
                        }
                    }
                }
            }
            // An operation that added no response still gets a void entry, keeping ResponsePtr
            // aligned with RequestPtr.
            if (ResponsePtr.size() == numResponses) {
                ResponseName.add(null);
                ResponsePtr.add(new Integer(-2));
            }
        }
    }

    /**
     * After filling out the type list, target fill out the 'RefAsType' field
     * for the appropriate types
     */
    private void FillRefTypes(){
        // Snapshot of the names, kept in step with TypePtr.
        Object[] typeArray = TypeName.toArray();
        types s;
        String testString;

        for( int a = 0; a < TypeName.size() ; a++ ){
            int b = 0;
            s = (types)TypePtr.get(a);
            // Records with no type, a base type, or a type named like an array container are not
            // checked.
            if (!s.HasType || s.IsBaseType || CheckArrayOf(s.type)) continue;
            testString = s.type;
            if (s.IsArray) {
                // An array's type such as Address[] is searched for as Address.
                b = testString.indexOf('[');   // chop off from the '['
                if (b != -1) {
                    testString = testString.substring(0, b);
                }
            }

            // Example: a record typed Address finds the name Address; if the first match is an
            // element with no children it is passed over, and a later complexType Address with
            // three children is marked and the search stops.
            for( b = 0  ; b < typeArray.length ; b++ ){
                if( testString.equals(typeArray[b]) ){
                    s = (types)TypePtr.get(b);
                    // only complex types (with children, or arrays) are marked
                    if (s.NumChildren > 0 || s.IsArray) {
                       s.RefAsType = true;
                       break;
                    }
                }
            }
        }
    }

    /**
     * These routines are for display of parse information as HTML.
     */
    public String PrintOutFunctions() {
        StringBuffer output = new StringBuffer();
        String outstring = "";
        String curString;

        // ResponsePtr is read at the operation's index, which depends on FillOperationList adding
        // one response for each request.
        for (int curIndex = 0; curIndex < RequestName.size(); curIndex++) {
            Integer funcRet = (Integer)ResponsePtr.get(curIndex);
            // -2 is printed as void.
            if (funcRet.intValue() == -2) {
               curString = "<span class=\"type\">void&nbsp;</span> ";
            }
            else {
               funcRet = (Integer)ResponsePtr.get(curIndex);
               // The stored Integer is unboxed for the list lookup.
               types s = (types)TypePtr.get(funcRet);
               if (s.HasType) {
                   curString = "<span class=\"type\">" + escapeHtml(s.type) + "</span>&nbsp;";
                   // A non-base type named like an array container is shown as its element type
                   // with brackets, without the type span.
                   if (!s.IsBaseType && CheckArrayOf(s.type)) {
                      curString = escapeHtml(GetArrayString(s.type)) + " ";
                   }
               }
               else {
                   // A response record with no type, such as an element of no parsed schema, is
                   // shown as ?.
                   curString = "<span class=\"type\">?&nbsp;</span> ";
               }
            }

            request curRequest = (request)RequestPtr.get(curIndex);
            curString += "<span class=\"name\">" + escapeHtml(RequestName.get(curIndex)) + "</span>(";
            // Each parameter goes on its own line, with a comma before the break for every one
            // after the first.
            for(int b = 0; b < curRequest.NumChildren; b++ ){
                if(b != 0){ curString += ","; }
                curString += "<br>\r\n";
                // The same index gives both the record and the parameter name.
                types s = (types)TypePtr.get(curRequest.TheChildren[b]);

                outstring = "?";
                if (s.HasType) {
                    outstring = s.type;
                    if (!s.IsBaseType && CheckArrayOf(s.type)) {
                       outstring = GetArrayString(s.type);
                    }
                }

                curString += "&nbsp;&nbsp;&nbsp;&nbsp;"
                    + "<span class=\"type\">" + escapeHtml(outstring) + "</span>&nbsp;"
                    + "<span class=\"var\"> " + escapeHtml(TypeName.get(curRequest.TheChildren[b])) + "</span>";
            }
            // With parameters the closing parenthesis gets its own line.
            if(curRequest.NumChildren > 0){
                outstring = curString + "<br>\r\n)<br>";
            }else {
                outstring = curString + ")<br>";
            }
            output.append(outstring + "<BR>");
        }

        return output.toString();
    }

    /**
     * @see PrintOutFunctions
     */
    public String PrintOutStructs() {
        StringBuffer output = new StringBuffer();
        for (int a=0; a < TypePtr.size(); a++) {
            types s = (types)TypePtr.get(a);
            // Only records marked by FillRefTypes are printed, so parseWSDL must have run first;
            // with recursion off, nested types appear as their own entries only when marked too.
            if (s.RefAsType) {
                output.append(PrintStruc(a, 0, false ));
            }
        }
        return output.toString();
    }

    /**
     * @see PrintOutFunctions
     */
    String PrintStruc(int index, int offset, boolean recurse){
        // getRefIndex returns -1 for a type not marked as referenced, and that prints nothing.
        if( index == -1 ){ return ""; }
        types curType = (types)TypePtr.get(index);
        String thisName = (String)TypeName.get(index);
        int l = 0;
        StringBuffer buffer = new StringBuffer();
        String curstring = "";
        // An array record prints one line, its type then its name.
        if (curType.IsArray) {
            buffer.append(getTab(offset));
            String tmpstring =
                "<span class=\"type\">" + escapeHtml(curType.type) + "</span>&nbsp;"
                + "<span class=\"var\">" + escapeHtml(thisName) + "<BR><BR>";
            buffer.append(tmpstring);

            if (recurse && curType.HasType && !curType.IsBaseType ){
                // With recursion on, the element type is printed nested when it is a marked type.
                index = getRefIndex(curType.type);
                //  note that we make no provision for a recursive defined struct
                buffer.append(PrintStruc(index, offset + 1, recurse));
            }
        }
        else {
            buffer.append(getTab(offset));
            buffer.append("<span class=\"name\">");
            // Enumerations get an enum label before the name.
            if (curType.IsEnum) {
               buffer.append("<span class=\"type\">enum  </span>");
            }
            buffer.append(escapeHtml(thisName) + "</span><BR>");
            buffer.append(getTab(offset));
            buffer.append("{<BR>");

            // One line per child, type then name, with the type shown as ? when the child has
            // none.
            for (int curIndx = 0; curIndx < curType.NumChildren; curIndx++ ) {
               types s = (types)(TypePtr.get(curType.TheChildren[curIndx]));
               curstring = s.type;
               if (s.HasType) {
                   if (!s.IsBaseType && CheckArrayOf(s.type)) {
                      curstring =  GetArrayString(s.type);
                   }
               }
               else {
                   curstring = "?";
               }
               buffer.append(getTab(offset));
               buffer.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                    + "<span class=\"type\">"
                    + escapeHtml(curstring) + "</span> "
                    + "<span class=\"var\">" );
               // Pads the type to 18 characters: string (6) gets 12 spaces; a type of 18 or more
               // characters gets one.
               int numSpaces = 18 - curstring.length();  // tab over 1 for a=b
               if (numSpaces <= 0) numSpaces = 1;
               for (int b = 0; b < numSpaces; b++) {
                  buffer.append("&nbsp;");
               }
               buffer.append(getTab(offset));
               buffer.append(escapeHtml(TypeName.get(curType.TheChildren[curIndx])) + "</span><BR>\n\r");

               if (recurse && s.HasType && !s.IsBaseType ) {
                   String parentString = s.type;
                   // For an array container the element type is found through GetArrayType; if it
                   // is not a base type, its name, cut at the bracket, is printed instead.
                   if (CheckArrayOf(s.type)) {
                      types tmpType = GetArrayType(s.type);
                      if (!tmpType.IsBaseType) {
                         parentString = tmpType.type;
                         l = parentString.indexOf("[");
                         if (l != -1) {
                            parentString = parentString.substring(0, l);
                         }
                      }
                   }

                   // Nothing is printed for a type that is not marked as referenced.
                   buffer.append(PrintStruc(getRefIndex(parentString), offset + 1, recurse));
               }
            }
            buffer.append(getTab(offset));
            buffer.append("}<BR><BR>");
        }
        return buffer.toString();
    }

    /**
     * This method is for the verification interface and will display the
     * function prototype for a given request or response
     *
     * @param serviceName name of service
     * @param request is it a request or response
     */
    public String GetFuncProto(String serviceName, boolean request){
        StringBuffer buffer = new StringBuffer();

        String outstring = "";
        if (request){
            // The request branch looks up the operation by name; an unknown name gives an empty
            // string.
            int index = RequestName.indexOf(serviceName);
            if (index == -1)  return "";
            request curRequest = (request)RequestPtr.get(index);
            buffer.append("<span class=\"name\">" + escapeHtml(RequestName.get(index)) + "</span>(");
            for (int a = 0; a < curRequest.NumChildren; a++) {
                if(a != 0){
                    buffer.append(",");
                }
                buffer.append("<br>\r\n");
                types myType = (types)TypePtr.get(curRequest.TheChildren[a]);
                // a parameter of an anonymous type shows "?", as in PrintOutFunctions
                String myString = myType.HasType ? myType.type : "?";
                if (myType.HasType && !myType.IsBaseType && CheckArrayOf(myType.type)) {
                   myString = GetArrayString(myType.type) + " ";
                }
                buffer.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                buffer.append("<span class=\"type\">" + escapeHtml(myString) + "</span>&nbsp;" + "<span class=\"var\">" + escapeHtml(TypeName.get(curRequest.TheChildren[a])) + "</span>");

                // A non-base typed parameter is followed by its structure, nested one level and
                // recursing.
                if (myType.HasType && !myType.IsBaseType) {
                    buffer.append("<br>\r\n");
                    buffer.append(PrintStruc(getRefIndex(myType.type) ,1, true) );
                }
            }

            if(curRequest.NumChildren > 0){
                buffer.append("<br>\r\n");
            }
            buffer.append(")");
        }
        else {
            // Response names are element names, message names or null, as stored by
            // FillOperationList.
            int index = ResponseName.indexOf(serviceName);
            if (index == -1)return "";

            Integer curResponse = (Integer)ResponsePtr.get(index);
            if (curResponse.intValue() == -2){   // not sure if this can happen !!!??
                buffer.append("<span class=\"type\">void</span>");
            }else{
                // A response record with no type is shown as void.
                types s = (types)TypePtr.get(curResponse);
                if (s.HasType) {
                    outstring = s.type + " ";
                    if (!s.IsBaseType && CheckArrayOf(s.type)) {
                       outstring = GetArrayString(s.type) + " ";
                    }
                    buffer.append("<span class=\"type\">" + escapeHtml(outstring) + "</span>");
                }
                else {
                    buffer.append("<span class=\"type\">void</span>");
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Resolves an array container name to its element type, adding one pair of brackets for each
     * container nested inside. With ArrayOfInt typed int[] as a base type and ArrayOfArrayOfInt
     * typed ArrayOfInt[], ArrayOfArrayOfInt gives int[][].
     */
    private String GetArrayString(String typeStr) {
        int offset = 0;

        // Find the array type definition
        int typeIndx = TypeName.indexOf(typeStr);
        // A name not in the list is returned unchanged.
        if (typeIndx == -1) {
            return typeStr;  // should never happen
        }

        types xtype = (types)(TypePtr.get(typeIndx));
        String returnTypeStr = xtype.type;
        // A base or non-container type ends the walk with its stored type text.
        if (xtype.IsBaseType || !CheckArrayOf(xtype.type)) {
           return returnTypeStr;
        }
        else {
           String tmpStr = xtype.type;
           offset = tmpStr.indexOf("[");
              if (offset != -1) {
              tmpStr = tmpStr.substring(0, offset);
           }
           returnTypeStr = GetArrayString(tmpStr) + "[]";
        }
        return returnTypeStr;
    }

    /**
     * Follows the same chain as GetArrayString but returns the innermost record instead of a
     * string.
     */
    private types GetArrayType(String typeStr) {
        int offset = 0;

        // Find the array type definition
        int typeIndx = TypeName.indexOf(typeStr);
        if (typeIndx == -1) {
            // A name not in the list gives the first record.
            return (types)(TypePtr.get(0));  // should never happen
        }

        types xtype = (types)(TypePtr.get(typeIndx));
        types returnType = xtype;
        if (xtype.IsBaseType || !CheckArrayOf(xtype.type)) {
           return returnType;
        }
        else {
           String tmpStr = xtype.type;
           offset = tmpStr.indexOf("[");
              if (offset != -1) {
              tmpStr = tmpStr.substring(0, offset);
           }
           returnType = GetArrayType(tmpStr);
        }
        return returnType;
    }


    /**
     * Determine if an array container
     * @param s string to check
     */
    boolean CheckArrayOf(String s){
        // True for a name starting with ArrayOf and longer than 7 characters, or ending with Array
        // and longer than 5: IntArray is true, while ArrayOf and Array alone are false.
        if ( (s.length() > 7) &&
             s.substring(0, 7).equals("ArrayOf")
           ) {
           return true;
        }
        else if ( (s.length() > 5) &&
             s.endsWith("Array")
           ) {
            return true;
        }
        return false;
    }

    /***
     * See if construct is referenced by another or already there.
     * @param type name to find
     */
    int getRefIndex(String type){
        // Reads this object's lists, whatever object a caller passes elsewhere.
        Object[] typeArray = TypeName.toArray();
        types t;
        String testString = type;
        // Foo[] is searched for as Foo.
        int b = testString.indexOf('[');   // chop off from the '['
        if (b != -1) {
           testString = testString.substring(0, b);
        }

        for (int i = 0; i < typeArray.length; i++ ){
            if( testString.equals(typeArray[i])){
                t = (types)TypePtr.get(i);
                // Only a record marked by FillRefTypes counts; the first such match is returned,
                // or -1 if there is none.
                if( t.RefAsType ){ return i; }
            }
        }
        return -1;
    }

    /**
     * Tabs for nested structs
     * @param offset offset
     */
    String getTab(int offset) {	
        String tabs = "";
        for( int q = 0; q < offset; q++ ){
            // Five non-breaking spaces per nesting level.
            tabs += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";  // actually 5 of them
        }
        return tabs;
    }



    /**
     * Process one of the Logs we parse against this WSDL.
     *
     * @param lp ptr to parent class to get at the WSDL file themes
     * @param l structure containing the log file information
     * @return string of errors occured
     */
    public String Validation(WSDLparse lp, Log l, boolean request){
        int index;
        types dtype;

        if (request){
            // The name at index 1 of l is looked up among the operation names of lp.
            index = lp.RequestName.indexOf(l.getName(1));
            if (index == -1)
               return "Error: Log file name " + escapeHtml(l.getName(1)) + " , not found in WSDL.";

            request some = (request)(lp.RequestPtr.get(index));
            // An operation with no parameters is accepted without further checks.
            if (some.NumChildren == 0)   // not interested
               return "";

            // The parameter indexes are copied into a record with no type, so CheckChild's
            // name-matching branch handles them without touching the stored request.
            dtype = new types();
            dtype.NumChildren = some.NumChildren;
            dtype.TheChildren = new int[some.NumChildren];
            System.arraycopy(some.TheChildren, 0, dtype.TheChildren, 0, some.NumChildren);
        }
        else {
            // Response has no names so switch it to a type
            index = lp.ResponseName.indexOf(l.getName(1));
            if (index == -1)
               return "Error: Log file name " + escapeHtml(l.getName(1)) + " , not found in WSDL.";
            Integer beenThere = (Integer)(lp.ResponsePtr.get(index));

            // For a void response the check passes only if the count at index 1 is zero.
            if (beenThere.intValue() == -2) {
                  if (l.getCount(1) == 0) {
                      return ""; // happy no with no ret val
                  }
                  else {
                      return "Error: WSDL was not expecting any parameters and log file had "
                             + l.getCount(1) + ".";
                  }
            }

            // A count of zero is accepted even when a response is declared.
            if (l.getCount(1) == 0) {
                  return ""; // happy with no with return value
            }

            // A record with no type and one child sends CheckChild to name-match the response
            // record, so the count at index 1 must be exactly 1.
            dtype = new types();
            dtype.NumChildren = 1;
            dtype.TheChildren = new int[1];
            dtype.TheChildren[0] = beenThere;
        }

        // Index 1 of l is paired with the top record.
        return CheckChild(1, dtype, lp, l);  // index 1 is at our request level
    }

    /**
     * Checks the entry of l at lIndex against dType and returns "" on success or the first error
     * found; children are reached through getVarNum.
     */
    String CheckChild(int lIndex, types dType, WSDLparse lp, Log l ){
        int index2;
        types dtype1 = null;

        // Marks WSDL children already matched by a name.
        boolean dIndexed[] = new boolean[dType.NumChildren];
        String curString = "";

        // A record with no type is checked child by child, by name.
        if (!dType.HasType) {
            if (dType.NumChildren <= 0)  // url wsdl has this
               return "";

            // Example: two WSDL parameters against a count of 3 gives "Error: Different number of
            // parameters WSDL = 2 LogFile = 3".
            if (dType.NumChildren != l.getCount(lIndex)) {
               return "Error: Different number of parameters WSDL = "
                      + dType.NumChildren + " LogFile = " + l.getCount(lIndex);
            }

            int indexEnd = dType.NumChildren;
            for (int a = 0; a < indexEnd; a++) {
                // look at all args in the log message
                int tmpIndex = l.getVarNum(lIndex, a);

                // Each log child may match any WSDL child by name, in any order; the first equal
                // name wins.
                dtype1 = null;
                for (int b = 0; b < dType.NumChildren; b++) {
                    // see if there is a name match in the WSDL
                    if (l.getName(tmpIndex).equals(lp.TypeName.get(dType.TheChildren[b]))) {
                        dtype1 = (types)(lp.TypePtr.get(dType.TheChildren[b]));
                        dIndexed[b] = true;
                        break;
                    }
                }
                // With no name match, the no-match error is returned as soon as a WSDL child not
                // yet matched is found.
                if (dtype1 == null) {     // no match, dType doesn't have this info
                    for (int b = 0; b < indexEnd; b++) {
                        if (dIndexed[b] != true) {
                            dtype1 = (types)(lp.TypePtr.get(dType.TheChildren[b]));
                            dIndexed[b] = true;
                            return "Error: no name match for log variable name " + escapeHtml(l.getName(tmpIndex)) + ".";
                        }
                    }
                }

                // OK recursively go through the check
                curString = CheckChild(tmpIndex, dtype1, lp, l);
                // The first error from a child ends the whole check.
                if( curString != "" ){
                    return curString;
                }
            }

            // if we got to here then everything is OK
            return "";
        }

        // anyType accepts any value.
        if (dType.type.equals("anyType")) {
           return ""; // user type?
        }

        // If there is a type simply compare that they match
        if (dType.IsBaseType) {
            // An array's type such as int[] is compared as int.
            String dName = dType.type;
            if (dType.IsArray) {
                int myIndex = dName.indexOf("[");
                if (myIndex != -1) {
                    dName = dName.substring(0, myIndex);
                }
            }
            // Matching names pass; a different non-empty type from getType is an error, and a null
            // or empty one is accepted. Example: WSDL int against string gives the type error.
            if (dName.equals(l.getType(lIndex))) {
                return "";
            }
            else if (l.getType(lIndex) != null && !l.getType(lIndex).equals("")) {
               return "Error: For WSDL variable <span class=\"var\">" + escapeHtml(dType.name) + "</span>"
                      + " types do not match: WSDL = " + escapeHtml(dType.type)
                      + " LogFile = " + escapeHtml(l.getType(lIndex));
            }
            else {
               return "";
            }
        }
        else {    // got to check out everything here too
            // types with no name can screw us up here, lets skip them
            index2 = lp.TypeName.indexOf(dType.type);
            // A type name not in the list is accepted without checking.
            if (index2 == -1) {
               return "";
            }

            dtype1 = (types)(lp.TypePtr.get(index2));
            if (dtype1.IsArray) {
               // The element type is taken from the marked record when getRefIndex finds one, and
               // each child at lIndex is checked against it; an error gets the child's name and
               // position appended, such as items[2].
               if ( (index2 = getRefIndex(dtype1.type)) != -1) {
                   dtype1 = (types)(lp.TypePtr.get(index2));
               }
               index2 = l.getCount(lIndex);
               int x = 0;
               for( x = 0; x < index2; x++ ){
                  String tmp = CheckChild(l.getVarNum(lIndex, x), dtype1, lp, l );
                  if (tmp != "") {
                     return tmp + " in: " + escapeHtml(l.getName(l.getVarNum(lIndex, x))) + "[" + x + "]";
                  }
               }
               return "";
            }
            else {
               index2 = lp.TypeName.indexOf(dType.type);
               // An element typed by its own name refers to the type of that name declared after it.
               if (index2 != -1 && lp.TypePtr.get(index2) == dType) {
                  index2 = lp.TypeName.lastIndexOf(dType.type);
               }
               // When no other record of that name exists the check ends with success, which also
               // stops a record from recursing into itself.
               if (index2 == -1 || lp.TypePtr.get(index2) == dType) {
                  return "";
               }
               dType = (types)(lp.TypePtr.get(index2));
               // The same log index is checked against the named type's record.
               return CheckChild(lIndex, dType, lp, l);
            }
        }
    }

    /**
     * Matches the local part of each attribute name, so wsdl:arrayType matches arrayType; the
     * first match in the map's order is returned, or null.
     */
    Node GetNamedAttr(NamedNodeMap nameNodes, String name) {
        String searchStr;

        Node attr = null;
        for (int a = 0; a < nameNodes.getLength(); a++) {
           attr = nameNodes.item(a);
           searchStr = SeperateNS(attr.getNodeName())[1];  // gotta make shore we look at the right one
           if (searchStr.equals(name)) {
              return attr;
           }
        }
        return null;
    }

    /**
     * Replaces the five HTML special characters: a<b becomes a&lt;b. String.valueOf turns null
     * into the text null.
     */
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    String[] SeperateNS(String name) {
        // Splits at the first colon: tns:Foo gives tns and Foo, a:b:c gives a and b:c, and Foo
        // gives null and Foo.
        int where = name.indexOf(':');

        String stringArray[] = new String[2];
        if (where != -1) {
           stringArray[0] = name.substring( 0, where);
           stringArray[1] = name.substring( where + 1);
        }
        else {
           stringArray[0] = null;
           stringArray[1] = name;
        }
        return stringArray;
    }

}
