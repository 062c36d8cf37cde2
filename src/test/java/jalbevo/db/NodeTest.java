package jalbevo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
		for (int i = 0; i < 50 && node.hostname.length() == 0; i++)
			Thread.sleep(100);
		assertEquals(Node.resolve(LOCALHOST), node.hostname);
	}

	@Test
	public void respondersAreKeyedByAddressPortAndHostName()
	{
		Node web = Node.getResponder(LOCALHOST, -1, "alpha");
		assertEquals(80, web.getPort());
		assertTrue(web.isResponder());
		assertSame(web, Node.getResponder(LOCALHOST, 80, "alpha"));
		Node other = Node.getResponder(LOCALHOST, 80, "beta");
		assertNotSame(web, other);
		assertTrue(web.getId() != other.getId());
		assertEquals(2, Node.getResponders().size());
	}
}
