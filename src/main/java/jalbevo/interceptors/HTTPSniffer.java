/*
 * Wraps a native packet sniffer behind the Interceptor contract. init reads listening, connection,
 * timeout and proxy settings from preferences, and the UI port and capture adapter from system
 * preferences. It then loads the native library and passes those settings to initializeSniffer,
 * after which start and stop drive native sniffing. The library is loaded at most once per class,
 * tracked by the static isLoaded flag, and the static queries report not-present until it is.
 */
package jalbevo.interceptors;

import java.util.prefs.Preferences;

import jalbevo.engine.Engine;
import jalbevo.util.TideVersion;

public class HTTPSniffer implements Interceptor {
   /**
    * Shared by all instances; set only after System.load succeeds.
    */
   private static boolean isLoaded = false;
   private Engine engine;
   private int rcvPort;
   private int proxyPort;
   private int uiPort;
   private int maxConnections;
   private int connectionTimeout;
   private int serverMaxTimeout;
   private int serverMinTimeout;
   private String proxyHost;
   private String ignorePorts;
   private String iface;

   public static final int SNIFFER_STATE_ERROR        = -1;
   public static final int SNIFFER_STATE_READY        = 0;
   public static final int SNIFFER_STATE_NOT_READY    = 1;
   public static final int SNIFFER_STATE_NOT_PRESENT  = 2;

   public HTTPSniffer() {
      // The library another instance loaded stays loaded.
   }

   /**
    * Loading here lets the static getState and getInterfaceList work before init.
    */
   public HTTPSniffer(String libName) {
      load(libName);
   }

   public boolean init(Preferences prefs, Engine engine) {
      this.engine = engine;

      // Missing keys default to 0 or empty strings, which reach the native code unchanged.
      rcvPort = prefs.getInt("port", 0);
      Preferences customPrefs = prefs.node("Custom");
      String libName 	= customPrefs.get("library", "");
      maxConnections 	= customPrefs.getInt("connections", 0);
      ignorePorts 	= customPrefs.get("ignoreports", "");
      connectionTimeout	= customPrefs.getInt("connectiontimeout", 0);
      serverMaxTimeout	= customPrefs.getInt("servermaxtimeout", 0);
      serverMinTimeout	= customPrefs.getInt("servermintimeout", 0);

      Preferences proxyPrefs = customPrefs.node("proxy");
      proxyHost = proxyPrefs.get("servername", "");
      proxyPort = proxyPrefs.getInt("port", 0);

      // TODO Change to Engine Constants.
      // Get the UI's port number.
      uiPort = Preferences.systemRoot().node("/Tide/UI").getInt
	         ("port", 0);
      Preferences syspropsPrefs = Preferences.systemRoot().node(
	  	                          "/SOAPscope/System/Properties");
      if (syspropsPrefs != null) { 
         iface = syspropsPrefs.get("system.engine.sniffer.adapter", "");
      }

      // If the library is already loaded, the library preference is not used, since load returns
      // true at once.
      if (load(libName))
         return initializeSniffer(rcvPort, proxyHost, proxyPort,
            uiPort, maxConnections, connectionTimeout,
	    serverMaxTimeout, serverMinTimeout,
            ignorePorts, iface);

      return false;
   }

   public boolean start() {
      return startSniffing();
   }

   public boolean stop() {
      // Sniffing is stopped before the native side is torn down, and the method returns true
      // regardless.
      stopSniffing();
      terminateSniffer();
      return true;
   }

   public static String[] getInterfaceList() {
      if (isLoaded)
         return _getInterfaceList();
      else
         return null;
   }

   public static int getState() {
      if (isLoaded)
         return _getState();
      else
         return SNIFFER_STATE_NOT_PRESENT;
   }

   private native boolean initializeSniffer(
      int rcvPort,
      String proxyHost,
      int proxyPort,
      int uiPort, 
      int maxConnections,
      int connectionTimeout,
      int serverMaxTimeout,
      int serverMinTimeout,
      String ignorePorts,
      String iface);

   private native void terminateSniffer();

   private native boolean startSniffing();

   private native void stopSniffing();

   private static native String[] _getInterfaceList();

   private static native int _getState();

   private boolean load(String libName) {
      if (isLoaded) 
         return true;

      try {
         // System.load needs an absolute path; a relative or wrong path raises
         // UnsatisfiedLinkError, caught below.
         System.load(libName);
      }
      catch (UnsatisfiedLinkError e) {
         if(TideVersion.getDebugRuntime())
         {
           System.out.println("[Loading " + libName + "]\n" 
           + e.toString());
         }

         // On failure isLoaded stays false, so a later call may try again with another name.
         return false;
      }

      isLoaded = true;
      return true;
   }
}
