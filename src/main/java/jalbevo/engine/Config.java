/*
 * Turns a validating XML configuration file into entries in the system-wide Java preferences tree,
 * and its main method exports the result to a prefs.xml file. The constructor deletes and
 * recreates the TIDE_NODE subtree, parses the file into doc, then processDocument walks it.
 * Properties are collected first so that later text can use ${name} references through expand. The
 * Paths, Engine and UI sections are then copied into child nodes. Elements with a use attribute
 * are resolved by ID to a shared definition element, whose attributes and children supply most of
 * the stored values.
 */
package jalbevo.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Config 
{
	/**
	 * The subtree under this name is removed and rebuilt on every construction, and it is the only
	 * part main exports.
	 */
	public static final String TIDE_NODE = "Tide";
	/**
	 * This node is not cleared by the constructor, so values stored there outlive a rebuild of the
	 * TIDE_NODE subtree.
	 */
	public static final String SOAPSCOPE_NODE = "SOAPscope";
	
	public static final String TIDE_CONFIG_PROPERTY = "TideConfig";
	public static final String SYSTEM_PROPERTIES = "/SOAPscope/System/Properties";

    /**
     * Stays null when parsing fails, which makes the constructor skip processDocument.
     */
    private Document doc = null;
	/**
	 * Maps each property name to its already expanded value; expand reads from it, so a value can
	 * refer only to properties defined earlier in document order.
	 */
	private HashMap props = new HashMap();
    private Preferences m_prefs = null;
    private Preferences m_Persistentprefs = null;

	public Config(String filename)
	{
		
		m_prefs = Preferences.systemRoot();
		Preferences oldPrefs = m_prefs.node(TIDE_NODE);
		
		// Fetched before the removal below and from a different child, so the persistent node is
		// untouched by the clean-up.
		m_Persistentprefs = m_prefs.node(SOAPSCOPE_NODE);
		
		/* If there are leftover properties from a prior configuration run,
		   clear them out 
		 */
		try {
			// A failure to remove is swallowed, and processing then writes over whatever the old
			// subtree still holds.
			oldPrefs.removeNode();
		}
		catch (BackingStoreException b) {}
		
		// The node object removed above can no longer be used, so a fresh node is fetched under
		// the same name.
		Preferences prefs = m_prefs.node(TIDE_NODE);
		
		parse(filename);
		if (null != doc)
		{
			processDocument(prefs);
		}
	}

	/**
	 * Returns the system root rather than the rebuilt subtree; callers descend with
	 * node(TIDE_NODE), as main does.
	 */
	public Preferences getPrefs() { return m_prefs; }
	public Preferences getPreferences() { return m_Persistentprefs; }
	private void parse(String filename)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Validation against the document's DTD is what lets getElementById find elements by
			// their declared ID attributes, which every use reference below depends on.
			factory.setValidating(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// a relative name is read from the working directory
			String uri = new File(filename).toURI().toString();
			System.out.println("Using config file: " + uri);
			doc = builder.parse(new InputSource(uri));
		}
		catch (FactoryConfigurationError e)
		{
			e.printStackTrace();
		}
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Produces Paths/{root,config,logs}, Engine/Interceptors and Engine/Extensions entries, and
	 * UI/{root,port,Datastore,Interceptor} entries. The first Paths, Engine and UI elements must
	 * exist, because item(0) is dereferenced directly.
	 */
	private void processDocument(Preferences prefs)
	{
		System.out.println("Reading config");
		NodeList list;
		// Process properties
		list = doc.getElementsByTagName("property");
		// Each property needs both name and value attributes; a repeated name replaces the earlier
		// value in props.
		for (int i = 0; i < list.getLength(); i ++)
		{
			NamedNodeMap attributes = list.item(i).getAttributes();
			String name = attributes.getNamedItem("name").getNodeValue();
			String value = expand(attributes.getNamedItem("value").getNodeValue());
			props.put(name, value);
		}

		Preferences config;
		
		// Process Paths
		config = prefs.node("Paths");
		list = doc.getElementsByTagName("Paths").item(0).getChildNodes();
		for (int i = 0; i < list.getLength(); i ++)
		{
			Node node = list.item(i);
			if (node.getNodeType() != Node.TEXT_NODE)
			{
				String nodeName = node.getNodeName();
				String value = getExpandedNodeValue(node);
				
				if (nodeName.equalsIgnoreCase("Root"))
				{
					config.put("root", value);
				}
				else if (nodeName.equalsIgnoreCase("Config"))
				{
					config.put("config", value);
				}
				else if (nodeName.equalsIgnoreCase("Logs"))
				{
					config.put("logs", value);
				}
			}
		}
		
		// Process Engine
		config = prefs.node("Engine");
		list = doc.getElementsByTagName("Engine").item(0).getChildNodes();
		for (int i = 0; i < list.getLength(); i ++)
		{
			Node node = list.item(i);
			if (node.getNodeType() != Node.TEXT_NODE)
			{
				String nodeName = node.getNodeName();
				
				if (nodeName.equalsIgnoreCase("Interceptors"))
				{
					NodeList children = node.getChildNodes();
					processInterceptors(config, children);
				}
				else if (nodeName.equalsIgnoreCase("Extensions"))
				{
					NodeList children = node.getChildNodes();
					processExtensions(config, children);
				}
			}
		}
		
		// Process UI
		config = prefs.node("UI");
		list = doc.getElementsByTagName("UI").item(0).getChildNodes();
		for (int i = 0; i < list.getLength(); i ++)
		{
			Node node = list.item(i);
			if (node.getNodeType() != Node.TEXT_NODE)
			{
				String nodeName = node.getNodeName();
				
				if (nodeName.equalsIgnoreCase("Root"))
				{
					String value = getExpandedNodeValue(node);
					config.put("root", value);
				}
				else if (nodeName.equalsIgnoreCase("Port"))
				{
					String value = getExpandedNodeValue(node);
					config.put("port", value);
				}
				else if (nodeName.equalsIgnoreCase("Datastore"))
				{
					Preferences datastore = config.node("Datastore");
					processDatastore(datastore, node);
				}
				else if (nodeName.equalsIgnoreCase("Interceptor"))
				{
					Preferences interceptor = config.node("Interceptor");
					processInterceptorData(interceptor, node);
				}
			}
		}
	}
	
	private void processInterceptors(Preferences config, NodeList children)
	{
		Preferences interceptors = config.node("Interceptors");
		for (int i = 0; i < children.getLength(); i ++)
		{
			Node child = children.item(i);
			if (child.getNodeType() != Node.TEXT_NODE)
			{
				if (child.getNodeName().equalsIgnoreCase("Interceptor"))
				{
					processInterceptorData(interceptors, child);
				}
			}
		}
	}

	/**
	 * Splits data between two elements: the referring element gives only state, while the
	 * definition found through use gives the name, binding, transport, mode and class. For
	 * example, use="i1" state="on" pointing at a definition with name="http" stores state=on under
	 * a child node named http. Two references to the same definition write into the same node, so
	 * the later state wins.
	 */
	private void processInterceptorData(Preferences interceptors, Node child)
	{
		NamedNodeMap attrs = child.getAttributes();
		Node use = attrs.getNamedItem("use");
		Element interceptor = doc.getElementById(use.getNodeValue());
		NamedNodeMap attrs2 = interceptor.getAttributes();
		String name = attrs2.getNamedItem("name").getNodeValue();
		Preferences interceptorprefs = interceptors.node(name);
		String state = attrs.getNamedItem("state").getNodeValue();
		interceptorprefs.put("state", state);
		
		String binding = attrs2.getNamedItem("binding").getNodeValue();
		interceptorprefs.put("binding", binding);
		String transport = attrs2.getNamedItem("transport").getNodeValue();
		interceptorprefs.put("transport", transport);
		String mode = attrs2.getNamedItem("mode").getNodeValue();
		interceptorprefs.put("mode", mode);
		String clss = attrs2.getNamedItem("class").getNodeValue();
		interceptorprefs.put("class", clss);
		
		NodeList children2 = interceptor.getChildNodes();
		for (int j = 0; j < children2.getLength(); j ++)
		{
			Node child2 = children2.item(j);
			if (child2.getNodeType() != Node.TEXT_NODE)
			{
				String nodeName = child2.getNodeName();
			
				if (nodeName.equalsIgnoreCase("Filter"))
				{
					Preferences filters = interceptorprefs.node("Filters");
					processInterceptorFilter(filters, child2);
				}
				else if (nodeName.equalsIgnoreCase("Custom"))
				{
					Preferences custom = interceptorprefs.node("Custom");
					processInterceptorCustom(custom, child2);
				}
				else
				{
					// Any other child of the definition becomes a key equal to its lower-cased
					// element name, holding its expanded text.
					interceptorprefs.put(nodeName.toLowerCase(), getExpandedNodeValue(child2));
				}
			}
		}
	}
	
	/**
	 * Only the filter's name, taken from the referenced definition, and the state given on the
	 * referring element are stored.
	 */
	private void processInterceptorFilter(Preferences filters, Node child)
	{
		NamedNodeMap attrs = child.getAttributes();
		Node use = attrs.getNamedItem("use");
		Element filter = doc.getElementById(use.getNodeValue());
		NamedNodeMap attrs2 = filter.getAttributes();
		String name = attrs2.getNamedItem("name").getNodeValue();
		Preferences filter_prefs = filters.node(name);
		String state = attrs.getNamedItem("state").getNodeValue();
		filter_prefs.put("state", state);
	}

	private void processInterceptorCustom(Preferences custom, Node child)
	{
		NodeList children2 = child.getChildNodes();
		for (int j = 0; j < children2.getLength(); j ++)
		{
			Node child2 = children2.item(j);
			if (child2.getNodeType() != Node.TEXT_NODE)
			{
				String nodeName = child2.getNodeName();
			
				// A Proxy element supplies no values itself; its use attribute points at a
				// definition whose ServerName and Port children are copied, and any other children
				// there are ignored.
				if (nodeName.equalsIgnoreCase("Proxy"))
				{
					Preferences proxy = custom.node(nodeName.toLowerCase());
					NamedNodeMap attrs = child2.getAttributes();
					Node use = attrs.getNamedItem("use");
					Element proxy_config = doc.getElementById(use.getNodeValue());
					
					NodeList children3 = proxy_config.getChildNodes();
					for (int k = 0; k < children3.getLength(); k ++)
					{
						Node child3 = children3.item(k);
						if (child3.getNodeType() != Node.TEXT_NODE)
						{
							String nodeName2 = child3.getNodeName();
							if (nodeName2.equalsIgnoreCase("ServerName"))
							{
								proxy.put(nodeName2.toLowerCase(), getExpandedNodeValue(child3));
							}
							else if (nodeName2.equalsIgnoreCase("Port"))
							{
								proxy.put(nodeName2.toLowerCase(), getExpandedNodeValue(child3));
							}
						}
					}
				}
				else if (nodeName.equalsIgnoreCase("Annotations"))
				{
					Preferences annotations = custom.node(nodeName.toLowerCase());
					NamedNodeMap attrs = child2.getAttributes();
					annotations.put("state", attrs.getNamedItem("state").getNodeValue());
					
					NodeList children3 = child2.getChildNodes();
					for (int k = 0; k < children3.getLength(); k ++)
					{
						Node child3 = children3.item(k);
						if (child3.getNodeType() != Node.TEXT_NODE)
						{
							String nodeName2 = child3.getNodeName();
							annotations.put(nodeName2.toLowerCase(), getExpandedNodeValue(child3));
						}
					}
				}
				else
				{
					custom.put(nodeName.toLowerCase(), getExpandedNodeValue(child2));
				}
			}
		}
	}
	
	private void processExtensions(Preferences config, NodeList children)
	{
		Preferences extensions = config.node("Extensions");
		for (int i = 0; i < children.getLength(); i ++)
		{
			Node child = children.item(i);
			// Matching by element name already excludes text nodes, so no node-type test is needed
			// here.
			if (child.getNodeName().equalsIgnoreCase("Extension"))
			{
				NamedNodeMap attrs = child.getAttributes();
				Node use = attrs.getNamedItem("use");
				Element extension = doc.getElementById(use.getNodeValue());
				Preferences extensionprefs = extensions.node(extension.getAttributes().getNamedItem("name").getNodeValue());
				extensionprefs.put("state", attrs.getNamedItem("state").getNodeValue());
				extensionprefs.put("class", extension.getAttributes().getNamedItem("class").getNodeValue());
				// The Datastore node is created for every extension, even one with no Datastore
				// child.
				Preferences datastore = extensionprefs.node("Datastore");
				processExtensionDatastore(datastore, child);
			}
		}		
	}
	
	/**
	 * Every Datastore child writes into the same node, so with several of them keys repeated later
	 * override earlier ones.
	 */
	private void processExtensionDatastore(Preferences datastore, Node child)
	{
		NodeList children = child.getChildNodes();
		for (int i = 0; i < children.getLength(); i ++)
		{
			child = children.item(i);
			if (child.getNodeName().equalsIgnoreCase("Datastore"))
			{
				processDatastore(datastore, child);
			}
		}
	}
	
	private void processDatastore(Preferences datastore, Node child)
	{
		NamedNodeMap attrs = child.getAttributes();
		Node use = attrs.getNamedItem("use");
		Element jdbc = doc.getElementById(use.getNodeValue());
			
		// The type is stored for every datastore, but connection details are read only when it is
		// JDBC, in any letter case.
		String type = jdbc.getAttribute("type");
		datastore.put("type", type);
		if (!type.equalsIgnoreCase("JDBC"))
		{
			return;
		}
			
		NodeList children2 = jdbc.getChildNodes();
		for (int j = 0; j < children2.getLength(); j ++)
		{
			Node child2 = children2.item(j);
			if (child.getNodeType() != Node.TEXT_NODE)
			{
				String nodeName = child2.getNodeName();
				
				String value = getExpandedNodeValue(child2);
				// Only Driver, User, Password and URL children are kept; other names are ignored.
				if (nodeName.equalsIgnoreCase("Driver"))
				{
					datastore.put("driver", value);
				}
				else if (nodeName.equalsIgnoreCase("User"))
				{
					datastore.put("user", value);
				}
				else if (nodeName.equalsIgnoreCase("Password"))
				{
					datastore.put("password", value);
				}
				else if (nodeName.equalsIgnoreCase("URL"))
				{
					datastore.put("url", value);
				}
			}
		}
	}
	
	/**
	 * Trims the input, then replaces each ${name} with its entry in props, rescanning from the
	 * start after every substitution. For example, with root=/opt/app, the text " ${root}/logs "
	 * becomes "/opt/app/logs".
	 */
	private String expand(String value)
	{
		value = value.trim();
		int start = value.indexOf("${");
		while (-1 != start)
		{
			int end = value.indexOf('}', start + 2);
			String name = value.substring(start + 2, end);
			String result = (String)props.get(name);
			value = value.substring(0, start) + result + value.substring(end + 1);
			start = value.indexOf("${");
		}
		return value;
	}
	
	/**
	 * Picks the config file in this order: the first argument, then the TIDE_CONFIG_PROPERTY entry
	 * of tide.properties, then tideconfig.xml.
	 */
	public static void main(String[] args) throws IOException
	{
		String filename = "tideconfig.xml";
		String destfile = "prefs.xml";
		
		File f = new File("tide.properties");
		if (args.length > 0)
		{
			filename = args[0];
		}
		else if (f.exists())
		{
			Properties p = new Properties();
			FileInputStream in = new FileInputStream("tide.properties");
			p.load(in);
			in.close();
			// Without the property the default name stays.
			filename = p.getProperty(TIDE_CONFIG_PROPERTY, filename);
		}

		f = new File(filename);
		if (!f.exists())
		{
			System.err.println("Configuration file '" + f.getCanonicalPath() + "' does not exist.");
			// Exits with status -1 before any preferences are touched, so a missing file leaves
			// the existing subtree in place.
			System.exit(-1);
		}

		System.out.println("Reading from " + filename);
		Config config = new Config(filename);
		// prefs.xml is written beside the config file, in the working directory for a bare name.
		destfile = f.getAbsoluteFile().getParentFile().getPath() + File.separatorChar + destfile;
		System.out.println("Exporting to " + destfile);
		Preferences prefs = config.getPrefs();
		FileOutputStream out = new FileOutputStream(destfile);
		try
		{
			// Only the rebuilt TIDE_NODE subtree is exported; the persistent node is left out of
			// prefs.xml.
			prefs.node(TIDE_NODE).exportSubtree(out);
		}
		catch (BackingStoreException e)
		{
			e.printStackTrace();
		}
		out.close();
		System.out.println("Done");
	}

	/**
	 * Reads only the first child's value, so an element with no children, or with an element as
	 * its first child, yields "". Text after an embedded comment is not included.
	 */
	private String getExpandedNodeValue(Node node)
	{
		String value = "";
		Node child = node.getFirstChild();
		if (null != child)
		{
			String nodeValue = child.getNodeValue();
			if (null != nodeValue)
			{
				value = expand(nodeValue);
			}
		}
		
		return value;
	}
}
