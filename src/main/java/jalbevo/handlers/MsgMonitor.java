package jalbevo.handlers;

import java.util.Enumeration;
import java.util.Hashtable;

import jalbevo.engine.SOAPMessage;

/**
 * A singleton class to handle broadcasting of messages to listeners.
 */
public class MsgMonitor
{
    private Hashtable listeners = new Hashtable();

    /**
     * Ids start at 100; a register call after stop() returns 0, which no listener ever holds.
     */
    private int nextID = 100;

    private boolean running = true;

    private static MsgMonitor theMsgMon = null;

    private MsgMonitor()
    {
    }

    /**
     * Get the instance of this singleton.
     * 
     * @return the instance of the class.
     */
    public static synchronized MsgMonitor instance()
    {
        if (theMsgMon == null)
        {
            theMsgMon = new MsgMonitor();
        }
        return theMsgMon;
    }


    /**
     * register the listener for broadcasts.
     * 
     * @param listener the listener to register.
     * @return an integer id that can be used to unregister the listener.
     */
    public int register(Listener listener)
    {
        // running is read outside the lock, so a register racing with stop() can still add a
        // listener.
        if (!running)
        {
            return 0;
        }

        synchronized (listeners)
        {
            Integer id = new Integer(nextID++);
            listeners.put(id, listener);
            return id.intValue();
        }
    }

    
    /**
     * unregister the listener.
     * 
     * @param id the id of the listener to unregister.
     * @return true if successful, false otherwise.
     * @see #register
     */
    public boolean unRegister(int id)
    {
        synchronized (listeners)
        {
            return null != listeners.remove(new Integer(id));
        }
    }


    /**
     * broadcast a message to all listeners.
     * 
     * @param msg the message to broadcast.
     */
    public void broadcast(SOAPMessage msg)
    {
        synchronized (listeners)
        {
            Enumeration en = listeners.elements();
            while (en.hasMoreElements())
            {
                Listener l = (Listener) en.nextElement();

                // A listener that returns false is removed. Its id must match the registered key
                // or it stays in the table.
                if (!l.invoke(msg))
                {
                    int id = l.getID();

                    listeners.remove(new Integer(id));
                }
            }
        }
    }


    /**
     * stop the broadcasting engine.
     */
    public void stop()
    {
        running = false;

        synchronized (listeners)
        {
            Enumeration en = listeners.elements();
            while (en.hasMoreElements())
            {
                Listener l = (Listener) en.nextElement();
                // Each listener is told before the table is cleared, and the lock is held while it
                // runs.
                l.stop();
            }
            listeners.clear();
        }
    }


    /**
     * Listener interface for message monitor broadcasts.
     */
    public static interface Listener
    {
        public boolean invoke(SOAPMessage msg);


        // called when Listener will be removed
        public void stop();


        public int getID();
    }
}
