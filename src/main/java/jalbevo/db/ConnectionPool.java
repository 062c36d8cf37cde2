/*
 * Keeps one JDBC connection pool per driver, url and user in a static map, and builds each pool on
 * first request after loading the driver and, for HSQLDB, creating the schema. A pool hands out
 * idle connections from avail, opens new ones while fewer than max exist, and otherwise blocks
 * until releaseConnection returns one and wakes the waiters. A max of zero turns pooling off, so
 * each request opens a connection and each release closes it; stop leaves the pool in this state.
 * Every connection has auto commit off, so callers must commit their own work.
 */
package jalbevo.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.prefs.Preferences;

import jalbevo.engine.InitFailure;

/**
 * A pool of JDBC connections. One pool is kept per driver, url and user.
 * 
 * Callers return connections to the pool after use. When the maximum number
 * of connections has been created, callers wait until a connection is released.
 */
public class ConnectionPool {
	// defaults
	private final static int DEFAULT_MAX_CONNECTIONS = 40;

	// fields
	private static HashMap pools = new HashMap();
	/**
	 * Idle connections; avail, inuse and total are changed only while holding this list's monitor.
	 */
	private ArrayList avail = new ArrayList();
	private ArrayList inuse = new ArrayList();
	/**
	 * Zero means no pooling; stop sets it to zero.
	 */
	private int max; // max connections
	/**
	 * Connections this pool has opened in pooled mode, compared against max to decide between
	 * opening a new one and waiting.
	 */
	private int total;
	/**
	 * Query that returns the last generated key, chosen from the driver class name in getPool.
	 */
	private String identityStmt;
	
	private String url;
	private String user = "";
	private String passwd = "";
	
	/**
	 * Run in order by initHSQLDB on a new database; each foreign key references a table created by
	 * an earlier statement, so moving a table below one that references it makes creation fail.
	 */
	private static String [] schema = {
			"CREATE CACHED TABLE NODES(ID INTEGER NOT NULL IDENTITY PRIMARY KEY,ADDR INTEGER NOT NULL,PORT INTEGER NOT NULL, HOSTNAME VARCHAR(128), CREATE_TIME BIGINT NOT NULL)",
			"CREATE TABLE PROTOCOLS(ID INTEGER NOT NULL IDENTITY PRIMARY KEY,NAME CHAR(10) NOT NULL,VERSION CHAR(10) NOT NULL,CONSTRAINT SYS_CT_3 UNIQUE(NAME,VERSION))",
			"CREATE TABLE WSDLS(ID INTEGER NOT NULL IDENTITY PRIMARY KEY,WSDL_URL VARCHAR(128),WSDL_DATA VARCHAR(4096),NAME VARCHAR(50) NOT NULL)",
			"CREATE CACHED TABLE SERVICES(ID INTEGER NOT NULL IDENTITY PRIMARY KEY,URL VARCHAR(128),NODE_ID INTEGER,WSDL_ID INTEGER,CONSTRAINT SYS_FK_5 FOREIGN KEY(NODE_ID) REFERENCES NODES(ID),CONSTRAINT SYS_FK_6 FOREIGN KEY(WSDL_ID) REFERENCES WSDLS(ID))",
			"CREATE CACHED TABLE MESSAGES(ID INTEGER NOT NULL IDENTITY PRIMARY KEY,SESS_ID INTEGER NOT NULL,SEQUENCE INTEGER NOT NULL,CAPTURE_TIME BIGINT NOT NULL,SVC_ID INTEGER NOT NULL,CLIENT_NODE_ID INTEGER NOT NULL,PROTO_ID INTEGER NOT NULL,IS_REQUEST CHAR(1) NOT NULL,TOP_LINE VARCHAR(2048) NOT NULL, MESSAGE_NAME VARCHAR(512) NOT NULL, BODY LONGVARCHAR NOT NULL,CONSTRAINT SYS_FK_11 FOREIGN KEY(CLIENT_NODE_ID) REFERENCES NODES(ID),CONSTRAINT SYS_FK_12 FOREIGN KEY(PROTO_ID) REFERENCES PROTOCOLS(ID),CONSTRAINT SYS_FK_13 FOREIGN KEY(SVC_ID) REFERENCES SERVICES(ID))",
			"CREATE INDEX index1 ON MESSAGES(CAPTURE_TIME)",
			"CREATE INDEX index2 ON MESSAGES(IS_REQUEST)",
			"CREATE INDEX index3 ON MESSAGES(MESSAGE_NAME)",
			"CREATE CACHED TABLE HEADERS(MSG_ID INTEGER NOT NULL,SEQUENCE INTEGER NOT NULL,NAME VARCHAR(80) NOT NULL,VAL LONGVARCHAR NOT NULL,IS_SOAPACTION CHAR(1),CONSTRAINT SYS_FK_20 FOREIGN KEY(MSG_ID) REFERENCES MESSAGES(ID))",
			"CREATE CACHED TABLE NOTES(ID INTEGER NOT NULL IDENTITY PRIMARY KEY,MSG_ID INTEGER NOT NULL,NOTE VARCHAR(512) NOT NULL,CONSTRAINT SYS_FK_23 FOREIGN KEY(MSG_ID) REFERENCES MESSAGES(ID))",
			"CREATE TABLE SESSIONS(ID INTEGER NOT NULL IDENTITY PRIMARY KEY,TAG CHAR(80),BEGIN_TIME BIGINT NOT NULL,END_TIME BIGINT,FIRST_MSG_ID INTEGER,UUID CHAR(36),CONSTRAINT SYS_FK_26 FOREIGN KEY(FIRST_MSG_ID) REFERENCES MESSAGES(ID))",
			"CREATE TABLE USERS(ID INTEGER NOT NULL IDENTITY PRIMARY KEY, name varchar (50) NULL , password varchar (50) NULL , roles varchar (50) NULL )",
			"CREATE TABLE USERPREFERENCES (ID INTEGER NOT NULL IDENTITY PRIMARY KEY, user_id INTEGER NULL,pref_type_id INTEGER NULL, val varchar (255) NULL)",
			"CREATE TABLE USERPREFERENCETYPES(ID INTEGER NOT NULL IDENTITY PRIMARY KEY, name varchar (50) NULL, defaultValue varchar (50) NULL, type varchar (50) NULL, valdomain varchar (255) NULL, displayname varchar (255) NULL, description varchar(4096) NULL)",
			// every commit goes to the database file at once, so a tool that exits keeps its rows
			"SET WRITE_DELAY FALSE"
	}; 


	/**
	 * Uses DEFAULT_MAX_CONNECTIONS (40) as the limit.
	 */
	public static ConnectionPool getPool(
		String driver,
		String url,
		String user,
		String passwd) {

		return getPool(driver, url, user, passwd, DEFAULT_MAX_CONNECTIONS);
	}
	
	/**
	 * Returns null unless the "type" preference equals "JDBC", ignoring case, so a missing type
	 * yields null; missing driver, url, user or password keys become empty strings.
	 */
	public static ConnectionPool getPool(Preferences prefs) {
		String type = prefs.get("type", "unknown");
		if (!"JDBC".equalsIgnoreCase(type)) {
			return null;
		}
		
		return getPool(
				prefs.get("driver", ""),
				prefs.get("url", ""),
				prefs.get("user", ""),
				prefs.get("password", ""));
	}
	
	public static ConnectionPool getUIPool() {
		Preferences prefs = Preferences.systemRoot().node("/Tide/UI/Datastore");
		return getPool(prefs);
	}

	/**
	 * Returns the pool registered for driver, url and user, creating it on the first call;
	 * password and max are not part of the key, so a later call with a different max gets the
	 * existing pool unchanged. Only the SQL Server and HSQLDB driver names are accepted, and any
	 * other name, a driver class that cannot be loaded, or a failed test connection throws
	 * InitFailure.
	 */
	public static ConnectionPool getPool(
		String driver,
		String url,
		String user,
		String passwd,
		int max) {
			
			
		String identityStmt;
		if (driver.equals("com.microsoft.jdbc.sqlserver.SQLServerDriver")) {
			identityStmt = "select @@identity";
		} else if (driver.equals("org.hsqldb.jdbcDriver")) {
			identityStmt = "call identity()";
		} else {
			String tmpstr = "Error: Unsupported JDBC driver";
			System.err.println(tmpstr);
			throw new InitFailure(tmpstr);
		}

		try {
			// The key joins the three values with '|'; driver "d", url "u" and user "x" give
			// "d|u|x".
			StringBuffer hashkey = new StringBuffer();
			hashkey.append(driver);
			hashkey.append('|');
			hashkey.append(url);
			hashkey.append('|');
			hashkey.append(user);

			// Holding the map's lock across driver loading, schema setup and the test connection
			// means two threads asking for the same new key create only one pool.
			synchronized (pools) {
				if (!pools.containsKey(hashkey.toString())) {
					Class.forName(driver);
					
					// Set up HSQLDB if in use
					if (driver.equals("org.hsqldb.jdbcDriver")) {
						// Runs before the pool exists, on its own connection, so the schema is in
						// place before any pooled connection is handed out.
						initHSQLDB(url, user, passwd);
					}
					
					ConnectionPool pool = new ConnectionPool(url, user, passwd, max, identityStmt);
					pools.put(hashkey.toString(), pool);

					// Attempt to create a connection to detect configuration/connection problems
					try {
						// The first getConnection opens a connection (total becomes 1), and the
						// release parks it in avail for reuse.
						pool.releaseConnection(pool.getConnection());
					}
					catch(SQLException e) {
						e.fillInStackTrace();
						final String tmpstr = "Failure communicating with database\n"+e;
						System.err.println(tmpstr);
						throw new InitFailure(tmpstr);
					}
				}
			}
					 
			return (ConnectionPool)pools.get(hashkey.toString());
		} catch (ClassNotFoundException e) {
			final String tmpstr = "Error: Could not load JDBC driver " + driver;
			System.err.println(tmpstr);
			throw new InitFailure(tmpstr);
		}
	}

	private ConnectionPool(
		String url,
		String user,
		String passwd,
		int max,
		String identityStmt) {
			
		this.url = url;
		this.user = user;
		this.passwd = passwd;
		this.max = max;
		this.total = 0;
		this.identityStmt = identityStmt;
	}

	public String getIdentityStatment() {
		return identityStmt;
	}

	/**
	 * When a connection is idle, or total has reached max, takes the oldest idle one, waiting on
	 * avail until a release adds one; otherwise it counts and opens a new connection. With max 40,
	 * total 3 and none idle opens a fourth, while total 40 and none idle blocks. Interrupts during
	 * the wait are ignored and the wait resumes.
	 */
	public Connection getConnection() throws SQLException {
		Connection ret = null;

		if (max == 0) {
			// no pooling
			ret = createConnection();
		} else {
			synchronized (avail) {
				if (!(avail.size() < 1 && total < max)) {
					// The loop rechecks after each wake-up because another waiter may already have
					// taken the released connection.
					while (avail.size() < 1) {
						try {
							avail.wait();
						} catch (InterruptedException e) {
						}
					}

					if (avail.size() > 0) {
						ret = (Connection)avail.remove(0);
						inuse.add(ret);
					}
				} else {
					// Counted inside the lock before opening, so concurrent callers together
					// cannot pass max.
					total++;
					ret = createConnection();
				}
			}
		}


		return ret;
	}

	/**
	 * In pooled mode the connection becomes idle and all waiters are woken to recheck avail. With
	 * max zero, including after stop, the connection is closed and a close failure is only logged.
	 */
	public void releaseConnection(Connection c) {
		if (max > 0) {
			synchronized (avail) {
				inuse.remove(c);
				avail.add(c);
				avail.notifyAll();
			}
		} else {
			try {
				c.close();
			} catch (SQLException e) {
				String msg = "Failed to close connection in releaseConnection()" + e;
				System.err.println(msg);
			}
		}
	}

	/**
	 * The connection limit, not the number of open connections.
	 */
	public int getSize() {
		return max;
	}

	/**
	* Creates a connection to the database.
	* The connection is created with auto commit set to false and is
	* set to read uncommitted transaction isolation.
	*/
	private Connection createConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(url, user, passwd);

		// set to manual commit
		conn.setAutoCommit(false);
		conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

		return conn;
	}

	/**
	 * Closes every idle and in-use connection the pool tracks, ignores close errors, and empties
	 * both lists.
	 */
	public void stop() {
		synchronized (avail) {
			max = 0; // so we don't create new connections
			Connection c = null;

			ListIterator i = avail.listIterator();
			while (i.hasNext()) {
				c = (Connection)i.next();
				if (c != null)
					try {
						c.close();
					} catch (SQLException e) {
					}
			}
			avail.clear();

			i = inuse.listIterator();
			while (i.hasNext()) {
				c = (Connection)i.next();
				if (c != null)
					try {
						c.close();
					} catch (SQLException e) {
					}
			}
			inuse.clear();
		}
	}

	/**
	 * Opens a direct connection outside any pool and probes the nodes table; any SQLException from
	 * the probe, not only a missing table, runs every schema statement in order. A failure in any
	 * of them, in opening the connection or in closing it throws InitFailure.
	 */
	private static void initHSQLDB(String url, String user, String pw) {
		Connection conn = null;
		Statement stmt = null;
		
		try {
			System.out.println("Starting embedded database...\n");
			
			// Get the database connection
			conn = DriverManager.getConnection(url, user, pw);
			stmt = conn.createStatement();

			try {
				// See if we have existing a schema (using Nodes table as indication)
				stmt.executeQuery("SELECT * FROM nodes;");
			}
			catch (SQLException e) {
				// We don't have a schema, so we'll create one							
				if (e.getSQLState().equals("S0002")) {
					// Do nothing. We handle it below
				}
				
				System.out.println("Creating database schema in: "+url);
				
				try {
					for (int i=0; i<schema.length; i++) {
						stmt.execute(schema[i]);
					}
				}
				catch (SQLException ex) {
					ex.fillInStackTrace();
					final String tmpstr = "ConnectionPool: Failed to initialize database schema"+ex;
					System.err.println(tmpstr);
					throw new InitFailure(tmpstr);
				}
			}
			
			// Clean up
			stmt.close();
			conn.close();
		}
		catch (SQLException e) {
			e.fillInStackTrace();
			final String tmpstr = "Error: Failed to initialize database\n"+e;
			System.err.println(tmpstr);
			throw new InitFailure(tmpstr);
		}
		finally {
			try {
				if (conn != null) {
					conn.close();
				}
			}
			catch (SQLException e) {
				e.fillInStackTrace();
				final String tmpstr = "ConnectionPool: Error closing HSQLDB during initialization";
				System.err.println(tmpstr);
				throw new InitFailure(tmpstr);
			}
		}
	}
}
