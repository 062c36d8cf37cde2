/*
 * Reads a WSDL document from a URL, stores its serialized text in the wsdls table unless a row
 * with the same URL (compared case-insensitively) already exists, then links the SOAP endpoints it
 * declares to rows in the services table. processWSDL drives the steps: it fills the static idStmt
 * from the pool, then calls addWSDL for the WSDL id, then associateServices. The identity query in
 * idStmt is shared state that getLastID reads, so it must be set before addWSDL runs. Changes are
 * committed after the WSDL insert and after each service address, and any failure is reported as
 * the returned message.
 */
package jalbevo.wsdl;

import com.ibm.wsdl.extensions.soap.SOAPAddress;
import com.ibm.wsdl.xml.WSDLReader;
import com.ibm.wsdl.xml.WSDLWriter;

import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.QName;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;

import jalbevo.db.ConnectionPool;
import jalbevo.db.DAL;
import jalbevo.db.Node;
import jalbevo.engine.Config;
import jalbevo.ui.endphlp;
import jalbevo.util.TideVersion;

public class AddWSDL
{

    public static void main(String args[])
    {
        // Both arguments are required: the config path and the WSDL URL.
        if(args.length != 2)
        {
            System.out.println("usage: java jalbevo.wsdl.AddWDSL <tideconfigpath> <wsdlurl>");
            return;
        }
        // Config is built and DAL initialised before processWSDL, which takes its connection from
        // ConnectionPool.getUIPool().
        new Config(args[0]);
        DAL.init();
        processWSDL(args[1]);
    }

    /**
     * Returns null on success, or the message of the exception that stopped processing. A bad
     * service URL or SQL error rolls back only work not yet committed, so rows committed for
     * earlier addresses stay in place.
     */
    public static String processWSDL(String baseURI)
    {
        Connection con = null;
        ConnectionPool pool = null;
        try
        {
            pool = ConnectionPool.getUIPool();
            // This must run before addWSDL, because getLastID executes idStmt to learn the
            // generated WSDL id.
            idStmt = pool.getIdentityStatment();
            con = pool.getConnection();

            WSDLReader.setVerbose(false);
            // Parsing happens before any database write, so the WSDLException handler below has
            // nothing to roll back.
            Definition def = WSDLReader.readWSDL(null, baseURI);
            long wsdl_id = addWSDL(baseURI, def, con);
            if(TideVersion.getDebugRuntime())
                System.out.println("Processing WSDL '" + baseURI + "' id= " + wsdl_id);
            associateServices(def, wsdl_id, con);
        }
        catch(SQLException e)
        {
            try
            {
                if(con != null)
                    con.rollback();
            }
            catch(SQLException sqle) { }
            System.out.println("AddWSDL: Failed to add WSDL to database");
            e.printStackTrace();
            return e.getMessage();
        }
        catch(MalformedURLException e)
        {
            // the updates already made for the current address are undone
            try { if(con != null) con.rollback(); } catch(SQLException sqle) { }
            System.out.println("AddWSDL: Encountered bad URL");
            e.printStackTrace();
            return e.getMessage();
        }
        catch(WSDLException e)
        {
            System.out.println("AddWSDL: Failed to parse WSDL " + baseURI);
            e.printStackTrace();
            return e.getMessage();
        }
        finally
        {
            // The connection goes back to the pool on every path, including the early returns in
            // the catch blocks.
            if(con != null && pool != null)
                pool.releaseConnection(con);
        }
        return null;
    }

    static long addWSDL(String baseURI, Definition def, Connection con)
        throws SQLException
    {
        long wsdl_id = -1L;
        PreparedStatement stmt = null;
        PreparedStatement pstmt = null;
        try
        {
            String sql = "INSERT INTO wsdls (wsdl_url, wsdl_data, name) VALUES (?,?,'name')";
            pstmt = con.prepareStatement(sql);
            String sql2 = "SELECT id FROM wsdls WHERE LCASE(wsdl_url) = LCASE(?)";
            stmt = con.prepareStatement(sql2);
            stmt.setString(1, baseURI);
            ResultSet rs = stmt.executeQuery();
            if(!rs.next())
            {
                if(TideVersion.getDebugRuntime())
                    System.out.println("Adding WSDL '" + baseURI + "' to database");
                StringWriter sw = new StringWriter();
                String wsdl_data = "";
                // If the definition cannot be written back as text, the error is ignored and the
                // row is still inserted without the serialized document.
                try
                {
                    WSDLWriter.writeWSDL(def, sw);
                    wsdl_data = sw.toString();
                }
                catch(WSDLException ex)
                {
                }
                pstmt.setString(1, baseURI);
                pstmt.setString(2, wsdl_data);
                pstmt.executeUpdate();
                // This must run before pstmt is closed on the next line, since getLastID executes
                // the identity query on that statement's connection. If the query returns no row,
                // the id is -1.
                wsdl_id = getLastID(pstmt);
                pstmt.close();
                // The commit follows directly on the insert, so the WSDL row persists even if
                // associating its services fails later.
                con.commit();
            } else
            {
                if(TideVersion.getDebugRuntime())
                    System.out.println("WSDL '" + baseURI + "' already in database");
                // For an existing row, the id comes from the lookup itself and no identity query
                // is run.
                wsdl_id = rs.getLong(1);
            }
        }
        finally
        {
            if(stmt != null)
                stmt.close();
            if(pstmt != null)
                pstmt.close();
        }
        if(TideVersion.getDebugRuntime())
            System.out.println("WSDL id= " + wsdl_id);
        return wsdl_id;
    }

    /**
     * Walks every service and every port, collecting the location URI of a SOAPAddress element.
     * Ports with no SOAP address add nothing, and the same URI can appear more than once if
     * several ports share it.
     */
    static List getServiceURIs(Definition def)
    {
        List addrs = new ArrayList();
        Map services = def.getServices();
        for(Iterator i = services.values().iterator(); i.hasNext();)
        {
            Service service = (Service)i.next();
            Map ports = service.getPorts();
            Iterator x = ports.values().iterator();
            while(x.hasNext()) 
            {
                Port port = (Port)x.next();
                Iterator j = port.getExtensibilityElements().iterator();
                // only the first SOAP address of each port is taken
                while(j.hasNext()) 
                {
                    ExtensibilityElement el = (ExtensibilityElement)j.next();
                    if(el instanceof SOAPAddress)
                    {
                        addrs.add(((SOAPAddress)el).getLocationURI());
                        break;
                    }
                }
            }
        }

        return addrs;
    }

    /**
     * For each SOAP address, finds services on nodes with the same numeric address, port and
     * hostname. A service whose stored URL also has the same address, port and path gets its
     * wsdl_id updated. If none matched, a new services row is inserted. A MalformedURLException
     * from either URL stops the loop and propagates.
     */
    static void associateServices(Definition def, long wsdl_id, Connection con)
        throws SQLException, MalformedURLException
    {
        PreparedStatement pstmt = null;
        Statement stmt = null;
        try
        {
            pstmt = con.prepareStatement("SELECT services.id, services.url, nodes.id FROM services,nodes WHERE services.node_id=nodes.id AND nodes.addr = ? AND nodes.port = ? AND LCASE(nodes.hostname) = LCASE(?)");
            stmt = con.createStatement();
            List services = getServiceURIs(def);
            Iterator it = services.iterator();
            while(it.hasNext())
            {
                String addr = (String)it.next();
                URL wsdl_url;
                try
                {
                    wsdl_url = new URL(addr);
                }
                catch(MalformedURLException e)
                {
                    System.out.println(addr + " in the WSDL is an invalid URL");
                    throw e;
                }
                // The numeric form from endphlp.quad2addr, together with port and hostname, is
                // what the node lookup below matches on.
                int wsdl_addr = endphlp.quad2addr(wsdl_url.getHost());
                int wsdl_port = getPort(wsdl_url);
                String wsdl_host = wsdl_url.getHost();
                String wsdl_path = wsdl_url.getPath();
                boolean added = false;
                long node_id = -1L;
                pstmt.setInt(1, wsdl_addr);
                pstmt.setInt(2, wsdl_port);
                pstmt.setString(3, wsdl_host);
                ResultSet rs = pstmt.executeQuery();
                while(rs.next())
                {
                    URL url;
                    try
                    {
                        url = new URL(rs.getString(2));
                    }
                    catch(MalformedURLException e)
                    {
                        System.out.println(addr + " in the WSDL is an invalid URL");
                        throw e;
                    }
                    // node_id is recorded even for rows that do not match, so an insert below
                    // reuses a node the query already found instead of asking Node for one.
                    node_id = rs.getLong(3);
                    int addr2 = endphlp.quad2addr(url.getHost());
                    int port = getPort(url);
                    // The SQL already filtered by node; this compares each stored service URL,
                    // since one node can host several paths.
                    if(wsdl_addr != addr2 || wsdl_port != port || !wsdl_path.equals(url.getPath()))
                        continue;
                    long sid = rs.getLong(1);
                    if(TideVersion.getDebugRuntime())
                        System.out.println("Associating service '" + addr + "' (id=" + sid + ") with WSDL id=" + wsdl_id);
                    added = true;
                    // Both ids are longs, so building the statement by concatenation yields plain
                    // numeric literals.
                    String sql2 = "UPDATE services SET wsdl_id = " + wsdl_id + " WHERE id=" + sid;
                    stmt.executeUpdate(sql2);
                }
                if(!added)
                {
                    if(TideVersion.getDebugRuntime())
                        System.out.println("Adding Service '" + addr + "' to database");
                    // No row came back for this node, so Node.getResponder supplies the node the
                    // new service is attached to.
                    if(node_id == -1L)
                    {
                        Node node = Node.getResponder(wsdl_addr, wsdl_port, wsdl_host);
                        node_id = node.getId();
                    }
                    PreparedStatement insert = con.prepareStatement("INSERT INTO services (url, node_id, wsdl_id) VALUES (?,?,?)");
                    try
                    {
                        // The URL parsed from the WSDL is stored, not the stored text of any row.
                        insert.setString(1, String.valueOf(wsdl_url));
                        insert.setLong(2, node_id);
                        insert.setLong(3, wsdl_id);
                        insert.executeUpdate();
                    }
                    finally
                    {
                        insert.close();
                    }
                }
                rs.close();
                // Committing per address keeps each completed association, even when a later
                // address fails.
                con.commit();
            }
        }
        finally
        {
            if(pstmt != null)
                pstmt.close();
            if(stmt != null)
                stmt.close();
        }
    }

    /**
     * Prints each SOAP location URI returned by getServiceURIs, one per line.
     */
    static void printServices(Definition def)
        throws WSDLException
    {
        List l = getServiceURIs(def);
        Iterator it = l.iterator();
        while(it.hasNext()) 
            System.out.println(it.next());
    }

    private static int getPort(String s)
    {
        int port = -1;
        int colon = s.lastIndexOf(':');
        if(colon >= 0)
        {
            int slash = s.lastIndexOf('/', colon + 1);
            String tmp = s.substring(colon + 1, slash);
            port = Integer.parseInt(tmp);
        } else
        {
            // With no colon in the text, no port is given, so the HTTP default of 80 is used.
            port = 80;
        }
        return port;
    }

    private static int getPort(URL url)
    {
        int port = url.getPort();
        // URL.getPort returns -1 when the URL has no port, which maps to 80 here to match
        // getPort(String).
        return port >= 0 ? port : 80;
    }

    /**
     * Runs idStmt on a new statement from the connection of stmt and returns the first column of
     * the first row as an int, or -1 if there is no row. The caller's statement is only used to
     * reach the connection, so it must still be open.
     */
    private static int getLastID(Statement stmt)
        throws SQLException
    {
        int id = -1;
        Statement identity = stmt.getConnection().createStatement();
        ResultSet rs = identity.executeQuery(idStmt);
        if(rs.next())
            id = rs.getInt(1);
        identity.close();
        return id;
    }

    private static QName qSOAPAdress = new QName("http://schemas.xmlsoap.org/wsdl/soap/", "address");
    /**
     * Stays empty until processWSDL sets it from the pool's identity statement.
     */
    private static String idStmt = "";

}
