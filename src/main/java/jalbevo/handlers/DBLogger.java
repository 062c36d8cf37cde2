/*
 * Writes one captured HTTP request/response pair into a relational log in a single transaction,
 * and opens and closes the session rows those messages belong to. A DBLogger is built per pair on
 * a caller-supplied connection. Its go() resolves node ids, looks up or inserts the service and
 * protocol rows, and inserts both message rows with their headers and an optional note. It then
 * commits, or rolls back everything on any failure. Each new row's key is read back by running the
 * identity SQL given to the constructor on one shared Statement, right after the insert on the
 * same connection. The static startTrace and finishTrace bracket a session, each on its own pooled
 * connection and transaction.
 */
package jalbevo.handlers;

import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

import jalbevo.db.ConnectionPool;
import jalbevo.db.Node;
import jalbevo.engine.SOAPMessage;
import jalbevo.interceptors.HTTPMessage;
import jalbevo.util.TideVersion;

public class DBLogger
   {
   private int type = 2;
   /**
    * Response header whose value, when present and non-empty, is stored in the notes table against
    * the response message.
    */
   private static final String annoKey = "X-Tide-Anno-Data";


   /**
    * Connection owned by the caller: this class commits or rolls back on it but never closes it.
    * stmt is created from it once, serves every identity query, and is closed at the end of go(),
    * so one DBLogger logs exactly one pair.
    */
   private Connection conn;
   private Statement stmt;

   /**
    * Session id and per-pair sequence number, set by go() and written into both messages rows.
    */
   private int traceID;
   private int msgSeq;
   private HTTPMessage hreq;
   private HTTPMessage hresp;

   private boolean useCallIdentity = true;

   /**
    * SQL whose first column of the first row is the key generated by the last insert on this
    * connection; supplied by the caller.
    */
   protected String identityStmt;

  /**
   * Class-wide locks that keep the look-up-then-insert steps of writeServiceEntry and
   * writeProtocolEntry from interleaving between DBLogger instances in the same process.
   */
  private static Object serviceIdLock = new Object ();
  private static Object protocolIdLock = new Object();
  private static Object nodeIdLock = new Object();

   /******************************************************************************
   *
   ********************************************/
   public DBLogger(Connection _conn,
         SOAPMessage _hreq,
         SOAPMessage _hresp, String identity)
         throws ProtocolException
      {
      // Handles only HTTP for now.
      String transport = _hreq.getProperty("transport");
      // Only messages whose transport property is "http" are accepted, since both messages are
      // cast to HTTPMessage just below.
      if(!("http".equals(transport)))
          {
          throw(new ProtocolException("DBLogger only handles HTTP (for now)"));
          }
      type = 2;
      conn = _conn;
      hreq = (HTTPMessage)_hreq;
      hresp = (HTTPMessage)_hresp;
      identityStmt = identity;
      // If the statement cannot be created, the error is only printed and stmt stays null. The
      // first identity query in go() then throws, and the pair is rolled back.
      try {
         stmt = conn.createStatement();
         } catch(SQLException e) {
         System.out.println("DBLogger: failure in CreateStatement\n" + e);
         }
      }

   /******************************************************************************
   * Inserts a log of the request/response that was passed in the constructor 
   * into the Database. All writes to the DB are done in a single transaction. 
   * In order to write to the database, entries need to be made in various tables
   * in a predecided order in order to maintain refferential integrity. The tables
   * in order in which the inserts need to be performed are: Nodes, Services
   * Protocols, Messages, Headers.  
   ********************************************/
   public void go(int _traceID, int _msgSeq)
      {
      // Both values are stored in fields because writeMessageEntry reads them rather than taking
      // them as arguments.
      traceID = _traceID;
      msgSeq = _msgSeq;
      try
         {
         int _reqNodeId, _respNodeId, _svcId, _protoId;

         // Save the information about the Nodes involved in the communication
         _reqNodeId = Node.getRequester(hreq.getFromAddress()).getId();
         // The responder is identified by the response's source address and port plus the host of
         // the request URI. A URI that new URL cannot parse throws MalformedURLException, which
         // rolls the pair back.
         URL _url = new URL(hreq.getURI());
         _respNodeId = Node.getResponder(hresp.getFromAddress(),
                                         hresp.getFromPort(), _url.getHost()).getId();
         // The service row must exist before the messages, which reference its id; it is keyed by
         // the full request URI.
         _svcId = writeServiceEntry(hreq.getURI(), _respNodeId);

         _protoId = writeProtocolEntry(hreq.getProtocol());

         // The request and response rows share the same node, service and protocol ids and the
         // same msgSeq. Each header batch needs the id of the row inserted just before it.
         int _msgId = writeMessageEntry(hreq, _reqNodeId, _respNodeId, 
                                _svcId, _protoId, true);
         writeHeaders(_msgId, hreq.getHeaders());
         _msgId = writeMessageEntry(hresp, _reqNodeId, _respNodeId, 
                                _svcId, _protoId, false);
         writeHeaders(_msgId, hresp.getHeaders());
         // _msgId now holds the response row's id, so any note attaches to the response, not the
         // request.
         writeAnnotationEntry(hresp, _msgId);
         // Commit only after every insert has succeeded. Any exception, including runtime ones
         // such as a failed parse, lands in the catch and undoes everything written on this
         // connection since its last commit.
         conn.commit();

         }
      catch(Exception e)
         {
         e.printStackTrace();
         try
            {
            conn.rollback();
            }
         catch(SQLException ee)
            {
            System.out.println("LoggingHandler.invoke: failure commiting:\n" + ee);
            }
         System.out.println("LoggingHandler.invoke: failure writing to database:\n" + e);
         }
      finally
         {
         // stmt is closed whether or not logging succeeded; the connection is left for the caller
         // to release.
         try
            {
            stmt.close();
            }
         catch(Exception e)
            {
            System.out.println("LoggingHandler.invoke: failure closing SQL statement handle:\n" + e);
            }
         }
      }


   /******************************************************************************
   *
   *
   ********************************************/
   public static int startTrace(ConnectionPool cp) throws SQLException
      {
      Connection conn = null;
      Statement stmt = null;
      int traceIDVal = -1;
      // begin_time is stored as epoch milliseconds, inlined into the SQL text.
      long epochTime = System.currentTimeMillis();
      try {
         conn = cp.getConnection();
         stmt = conn.createStatement();
         stmt.executeUpdate("INSERT INTO sessions (begin_time) VALUES (" + epochTime + ")");
         // The new session id is read with the pool's identity SQL on the same statement before
         // commit; it stays -1 if that query returns no row.
         traceIDVal = getLastID(stmt, cp.getIdentityStatment());
         conn.commit();
      } catch(SQLException e) {
         // On failure the insert is rolled back, a rollback error is ignored, and the original
         // exception is rethrown to the caller.
         if(null != conn)
            {
            try {
               conn.rollback();
            } catch(SQLException ee) {
            }
            }
         throw(e);
      } finally {
      // The pooled connection is handed back on success and failure alike.
      if(null != conn)
         {
         cp.releaseConnection(conn);
         }
      if(null != stmt)
         {
         stmt.close();
         }
      }
      return(traceIDVal);
   }

   public static void finishTrace(ConnectionPool cp, int traceID) throws SQLException
   {
      Connection conn = null;
      Statement stmt = null;
      try
      {
         conn = cp.getConnection();
         stmt = conn.createStatement();
         String endTime = Long.toString(System.currentTimeMillis());
         // An id with no session row updates zero rows and still commits without error.
         stmt.executeUpdate("UPDATE sessions SET end_time = " + endTime + " WHERE id = " + traceID);
         conn.commit();
      }
      catch(SQLException e)
      {
         if(null != conn)
         {
            try
            {
               conn.rollback();
            }
            catch(SQLException ee)
            {
            }
         }
         throw(e);
      }
      finally
      {
         if(null != conn)
            cp.releaseConnection(conn);

         if(null != stmt)
            stmt.close();
      }
   }

   /**
 * This method writes details of the Service (Service URL and the node the 
 * Service resides on (responder)) in the Database. If the Service already exists in 
 * the Database, the Service ID is retrieved and returned.
 */   
  private int writeServiceEntry (String svcURL, int respNodeID) throws SQLException
  {
      int svcID = -1;
      // The lookup and the possible insert happen under one lock, so another DBLogger in this
      // process cannot run its own lookup between them.
      synchronized(serviceIdLock)
      {
          // getServiceIDFromURI returns -1 both when no row matches and when its query fails, and
          // either case leads to an insert. An existing row is reused by URL alone, without
          // comparing its node_id with respNodeID.
          svcID = getServiceIDFromURI(svcURL);
          try
          {         
              if(-1 == svcID)
              {
                  PreparedStatement ps = conn.prepareStatement("INSERT INTO services (url,node_id) VALUES (?, ?)");
                  try
                  {
                      ps.setString(1, svcURL);
                      ps.setInt(2, respNodeID);
                      ps.executeUpdate();
                  }
                  finally
                  {
                      ps.close();
                  }
                  // A failed insert throws, and go() rolls the pair back.
                  svcID = getLastID(stmt, identityStmt); 
              }            
          }
          catch (SQLException e)
          {
              if (TideVersion.getDebugRuntime())
                  e.printStackTrace();
              throw e;
          }
      }
      return svcID;
  }
  
  /**
   * This method writes details of the Protocols (Protocol name, version) in the 
   * Database. If the entry already exists in the Database, the Protocol ID is 
   * retrieved.
   */
  private int writeProtocolEntry(String prot) throws SQLException
  {
      // prot is a token such as "HTTP/1.1": the name is the text before the first '/' ("HTTP") and
      // the version the text after it ("1.1"). Without a '/', indexOf gives -1 and substring
      // throws, which rolls the pair back.
      int index = prot.indexOf('/');
      String protoName = prot.substring(0, index);
      String versionString = prot.substring(index+1);
      // The version is stored as one int, so "1.1" is looked up and inserted as 1001.
      int aver = nver2aver(versionString);
      int _protocolID = -1;
      synchronized(protocolIdLock)
      {
          try
          {
              boolean found = false;
              // A new protocol row is inserted and its id read back only when this query finds no
              // match for the name and numeric version.
              PreparedStatement query = conn.prepareStatement("SELECT id FROM protocols WHERE name=? AND version=?");
              try
              {
                  query.setString(1, protoName);
                  query.setInt(2, aver);
                  ResultSet rs = query.executeQuery();
                  if(rs.next())
                  {
                      _protocolID = rs.getInt(1);
                      found = true;
                  }
              }
              finally
              {
                  query.close();
              }
              if(!found)
              {
                  PreparedStatement insert = conn.prepareStatement("INSERT INTO protocols (name,version) VALUES (?,?)");
                  try
                  {
                      insert.setString(1, protoName);
                      insert.setInt(2, aver);
                      insert.executeUpdate();
                  }
                  finally
                  {
                      insert.close();
                  }
                  _protocolID = getLastID(stmt, identityStmt);
              }
          }
          catch(SQLException e)
          {
              if (TideVersion.getDebugRuntime())
                  e.printStackTrace();
              throw e;
          }    
      }
      return _protocolID;
  }

  private int writeMessageEntry(HTTPMessage msg, int reqNodeID, int respNodeID, int svcID, int protoID, boolean isRequest) throws SQLException
  {  
      int _messageID = -1;
      try
      {
         // capture_time is concatenated into the SQL from msg.getTime(). The other nine values are
         // bound in column order below.
         String messageEntryString =
                          "INSERT INTO messages (sess_id,sequence,capture_time,svc_id,client_node_id,proto_id,is_request,top_line,message_name,body)" +
                          " VALUES (?,?," + msg.getTime() +
                          ",?,?,?,?,?,?,?)";
            PreparedStatement ps = conn.prepareStatement(messageEntryString);
            try
            {
               ps.setInt(1, traceID);
               ps.setInt(2, msgSeq);
               ps.setInt(3, svcID);
               ps.setInt(4, reqNodeID);
               ps.setInt(5, protoID);
               // is_request holds the single character y for a request and n for a response.
               ps.setString(6, (isRequest? "y" : "n"));
               ps.setString(7, String.valueOf(msg.getFirstLine()));
               ps.setString(8, msg.getMessageName());
               // The toText overloads take either a byte[] or a String, so the body is stored as
               // text whichever type getBody returns.
               ps.setString(9, toText(msg.getBody()));
               ps.executeUpdate();
            }
            finally
            {
               ps.close();
            }
            // The id is -1 if the identity query returns no row; writeHeaders then skips this
            // message's headers.
            _messageID = getLastID(stmt, identityStmt);

      }
      catch(SQLException e)
      {
         if (TideVersion.getDebugRuntime())
            e.printStackTrace();
         throw e;
      }
      return _messageID;
  }

   private void writeHeaders(int msgID, Hashtable ht) throws SQLException
   {
      // A message insert whose id query gives no row returns -1, and its headers are skipped
      // rather than written against an invalid id.
      if(-1 == msgID) return; // Couldn't extract a msgID from the DB. Cannot write the headers to the DB then.
      try
        {  
            // Headers are numbered from 0 in the Hashtable's key enumeration order, which need not
            // match their order in the message.
            String sql = "INSERT INTO headers (msg_id,sequence,name,val,is_SOAPAction) VALUES (?,?,?,?,?)";
            String key, val;
            int seqID = 0;
            PreparedStatement ps = conn.prepareStatement(sql);
            try
            {
            // One prepared statement is rebound and executed per header; an empty table writes no
            // rows.
            for (Enumeration e = ht.keys() ; e.hasMoreElements() ;)
              {
                 key = (String)e.nextElement();
                 val = (String)ht.get(key);        
                  ps.setInt(1, msgID);
                  ps.setInt(2, seqID++);
                  ps.setString(3, key);
                  ps.setString(4, val);
                  // Only a header named exactly "SOAPAction" (case-sensitive compareTo) is flagged
                  // y; every other header gets n.
                  ps.setString(5, ((key.compareTo("SOAPAction") != 0) ? "n" : "y"));
                  ps.executeUpdate();
              }
            }
            finally
            {
               ps.close();
            }
        }
        catch(SQLException e)
        {
         if (TideVersion.getDebugRuntime())
         {
            e.printStackTrace();
            System.out.println("SQLState = " + e.getSQLState());
         }
         throw e;
        }
   }


   /**
 * This method writes the annoation data in the notes table for this message.
 */   
  private int writeAnnotationEntry(HTTPMessage msg, int _messageID)
  {
      // Returns the new notes row id, or -1 when no note is written or the insert fails.
      int newNoteId = -1;
      String annotation = "";
      // Presence is checked on hresp while the value is read through msg. go() passes hresp as
      // msg, so both refer to the same message.
      if(hresp.getHeaders().containsKey(annoKey))
      {
          try
          {
              annotation = msg.getHeader(annoKey);
              // An empty annotation value writes no row.
              if (annotation.length() > 0)
              {
                  String sql = "INSERT INTO notes (msg_id,note) VALUES (?,?)";
                  PreparedStatement ps = conn.prepareStatement(sql);
                  try
                  {
                      ps.setInt(1, _messageID);
                      ps.setString(2, annotation);
                      ps.executeUpdate();
                  }
                  finally
                  {
                      ps.close();
                  }
                  newNoteId = getLastID(stmt, identityStmt);
              } 
          }
          catch(SQLException e)
          {
              // An SQL failure here is printed and not rethrown, so go() goes on to commit the
              // messages and headers without the note.
              e.printStackTrace();
        }
         

      }
      return newNoteId;
  }
   
   /******************************************************************************
   *
   *
   ********************************************/
   private boolean isDup(SQLException e)
      {
      // SQLState 23000 is the standard code for an integrity constraint violation, such as a
      // duplicate key.
      if(0 == (e.getSQLState()).compareTo("23000"))
         {
         return(true);
         }
      return(false);
      }

   /******************************************************************************
   *
   *
   *  This method returns ID of the last inserted record.
   *********************************************/
   private static int getLastID(Statement stmt, String idStatment) throws SQLException
   {
      // The first column of the first row is returned, or -1 when the query yields no row. Running
      // a new query on a Statement closes any ResultSet it returned before.
      ResultSet RS =
         stmt.executeQuery(idStatment);
      int ret = -1;
      if(RS.next())
         {
         ret = RS.getInt(1);
         }
      return(ret);
      }

   private int getServiceIDFromURI(String svcURL)
   {
      // Query errors are swallowed and reported as -1, the same result as "not found".
      int svcID = -1;
      try
      {
         String getServiceIDQuery = "SELECT id FROM services WHERE url=?";
         PreparedStatement ps = conn.prepareStatement(getServiceIDQuery);
         try
         {
            ps.setString(1, svcURL);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
               svcID = rs.getInt(1);
            }
         }
         finally
         {
            ps.close();
         }
      }
      catch (SQLException e)
      {
          if (TideVersion.getDebugRuntime())
                e.printStackTrace();
      }
      return svcID;
   }

   private int getProtocolIDFromData(String protoName, int versionNumber)
   {
      // Same lookup as the query inside writeProtocolEntry. Returns -1 when nothing matches or the
      // query fails.
      int protoID = -1;
      try
      {
        String getProtocolIDQuery =
           "select id from protocols where (name = ?) and (version = ?)";
         PreparedStatement ps = conn.prepareStatement(getProtocolIDQuery);
         try
         {
            ps.setString(1, protoName);
            ps.setInt(2, versionNumber);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
               protoID = rs.getInt(1);
            }
         }
         finally
         {
            ps.close();
         }
      }
      catch (SQLException e)
      {
          if (TideVersion.getDebugRuntime())
                e.printStackTrace();
      }
      return protoID;
   }

   private static int nver2aver(String nver)
      {
      // The version string is split at the first '.': "1.1" gives 1*1000+1 = 1001, and "1.0" gives
      // 1000. Distinct versions map to distinct numbers only while the minor part stays below
      // 1000. A string without '.' or with non-digits throws.
      int index = nver.indexOf('.');
      int majorVersion = new Integer(nver.substring(0, index)).intValue();
      int minorVersion = new Integer(nver.substring(index+1)).intValue();
      int aver =
         (majorVersion * 1000) + minorVersion;   
      return(aver);
      }

   /**
    * Converts and InetAddress to an integer
    * @param address The address to translate
    * @return An integer representation of the address
    * @see InetAddress 
    */
   public static int bytes2naddr(InetAddress address) 
      {
      byte ary[] = address.getAddress();
      int result =
         (ary[3] & 0x000000FF) |
         (ary[2] << 8 & 0x0000FF00) |
         (ary[1] << 16 & 0x00FF0000) |
         (ary[0] << 24 & 0xFF000000);
      return(result);
      }

   // DATABASE TOOLS ROUTINES
   private static String toText(byte[] input)
      {
      // new String(byte[]) decodes with the platform's default charset.
      return(new String(input));
      }

   private static String toText(String input)
      {
      return(input);
      }
 
   }
