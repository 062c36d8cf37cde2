/*
 * Holds one captured HTTP request or response as a SOAP message: fields for direction, endpoints,
 * URI, protocol, first line, headers and body, plus a generic Properties bag. put and get keep
 * each String property under the transport.http. prefix in step with its field. A value set
 * through put is seen by both the field getters and get, and header names map to keys of the form
 * transport.http.header.<name>.
 */
package jalbevo.interceptors;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import jalbevo.engine.SOAPMessage;
import jalbevo.ui.xmlfuncs;

// TODO, test that properties are not case-sensitive.
public class HTTPMessage implements SOAPMessage {
    /**
     * Codes kept in direction; put maps the strings request, response and reply onto them, and get
     * maps them back to request and response.
     */
    public static final int REQUEST = 1;
    public static final int RESPONSE = 2;
    
    public static final String PKEY_DIRECTION = "transport.http.direction";
    public static final String PKEY_URI = "transport.http.uri";
    public static final String PKEY_PROTOCOL = "transport.http.protocol";
    public static final String PKEY_FROMADDR = "transport.http.from.address";
    public static final String PKEY_FROMPORT = "transport.http.from.port";
    public static final String PKEY_TOADDR = "transport.http.to.address";
    public static final String PKEY_TOPORT = "transport.http.to.port";
    /**
     * A header key adds a dot and the header name after this prefix, so
     * transport.http.header.content-length names the content-length header.
     */
    public static final String PKEY_HEADER_PREFIX = "transport.http.header";
    public static final String PKEY_FIRSTLINE = "transport.http.firstline";
    /**
     * Reading this key through get yields the message object itself; put skips field updates for
     * any transport.http. key whose String value equals this key's text.
     */
    public static final String PKEY_HTTPMESSAGE = "transport.http.HTTPMessage";
    
    long time;    
    int direction; // REQUEST or RESPONSE.
    String uri;
    String protocol; // e.g., HTTP/1.0.
    int fromAddr;
    int toAddr;
    int fromPort;
    int toPort;
    /**
     * Held by reference, so the constructor's caller, callers of getHeaders and put all share and
     * change the same table.
     */
    Hashtable headers; // String to String map.
    String firstLine;
    String body;
    String messageName;
    
    // Generic properties.
    Properties props = new Properties();
    
    /**
     * Null strings and a null header table become empty values, so the getters for these fields
     * return empty strings rather than null.
     */
    public HTTPMessage(int direction, String protocol, long time, String uri,
                       int fromAddr, int fromPort, int toAddr, int toPort,
                       Hashtable headers, String firstLine, String body) {
        // Runs before headers is assigned, which works only because "transport" lacks the
        // transport.http. prefix, so put stores it in props and touches no field.
        setProperty("transport", "http");
        this.direction = direction;
        this.protocol  = (protocol == null) ? "" : protocol;
        this.time      = time;
        this.uri       = (uri == null) ? "" : uri;
        this.fromAddr   = fromAddr;
        this.fromPort   = fromPort;
        this.toAddr     = toAddr;
        this.toPort     = toPort;
        this.headers    = (headers == null) ? new Hashtable() : headers;
        this.firstLine  = (firstLine == null) ? "" : firstLine;
        this.body       = (body == null)  ? "" : body;
    }
    
    public int getDirection() {
        return direction;
    }
    
    public int getFromAddress() {
        return fromAddr;
    }
    
    public int getFromPort() {
        return fromPort;
    }
    
    public int getToAddress() {
        return toAddr;
    }
    
    public int getToPort() {
        return toPort;
    }
    
    public String getHeader(String header) {
        return (String) headers.get(header);
    }
    
    public Hashtable getHeaders() {
        return headers;
    }
    
    public String getFirstLine() {
        return firstLine;
    }
    
    public String getMessageName() {
        if (messageName != null)
            return messageName;
            
        // Computed once from the body by xmlfuncs.GetFunc and cached; a null result is computed
        // again on the next call.
        messageName = xmlfuncs.GetFunc(getBody());
        return messageName;
    }
    
    public String getBody() {
        return body;
    }
    
    public String getURI() {
        return uri;
    }
    
    public String getProtocol() {
        return protocol;
    }
    
    public long getTime() {
        return time;
    }
    
    // Generic properties.
    public void setProperty(String name, String value) {
        // Same storage as put, so a String written here also updates the matching HTTP field.
        put(name, value);
    }
    
    public String getProperty(String prop) {
        // Casts the stored value, so a non-String value, such as the message object returned for
        // PKEY_HTTPMESSAGE, throws ClassCastException.
        return (String) get(prop);
    }
    
    // Keeps HTTP-specific properties in sync with the message fields.
    public void put(String prop, Object value) {
        if (prop == null)
            return;
        // The raw value is stored before any field changes, so if Integer.parseInt below throws
        // NumberFormatException the property already holds the text while the field keeps its old
        // value.
        props.put(prop, value);
        if (prop.startsWith("transport.http.") && (value instanceof String)) {
            String v = (String) value;
            
            // Certain properties must be entered into the HTTPMessage specifically.
            // For example, if header "transport.http.header.content-length" = "103"
            // is entered, then the "content-length"="103" should be entered into
            // the headers.
            if (PKEY_HTTPMESSAGE.equals(v))
                return;
            
            // The header name is everything after the prefix and its dot: the prefix is 21
            // characters, so substring(22) of transport.http.header.content-length gives
            // content-length.
            if (prop.startsWith(PKEY_HEADER_PREFIX))
                headers.put(prop.substring(PKEY_HEADER_PREFIX.length() + 1), value);
            else if (PKEY_DIRECTION.equals(prop)) {	
                // Matched without regard to case; any other text leaves direction unchanged,
                // though props keeps the text.
                if ("request".equalsIgnoreCase(v))
	            direction = HTTPMessage.REQUEST;
	        else if ("response".equalsIgnoreCase(v) ||
                         "reply".equalsIgnoreCase(v))
	            direction = HTTPMessage.RESPONSE;
            } else if (PKEY_URI.equals(prop))
                uri = v;
            else if (PKEY_PROTOCOL.equals(prop))
                protocol = v;
            else if (PKEY_FROMADDR.equals(prop))
                fromAddr = Integer.parseInt(v);
            else if (PKEY_TOADDR.equals(prop))
                toAddr = Integer.parseInt(v);
            else if (PKEY_FROMPORT.equals(prop))
                fromPort = Integer.parseInt(v);
            else if (PKEY_TOPORT.equals(prop))
                toPort = Integer.parseInt(v);
            else if (PKEY_FIRSTLINE.equals(prop))
                firstLine = v;
        }
    }
    
    // Falls back to the message fields for HTTP-specific properties.
    public Object get(String prop) {
        // A stored property wins over the field, so values set through put come back exactly as
        // given.
        Object obj = props.get(prop);
        // Only HTTP keys missing from props fall back to fields; header values and the message
        // itself are cached into props below, while the other fields are returned directly.
        if (obj == null && prop.startsWith("transport.http.")) {
            if (PKEY_HTTPMESSAGE.equals(prop))
                obj = this;
            else if (prop.startsWith(PKEY_HEADER_PREFIX))
                obj = headers.get(prop.substring(PKEY_HEADER_PREFIX.length() + 1));
            else if (PKEY_DIRECTION.equals(prop)) {
                // A direction other than REQUEST or RESPONSE leaves obj null, so get returns null.
                if (direction == HTTPMessage.REQUEST)
		    return "request";
		else if (direction == HTTPMessage.RESPONSE)
		    return "response";
            } else if (PKEY_URI.equals(prop)) 
	        return uri;
	    else if (PKEY_PROTOCOL.equals(prop))
	        return protocol;
	    else if (PKEY_FROMADDR.equals(prop))
	        return Integer.toString(fromAddr);
            else if (PKEY_TOADDR.equals(prop))
	        return Integer.toString(toAddr);
	    else if (PKEY_FROMPORT.equals(prop))
	        return Integer.toString(fromPort);
            else if (PKEY_TOPORT.equals(prop))
	        return Integer.toString(toPort);
	    else if (PKEY_FIRSTLINE.equals(prop))
	        return firstLine;
        }
        // Once a header value is cached here, later changes made to the table from getHeaders are
        // not seen by get for that key.
        if (obj != null)
            props.put(prop, obj);
        return obj;
    }
    
    public String getEnvelope() {
        return body;
    }
    
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("time: ").append(time).append("\nproperties:\n");
        appendProperties(buf);
        buf.append("\nuri: ").append(uri).append("\nprotocol: ").append(protocol);
        buf.append("\nfrom: ").append(fromAddr);
        buf.append("\nto: ").append(toAddr);
        buf.append("\nFirst Line: ").append(firstLine);
        buf.append("\nHeaders:\n");
        appendHeaders(buf);
        buf.append("\nBody: ").append(body);
        return buf.toString();
    }
    
    private void appendProperties(StringBuffer buf) {
        // Hashtable enumeration order is unspecified, so property and header lines appear in no
        // fixed order.
        Enumeration names = props.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Object value = props.get(name);
            buf.append("    ").append(name).append(" => ").append(value);
            buf.append('\n');
        }
    }
    
    private void appendHeaders(StringBuffer buf) {
        Enumeration names = headers.keys();
        while (names.hasMoreElements()) {
            String hdr = (String) names.nextElement();
            Object value = headers.get(hdr);
            buf.append("    ").append(hdr).append(" => ").append(value);
            buf.append('\n');
        }
    }
}
