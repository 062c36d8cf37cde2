/*
 * Caches rows of the nodes table as Node objects, each an IPv4 address packed into an int, a port
 * and a hostname, where port 0 marks a requester and any other port a responder. init loads every
 * row into two pairs of maps, one pair per kind: a TreeMap keyed by address, port and hostname,
 * where the hostname "*" matches any name, and a HashMap by id. getRequester and getResponder
 * serve from the keyed maps and insert a row on a miss, while a background NodeRefresh re-resolves
 * requester hostnames about every ten seconds. DAL.init must set up its pools before init runs,
 * and term ends the refresh loop.
 */
package jalbevo.db;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class Node extends DALBase
{

	/**
	 * Database key; stays 0 when the insert reports no row.
	 */
	protected int id = 0;
	protected String hostname = "";
	protected int port = 0;
	protected int ip = 0;
		
	/**
	 * Keyed by ip, port and hostname, holding the newest row per address and port. The Id maps hold
	 * every row loaded or created, keyed by id. All four are used under lock.
	 */
	protected static TreeMap reqCache = null;
	protected static HashMap reqCacheId = null;
	
	protected static TreeMap resCache = null;
	protected static HashMap resCacheId = null;
	
	/**
	 * Guards the four cache maps; database and DNS calls are made outside it.
	 */
	protected static Object lock = new Object();
	/**
	 * Volatile so the refresh thread sees term's write, within about one half-second sleep.
	 */
	protected static volatile boolean stop = false;
	
	
	protected Node() {
	}
	
	public int getId() {
		return id;
	}
	
	/**
	 * Resolves the name on the first call that finds it empty and stores "UNKNOWN" if resolution
	 * fails, so later calls return the stored value.
	 */
	public String getHostname() {
		String ret = this.hostname;
		if (ret.length() <= 0) {
			synchronized (hostname) {
				if(hostname.length() <= 0) {
					try {
						hostname = Node.resolve(ip);
					}
					catch (UnknownHostException e) {
						e.printStackTrace();
						hostname = "UNKNOWN";
					}
				}
				
				ret = hostname;
			}
		}
		
		return ret;
	}
	
	public int getPort() {
		return port;
	}
	
	public int getIPAddress() {
		return ip;
	}
	
	public String getIPAddressString() {
		StringBuffer ret = new StringBuffer();
		
		int value = (ip & 0xff000000);
		ret.append(value >>> 24);
		ret.append(".");
		value = (ip & 0x00ff0000);
		ret.append(value >> 16);
		ret.append(".");
		value = (ip & 0x0000ff00);
		ret.append(value >> 8);
		ret.append(".");
		value = (ip & 0x000000ff);
		ret.append(value);
		
		return ret.toString();
	}
	
	public boolean isRequester() {
		return port == 0;
	}
	
	public boolean isResponder() {
		return port != 0;
	}

	
	/**
	 * An address whose first octet is 127 is resolved through the local host instead of the
	 * loopback address; any other address is unpacked high byte first.
	 */
	public static String resolve(int ip) throws UnknownHostException {
		InetAddress addr = null;
		
		if ((byte) ((ip >> 24) & 0xff) == 127) {
             addr = InetAddress.getLocalHost();
		}
		else {
			byte[] raw = new byte[4];
			raw[0] = (byte) ((ip >> 24) & 0xff);
	        raw[1] = (byte) ((ip >> 16) & 0xff);
	        raw[2] = (byte) ((ip >> 8) & 0xff);
	        raw[3] = (byte) (ip & 0xff);
	        addr = InetAddress.getByAddress(raw);
		}
        
        return addr.getCanonicalHostName();
	}
	
	
	/**
	 * Replaces all four maps, then loads every row. On an SQL error the maps stay as far as they
	 * were filled and the refresh loop is not queued.
	 */
	public static synchronized void init() {
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {	
			reqCache = new TreeMap(new NodeCacheComparator());
			reqCacheId = new HashMap();
			
			resCache = new TreeMap(new NodeCacheComparator());
			resCacheId = new HashMap();
			
			conn = DAL.getConnection();
			pstmt = conn.prepareStatement(
				"SELECT id, addr, port, hostname FROM nodes " +
				"ORDER BY addr, create_time DESC");
			ResultSet rs;
			
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Node node = new Node();
				node.id = rs.getInt(1);
				node.ip = rs.getInt(2);
				node.port = rs.getInt(3);
				node.hostname = rs.getString(4);

				TreeMap cache = (node.port == 0) ? reqCache : resCache;
				if (cache.get(new NodeCacheKey(node.ip, node.port, "*")) == null) {
					// only the latest node per ip and port goes into the key caches
					NodeCacheKey key = new NodeCacheKey(node.ip, node.port, node.hostname);
					cache.put(key, node);
				}
				
				// Every row goes into the id maps, so older rows stay reachable by id.
				Integer index = new Integer(node.id);
				if (node.port == 0) {
					reqCacheId.put(index, node);
				}
				else {
					resCacheId.put(index, node);
				}
			}
			
			pstmt.close();
			
			// queue up a thread to resolve hostnames
			DAL.addWork(new NodeRefresh());
		}
		catch(SQLException e) {
			e.printStackTrace();
		}
		finally {
			if (conn != null) {
				DAL.releaseConnection(conn);
				conn = null;
			}
		}
	}
	
	public static void term() {
		stop = true;
	}
	
	/**
	 * Requester ids are checked first; returns null when neither map has the id.
	 */
	public static Node getNode(int id) {
		Integer index = new Integer(id);
		synchronized(lock) {
			Node node = (Node)reqCacheId.get(index);
			if (node == null) {
				node = (Node)resCacheId.get(index);
			}
			return node;
		}
	}
	
	
	/**
	 * The "*" key matches a cached requester at this address whatever its hostname. On a miss a
	 * row with an empty hostname is inserted and a refresh is queued to fill in the name; returns
	 * null if the insert fails.
	 */
	public static Node getRequester(int ip) {
		Node ret = null;
		final NodeCacheKey key = new NodeCacheKey(ip, 0, "*");
		
		synchronized(lock) {
			ret = (Node)reqCache.get(key);
		}
		if (ret == null) {
			ret = createNode(ip, 0, "");
			if (ret != null) {
				synchronized(lock) {
					// This is a double check under the lock. Another thread may have added the key
					// after the first get, and then only this call's row goes unused in the
					// cache, though it is still inserted in the database.
					if (reqCache.get(key) == null) {
						reqCache.put(key, ret);
						reqCacheId.put(new Integer(ret.getId()), ret);
					}
				
					// Queue up work to resolve the node in a separate thread
					DAL.addWork(new NodeRefresh(ret));
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Unlike getRequester, the key uses the exact hostname, so each distinct name at an address
	 * and port gets its own node; port -1 is stored as 80.
	 */
	public static Node getResponder(int ip, int port, String hostname) {
		Node ret;
		if (port < 0) {
			port = 80;  // default to 80
		}
		final NodeCacheKey key = new NodeCacheKey(ip, port, hostname);
		
		synchronized(lock) {
			ret = (Node)resCache.get(key);
		}
		if (ret == null) {
			ret = Node.createNode(ip, port, hostname);
			if (ret != null) {
				synchronized(lock) {
					if (resCache.get(key) == null) {
						resCache.put(key, ret);
						resCacheId.put(new Integer(ret.getId()), ret);						
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * A non-empty hostname first reuses a matching row from lookupNode; an empty one, or a failed
	 * lookup, inserts a new row, whose id is read through getLastID on the same connection before
	 * it is released. Returns null on an SQL error.
	 */
	protected static Node createNode(int ip, int port, String hostname) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		Node ret = null;
		final boolean needName = (hostname.length() > 0);
		
		if (needName) {
			ret = lookupNode(ip, port, hostname);
			if (ret != null) {
				return ret;
			}
		}
		
		try {
			conn = DAL.getConnection();
			long now = System.currentTimeMillis();
			pstmt = conn.prepareStatement("INSERT INTO nodes (addr, port, hostname, create_time) VALUES (?, ?, ?, ?)");
			pstmt.setInt(1, ip);
			pstmt.setInt(2, port);
			pstmt.setString(3, hostname);
			pstmt.setLong(4, now);
			int id = 0;
			// If the update count is not 1, the node is still returned, with id 0.
			if (pstmt.executeUpdate() == 1) {
				id = Node.getLastID(pstmt);
			}
			pstmt.close();
			conn.commit();
			
			ret = new Node();
			ret.id = id;
			ret.ip = ip;		
			ret.hostname = hostname;		
			ret.port = port;		
		}
		catch(SQLException e) {
			e.printStackTrace();
		}
		finally {
			if (conn != null) {
				DAL.releaseConnection(conn);
				conn = null;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the first matching row, or null when none matches or the query fails.
	 */
	protected static Node lookupNode(int ip, int port, String hostname) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		Node ret = null;
		
		try {
			conn = DAL.getConnection();
			pstmt = conn.prepareStatement("SELECT id FROM nodes WHERE addr = ? AND port = ? AND hostname = ?");
			pstmt.setInt(1, ip);
			pstmt.setInt(2, port);
			pstmt.setString(3, hostname);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				ret = new Node();
				ret.id = rs.getInt(1);
				ret.ip = ip;
				ret.port = port;
				ret.hostname = hostname;
			}
			pstmt.close();
			
			
		}
		catch(SQLException e) {
			e.printStackTrace();
		}
		finally {
			if (conn != null) {
				DAL.releaseConnection(conn);
				conn = null;
			}
		}
		
		return ret;
	}
	
	protected static void updateHostname(Node node) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		
		try {
			conn = DAL.getConnection();
			// Setting create_time to now makes this row sort as newest for its address the next
			// time init loads the table.
			pstmt = conn.prepareStatement("UPDATE nodes set hostname = ?, create_time = ? WHERE id = ?");
			pstmt.setString(1, node.hostname);
			pstmt.setLong(2, System.currentTimeMillis()); // now
			pstmt.setInt(3, node.id);
			pstmt.executeUpdate();
			
			pstmt.close();
			conn.commit();
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		finally {
			if (conn != null) {
				DAL.releaseConnection(conn);
				conn = null;
			}
		}
	}
	
	/**
	 * A copy of every requester row, including older ones, that the caller can iterate without the
	 * lock.
	 */
	public static List getRequesters() {
		ArrayList ret = new ArrayList();
		
		synchronized(lock) {
			Iterator iter = reqCacheId.values().iterator();
			while(iter.hasNext()) {
				ret.add(iter.next());
			}
		}

		return ret;		
	}
	
	public static List getResponders() {
		ArrayList ret = new ArrayList();
		
		synchronized(lock) {
			Iterator iter = resCacheId.values().iterator();
			while(iter.hasNext()) {
				ret.add(iter.next());
			}
		}

		return ret;		
	}
	
	/**
	 * Polls stop every 500 ms and refreshes on every 21st pass, so the first refresh comes after
	 * 20 sleeps (10 s) and later ones every 21 sleeps (10.5 s). Only requesters are refreshed, and
	 * the cache is copied under the lock so DNS lookups run outside it.
	 */
	protected static void runRefresh() throws InterruptedException {
		long millis = 500;
		int ticks = 0;
		int freq = 20;  // refresh every 10 seconds or so
		
		while (!stop) {
			if (ticks++ == freq) {
				ticks = 0;
				
				// clone the cache to avoid thread issues
				TreeMap local;
				synchronized(lock) {
					local = (TreeMap)reqCache.clone();
				}
				Iterator iter = local.values().iterator();
				while (iter.hasNext()) {
					refresh((Node)iter.next());
				}
			}
			
			Thread.sleep(millis);
		}
	}
			
	/**
	 * Does nothing when the name is unchanged or cannot be resolved, so an empty name is retried
	 * next cycle. A first name updates the existing row in place, while a changed name keeps the
	 * old row and inserts a new one, cached under its new key.
	 */
	protected static void refresh(Node node) {
		String host = node.hostname;
		
		String resolved = null;
		try {
			resolved = Node.resolve(node.getIPAddress());
		}
		catch (UnknownHostException e) {
			resolved = "UNKNOWN";
		}
		
		if (!host.equals(resolved) && !resolved.equals("UNKNOWN")) {
			// the name changed or was previously unknown, so update the DB
			node.hostname = resolved;
		
			if(host.length() <= 0) {
				Node.updateHostname(node);
			}
			else {
				// the host name has changed, need to create a new node (but only one everytime the host name changes)
				Node newnode = Node.createNode(node.ip, node.port, node.hostname);

				// update cache with new entry; a failed insert leaves it for the next refresh
				if (newnode != null) {
					synchronized(lock) {
						reqCache.put(new NodeCacheKey(node.ip, node.port, node.hostname), newnode);
						reqCacheId.put(new Integer(newnode.getId()), newnode);
					}
				}
			}
		}
	}
	
	protected static class NodeCacheKey 
	{
		protected int ip = 0;
		protected int port = 0;
		protected String hostname = "";
		
		public NodeCacheKey(int ip, int port, String hostname) {
			super();
			
			this.ip = ip;
			this.port = port;
			this.hostname = hostname;
		}
		
		/**
		 * Orders by address, then port, then hostname, comparing addresses as signed ints; "*" on
		 * either side compares equal, which lets a wildcard lookup find any entry at that address
		 * and port.
		 */
		public int compare(NodeCacheKey other) {
			if (this.ip < other.ip) {
				return -1;
			}
			else if (this.ip > other.ip) {
				return 1;
			}
			else {
				if (this.port < other.port) {
					return -1;
				}
				else if (this.port > other.port) {
					return 1;
				}
				else {
					// compare hostnames; "*" matches any hostname
					if ("*".equals(hostname) || "*".equals(other.hostname)) {
						return 0;
					}
					else {
						return this.hostname.compareTo(other.hostname);
					}
				}
			}
		}
	}
	
	protected static class NodeCacheComparator implements Comparator 
	{
		public int compare(Object obj1, Object obj2) {
			NodeCacheKey key1 = (NodeCacheKey)obj1;
			NodeCacheKey key2 = (NodeCacheKey)obj2;
			return key1.compare(key2);
		}
	}
	
	/**
	 * Without a node, runs the refresh loop until term; with a node, resolves just that one and
	 * returns.
	 */
	protected static class NodeRefresh implements Runnable
	{
		protected Node node = null;
		
		public NodeRefresh() {
		}
		
		public NodeRefresh(Node node) {
			super();
			this.node = node;
		}
		
		public void run() {
			try {
				if (node == null) {
					Node.runRefresh();
				}
				else {
					Node.refresh(node);
				}
			}
			catch (InterruptedException e) {
				// interrupted; stop refreshing
			}
		}
	}
}
