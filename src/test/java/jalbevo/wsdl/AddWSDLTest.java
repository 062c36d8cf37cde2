package jalbevo.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

import jalbevo.TestSupport;
import jalbevo.db.DAL;
import jalbevo.db.Node;
import jalbevo.engine.Config;
import jalbevo.ui.endphlp;

/**
 * AddWSDL on the datastore of an installed config.
 */
public class AddWSDLTest
{
	@Test
	public void wsdlIsStoredOnceAndItsPortsJoinOrAddServices() throws Exception
	{
		File config = TestSupport.install("addwsdl", 7103);
		new Config(config.getPath());
		DAL.init();
		// a service already seen on the wire at the first port's address
		Node node = Node.getResponder(endphlp.quad2addr("localhost"), 8080, "localhost");
		Connection conn = DAL.getConnection();
		PreparedStatement insert = conn.prepareStatement("INSERT INTO services (url, node_id) VALUES (?, ?)");
		insert.setString(1, "http://localhost:8080/calc");
		insert.setInt(2, node.getId());
		insert.executeUpdate();
		conn.commit();
		DAL.releaseConnection(conn);

		String url = new File("src/test/resources/wsdl/calc.wsdl").toURI().toString();
		// null means success; the capitalised FILE: scheme names the same document and must not
		// store a second copy.
		assertNull(AddWSDL.processWSDL(url));
		assertNull(AddWSDL.processWSDL(url.replaceFirst("file:", "FILE:")));

		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM wsdls"));
		assertEquals(2, TestSupport.count(config, "SELECT count(*) FROM services WHERE wsdl_id IS NOT NULL"));
		// Only one service row exists for the pre-existing node, so the 8080 port joined the row
		// inserted above.
		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM services s WHERE s.node_id = " + node.getId()));
		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM services s, nodes n WHERE s.node_id = n.id AND n.port = 8081 AND s.url = 'http://localhost:8081/calc'"));

		assertNotNull(AddWSDL.processWSDL(new File("target/no-such.wsdl").toURI().toString()));
		assertEquals(1, TestSupport.count(config, "SELECT count(*) FROM wsdls"));
	}
}
