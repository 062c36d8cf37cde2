/*
 * Tests ConnectionPool and the DAL and Connector paths over it. A pool capped at one connection
 * makes a second caller block until release, and getPool refuses an unknown driver with
 * InitFailure. Connections obtained through the SQL Server driver come out with autocommit off.
 */
package jalbevo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

import jalbevo.engine.InitFailure;
import jalbevo.handlers.Connector;

public class ConnectionPoolTest
{
	private static final String SQLSERVER = "com.microsoft.jdbc.sqlserver.SQLServerDriver";

	@Test
	public void callerWaitsWhileMaxConnectionsAreOut() throws Exception
	{
		// The final argument caps this pool at one connection; the in-memory database name
		// "waiting" keeps it apart from other tests.
		final ConnectionPool pool = ConnectionPool.getPool("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:waiting", "sa", "", 1);
		// The same driver and URL with a different password and no cap return the same pool
		// object.
		assertSame(pool, ConnectionPool.getPool("org.hsqldb.jdbcDriver", "jdbc:hsqldb:mem:waiting", "sa", "other"));
		// A one-element array lets the anonymous thread hand its connection back.
		final Connection[] got = new Connection[1];
		Connection first = pool.getConnection();
		Thread waiter = new Thread() {
			public void run() {
				try { got[0] = pool.getConnection(); } catch (Exception e) { }
			}
		};
		waiter.start();
		// After 500 ms the waiter must still be blocked inside getConnection.
		waiter.join(500);
		assertTrue(waiter.isAlive());

		pool.releaseConnection(first);
		waiter.join(5000);
		// The waiter receives the very connection that was released.
		assertSame(first, got[0]);
	}

	@Test(expected = InitFailure.class)
	public void unknownDriverIsRefused()
	{
		ConnectionPool.getPool("org.example.Driver", "jdbc:example:x", "sa", "");
	}

	@Test
	public void sqlServerPoolHandsOutIdentityOfTheInsert() throws Exception
	{
		DAL.cpool = ConnectionPool.getPool(SQLSERVER, "jdbc:microsoft:sqlserver://localhost:1433;DatabaseName=pooled", "sa", "");
		Connection conn = DAL.getConnection();
		// Autocommit is off, so work on this connection needs an explicit commit.
		assertFalse(conn.getAutoCommit());
		conn.createStatement().execute("CREATE TABLE items (id INTEGER NOT NULL IDENTITY PRIMARY KEY, name VARCHAR(20))");
		PreparedStatement insert = conn.prepareStatement("INSERT INTO items (name) VALUES (?)");
		insert.setString(1, "one");
		insert.executeUpdate();
		insert.setString(1, "two");
		insert.executeUpdate();
		assertEquals(1, DALBase.getLastID(insert));
		DAL.releaseConnection(conn);
	}

	@Test
	public void connectorOpensAndReleasesSqlServerConnections() throws Exception
	{
		Connection conn = Connector.getConnection("tide", "sa", "");
		assertFalse(conn.getAutoCommit());
		Connector.releaseConnection(conn);
		// Connector's release closes the connection instead of keeping it.
		assertTrue(conn.isClosed());
	}
}
