/*
 * Contract for message handlers: configure with init, then start, invoke per message, and stop.
 */
package jalbevo.handlers;

import java.util.prefs.Preferences;

import jalbevo.engine.Constants;
import jalbevo.engine.SOAPMessage;

public interface Handler extends Constants
   {
   public boolean init(Preferences props);

   public boolean start();

   public boolean stop();

   public void invoke(SOAPMessage message);
   }
