/*
 * Logs each proxied HTTP request with its matching response to a database, off the calling thread.
 * init builds a shared connection pool and a small worker pool, and start opens a session row
 * whose id tags every message. invoke keeps each request in a map under a new sequence number.
 * When a response naming that number arrives, invoke removes the request and queues a Writer,
 * which logs the pair with DBLogger on a pooled connection. stop closes the session and shuts down
 * both pools.
 */
package jalbevo.handlers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.prefs.Preferences;

import jalbevo.db.ConnectionPool;
import jalbevo.engine.InitFailure;
import jalbevo.engine.SOAPMessage;
import jalbevo.interceptors.HTTPMessage;
import jalbevo.util.ThreadPool;
import jalbevo.util.TideVersion;

public class LoggingHandler implements Handler
   {
   /**
    * Static, so one pool is shared by every instance and exposed through getConnectionPool; each
    * first init on an instance replaces it.
    */
   private static ConnectionPool cpool = null;
   private ThreadPool tpool = null;

   /**
    * Session id returned by startTrace; Writer reads it when logging each pair.
    */
   private int m_traceID = 0;
   private String m_traceIDString = null;
   private boolean init = false;
   private boolean running = false;

   /**
    * Requests waiting for their response, keyed by Long sequence number; every access is inside
    * synchronized(this).
    */
   private HashMap requests = new HashMap();
   private long id = 0;

   public synchronized boolean init(Preferences configProps)
   {
      if (!init)
      {
         cpool = ConnectionPool.getPool(configProps.node("Datastore"));

         // The third argument is min(2, pool size + 1): 1 for a pool of size 0, otherwise 2.
         if (null != cpool)
            tpool = new ThreadPool("DBThread", 2, Math.min(2, cpool.getSize() + 1), 30000);

         // Without a JDBC datastore there is no pool, and init returns false.
         init = (null != cpool);
      }
      return init;
   }

   public boolean start()
   {
      running = true;

      synchronized(LoggingHandler.class)
      {
         try
         {
            // A failed session insert becomes InitFailure, which is thrown without a throws clause
            // and so is unchecked.
            m_traceID = DBLogger.startTrace(cpool);
            m_traceIDString = Integer.toString(m_traceID);
         }
         catch(SQLException e)
         {
            String msg = "Failed to create new session in database";

            System.err.println(msg);
            throw new InitFailure(msg);
         }
      }

      return true;
   }

   public boolean stop()
   {
      running = false;
      // A failure to close the session is ignored so that both pools are still stopped.
      try
      {
         DBLogger.finishTrace(cpool, m_traceID);
      }
      catch(SQLException ex)
      {
         // ignore exception
      }
      cpool.stop();

      tpool.stop();

      return true;
   }

   public void invoke(SOAPMessage msg)
   {
      if (running)
      {
         if (TideVersion.getDebugRuntime())
         {
            System.out.println("LoggingHandler.invoke: enter");
         }
         HTTPMessage hmsg = (HTTPMessage) msg;
         // Every message, request or response, carries the session id as msg.sessionid.
         msg.setProperty("msg.sessionid", m_traceIDString);
         if(hmsg.getDirection() == HTTPMessage.REQUEST)
         {
            Long lID;
            // The next sequence number is taken and the request stored under it in one block. The
            // number is passed on as msg.seqid, and the matching response must carry it in
            // msg.responseto.
            synchronized (this)
            {
               lID = new Long(getNextId());
               requests.put(lID, msg);
            }
            msg.setProperty("action", "continue");
            msg.setProperty("msg.seqid", lID.toString());
            return;
         }
         else
         {
            if(hmsg.getDirection() != HTTPMessage.RESPONSE)
            {
               System.out.println("LoggingHandler: invalid HTTMessage message direction");
               msg.setProperty("action", "error");
               msg.setProperty("error.message", "Invalid HTTPMessage direction");
               return;
            }
         }
         String resID = msg.getProperty("msg.responseto");
         // A missing or non-numeric msg.responseto throws NumberFormatException out of invoke.
         Long lID = new Long(resID);
         SOAPMessage req;
         synchronized (this)
         {
            // A response whose number was never stored, or was already taken, yields a null
            // request. Writer then fails inside run and only prints the error.
            req = (SOAPMessage)requests.get(lID);
            requests.remove(lID);
         }
         msg.setProperty("msg.seqid", resID);
         // Logging runs on the worker pool, so invoke returns without waiting for the database.
         tpool.addWork(new Writer(req, msg));
         if (TideVersion.getDebugRuntime())
            System.out.println("LoggingHandler.invoke: exit");
      }
      // Responses, and every message while the handler is not running, leave with action continue.
      msg.setProperty("action", "continue");
   }

   /**
    * Logs one request/response pair on its own pooled connection. Every failure is printed, not
    * rethrown, and a connection that was obtained is always released.
    */
   private class Writer implements Runnable
   {
      SOAPMessage req;
      SOAPMessage resp;

      Writer(SOAPMessage req, SOAPMessage resp)
      {
         this.req = req;
         this.resp = resp;
      }

      public void run()
      {
         Connection conn = null;
         try
         {
            conn = cpool.getConnection();
            DBLogger lgr = new DBLogger(conn, req, resp, cpool.getIdentityStatment());
            // The sequence number is the msg.seqid that invoke set on the request.
            int seq = Integer.parseInt(req.getProperty("msg.seqid"));
            lgr.go(m_traceID, seq);
         }
         catch(SQLException e)
         {
            System.out.println("LoggingHandler.invoke: failure in getConnection:\n" + e);
         }
         catch(Exception e)
         {
            System.out.println("LoggingHandler.invoke: failure while logging:\n" + e);
         }
         finally
         {
            try
            {
               if(conn != null) cpool.releaseConnection(conn);
            }
            catch(Exception e)
            {
               System.out.println("LoggingHandler.invoke: failure in releaseConnection:\n" + e);
            }
         }
      }
   }

   public static ConnectionPool getConnectionPool()
   {
      return cpool;
   }

   /**
    * Sequence numbers start at 1 and rise by one per request.
    */
   private synchronized long getNextId()
   {
      return ++id;
   }
}
