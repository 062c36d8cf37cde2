/*
 * Diagnostic handler that accepts any configuration and prints each message's source, destination
 * and full text to standard output.
 */
package jalbevo.handlers;

import java.util.Enumeration;
import java.util.Properties;
import java.util.prefs.Preferences;

import jalbevo.engine.SOAPMessage;
import jalbevo.interceptors.HTTPMessage;

public class TestHandler implements Handler
   {
   public boolean init(Preferences props)
      {
      return(true);
      }

   public boolean start()
      {
      return(true);
      }

   public boolean stop()
      {
      return(true);
      }

   public void invoke(SOAPMessage msg)
      {
      // The cast throws ClassCastException for any message that is not an HTTPMessage.
      HTTPMessage hmsg = (HTTPMessage)msg;

      System.out.println("From: " + hmsg.getFromAddress() + " <=> " +
                                    hmsg.getFromAddress());
      System.out.println("To: " + hmsg.getToAddress() + " <=> " +
                                    hmsg.getToAddress());
      System.out.println("msg=\n" + msg);
      }

   /**
    * Joins entries as name => value with no separator between pairs, in the table's key
    * enumeration order.
    */
   private static String getPropertiesString(Properties prop)
      {
      StringBuffer sb = new StringBuffer();  
      for(Enumeration e = prop.keys(); e.hasMoreElements(); )
         {
         String name = (String)e.nextElement();
         String value = prop.getProperty(name);
         sb.append(name).append(" => ").append(value);
         }
      return sb.toString();
      }

   }
