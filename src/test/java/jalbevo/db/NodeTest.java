/*
 * Tests Node's cache of requesters and responders over an in-memory HSQLDB datastore. init
 * configures it through the Collector's system preferences before DAL.init reads them. All tests
 * share that datastore and the nodes created through Node's static methods, so the responder count
 * assumes no other test makes responders.
 */
package jalbevo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.prefs.Preferences;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node cache over the Collector's datastore.
 */
public class NodeTest
{
	private static final int LOCALHOST = 0x7f000001;

	@BeforeClass
	public static void init()
	{
		// Written to system preferences, which outlive the JVM run, before DAL.init reads them to
		// open the pool.
		Preferences ds = Preferences.systemRoot().node("/Tide/Engine/Extensions/Collector/Datastore");
		ds.put("type", "JDBC");
		ds.put("driver", "org.hsqldb.jdbcDriver");
		ds.put("url", "jdbc:hsqldb:mem:nodes");
		ds.put("user", "sa");
		ds.put("password", "");
		DAL.init();
	}

	@Test
	public void requesterIsCachedAndItsHostNameResolvedInTheBackground() throws Exception
	{
		Node node = Node.getRequester(LOCALHOST);
		assertSame(node, Node.getRequester(LOCALHOST));
		assertSame(node, Node.getNode(node.getId()));
		assertTrue(node.isRequester());
		assertEquals("127.0.0.1", node.getIPAddressString());
		// Waits up to 5 s for the background lookup to fill in the still-empty hostname.
		for (int i = 0; i < 50 && node.hostname.length() == 0; i++)
			Thread.sleep(100);
		assertEquals(Node.resolve(LOCALHOST), node.hostname);

		// the name is committed: the next users of the pooled connections roll back and still see it
		Thread.sleep(200);
		Connection[] conns = new Connection[5];
		for (int i = 0; i < conns.length; i++)
			(conns[i] = DAL.getConnection()).rollback();
		ResultSet rs = conns[0].createStatement().executeQuery("SELECT hostname FROM nodes WHERE id = " + node.getId());
		rs.next();
		assertEquals(node.hostname, rs.getString(1));
		for (int i = 0; i < conns.length; i++)
			DAL.releaseConnection(conns[i]);
	}

	@Test
	public void refreshOfARenamedRequesterOutlivesAFailedInsert() throws Exception
	{
		Node node = new Node();
		node.ip = LOCALHOST;
		node.hostname = "old-name";
		// The current pool is saved so that the finally block restores it for the other tests.
		ConnectionPool pool = DAL.cpool;
		// a datastore without the nodes table
		DAL.cpool = ConnectionPool.getPool("com.microsoft.jdbc.sqlserver.SQLServerDriver", "jdbc:microsoft:sqlserver://localhost:1433;DatabaseName=empty", "sa", "");
		try
		{
			// Passes if refresh returns without throwing against a datastore that lacks the nodes
			// table.
			Node.refresh(node);
		}
		finally
		{
			DAL.cpool = pool;
		}
	}

	@Test
	public void respondersAreKeyedByAddressPortAndHostName()
	{
		Node web = Node.getResponder(LOCALHOST, -1, "alpha");
		// Port -1 is stored as 80.
		assertEquals(80, web.getPort());
		assertTrue(web.isResponder());
		// Port -1 and port 80 are the same key, so the cached node comes back.
		assertSame(web, Node.getResponder(LOCALHOST, 80, "alpha"));
		Node other = Node.getResponder(LOCALHOST, 80, "beta");
		assertNotSame(web, other);
		assertTrue(web.getId() != other.getId());
		// Exactly two responders exist: the alpha and beta nodes.
		assertEquals(2, Node.getResponders().size());
	}
}
