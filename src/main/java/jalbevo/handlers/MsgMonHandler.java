package jalbevo.handlers;

import java.util.prefs.Preferences;

import jalbevo.engine.Engine;
import jalbevo.engine.SOAPMessage;
import jalbevo.util.ThreadPool;
import jalbevo.util.TideVersion;

public class MsgMonHandler implements Handler
   {
     private static final boolean DEBUG = false;
   private boolean init = false;
   private boolean running = false;
   private Engine engine = null;
   private ThreadPool tpool = null;


   /**
    * Initialize this handler. This must be called after the constructor and
    * before the the handler is started.
    *
    * @param props the message monitor properties.
    * @return a value of <code>true</code> if successfully initialized.
    */
   public synchronized boolean init(Preferences props)
   {
      if (!init)
      {
         // A single worker thread delivers broadcasts in the order they were queued.
         tpool = new ThreadPool("MsgMonThreadPool", 1, 1, 30000);
         engine = Engine.getEngine();

         init = true;
      }
      return init;
   }


   /**
    * start the handler.
    */
   public boolean start()
   {
      // enable message monitor only for licenses with persistence
      running = engine.getLicenseKey().hasPersistence();
      return running;
   }


   /**
    * stop the handler.
    */
   public boolean stop()
   {
      if (running)
      {
         MsgMonitor.instance().stop();

         tpool.stop();

         running = false;
      }

      return true;
   }


   /**
    * invoke the handler. This will dispatch the work to invoke the message
    * monitor to the ThreadPool.
    *
    * @param msg the SOAP or HTTP Message.
    * @see jalbevo.util.ThreadPool
    */
   public void invoke(SOAPMessage msg)
   {
      if (!running)
      {
         return ;
      }

      // stop when the license no longer allows persistence
     if (!engine.getLicenseKey().hasPersistence())
     {
        // This stops the shared MsgMonitor singleton as well, and register refuses new listeners
        // from then on.
        stop();
        return ;
      }

      if (TideVersion.getDebugRuntime())
      {
         System.out.println("MessageMonitorHandler.invoke: enter");
      }
      MsgMonWork w = new MsgMonWork(msg);
      tpool.addWork(w);
      if (TideVersion.getDebugRuntime())
      {
         System.out.println("MessageMonitorHandler.invoke: exit");
      }
   }


   private class MsgMonWork implements Runnable
   {
      private SOAPMessage req = null;

      public MsgMonWork(SOAPMessage req)
      {
         this.req = req;
      }

      public void run()
      {
         try
         {
            MsgMonitor.instance().broadcast(req);
         }
         catch(Exception e)
         {
            System.out.println("MsgMonHandler." +
                               "failed to broadcast message\n" + e);
         }
      }
   }
}
