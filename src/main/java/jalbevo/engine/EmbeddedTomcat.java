package jalbevo.engine;

import jalbevo.ui.tomcat.Realm;

import org.apache.catalina.Connector;
import org.apache.catalina.Context;
import org.apache.catalina.Host;
import org.apache.catalina.Logger;
import org.apache.catalina.Manager;
import org.apache.catalina.logger.SystemOutLogger;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Embedded;

/**
 * This class encapsulates a single instance embedded tomcat server
 * with one host and one context.<br>
 * Example:<pre>
 *	EmbeddedTomcat t = new EmbeddedTomcat( "d:/java/jakarta-tomcat-4.1.18-LE-jdk14", 
 *		"/webapps", "/webapps/tide/", "localhost", 1234, 2, new SystemOutLogger() );
 *  t.startTomcat();
 *  ...
 *  t.stopTomcat();</pre>
 */
public class EmbeddedTomcat {
    
    /** the space of the embedded tomcat */
    private Embedded embedded = null;
    /** the host in the embedded tomcat */
    private Host host = null;
    /** the tomcat root directory (e.g. c:/tomcat5) */
    private String catalinaRoot = null;
    /** the hosts root directory, absolute or 
        relative to catalinaRoot (e.g. d:/java/webapp or /webapps) */
    private String hostRoot = null;
    /** additional context root, absolute or 
        relative to catalinaRoot (e.g. /tide , g:\java\dfssl) */
    private String contextRoot = null;
    /** host name of this host, e.g. "localhost" */
    private String hostName = null;
    /** port for this webserver, e.g. 80 or 1234 */
    private int port = 0;
    /** debug level passed to the embedded tomcat */
    private int debugLevel = 0;
    /** Tomcat logger for messages */
    private Logger logger = null;
    
    /**
     * Create and initialize ebedded tomcat.
     * @param debugLevel the debug level for the embedded Tomcat (default: 0 => nothing)
     * @param logger the logger for messages, e.g. <code>SystemOutLogger(System.out)</code>
     */
    public EmbeddedTomcat( String catalinaRoot, String hostRoot, 
    			String contextRoot, String hostName, int port,
    			int debugLevel, Logger logger ) {
        // Nothing is created here, so a bad root or a port already in use only shows up in
        // startTomcat.
        this.catalinaRoot = catalinaRoot;
        this.hostRoot = hostRoot;
        this.contextRoot = contextRoot;
        this.hostName = hostName;
        this.port = port;
        this.debugLevel = debugLevel;
        this.logger = logger;
    }

    /**
     * Start a embedded tomcat instance.
     * @throws Exception if the tomcat could not be started
     */
    public void startTomcat() throws Exception {

    	Context ctx = null;	// the servlet context to run
        // Set before Embedded is created, so that Catalina resolves relative paths against
        // catalinaRoot.
        System.setProperty( "catalina.home", catalinaRoot );
        
        // create the server 	
        embedded = new Embedded();

        embedded.setDebug( debugLevel );
        embedded.setLogger( logger );
        embedded.setRealm( new Realm() ); 
        org.apache.catalina.Engine engine = embedded.createEngine();
        engine.setDefaultHost( hostName );
        
        // +++++++++++++++ host #1 ++++++++++++++
        host = embedded.createHost( hostName, catalinaRoot + hostRoot );
        engine.addChild( host );
		// The empty path makes this the host's root context.
		ctx = embedded.createContext( "" , catalinaRoot + contextRoot );
        host.addChild( ctx );
        // ++++++++++++++++++++++++++++++++++++++++++

        embedded.addEngine( engine );
        // A null address binds the connector on all local interfaces.
        Connector connector = embedded.createConnector( (java.net.InetAddress) null, port, false );
        embedded.addConnector( connector );
        embedded.start();        
		
		// .... disable session persistance ....
	    Manager manager = ctx.getManager();
	    if( manager != null && manager instanceof StandardManager )
	    	((StandardManager) manager).setPathname( null );
	    			
    }

    /**
     * Stop the server 
     * @throws Exception if the server could not be stopped...
     */
    public void stopTomcat() throws Exception {
	   	// Calling this before startTomcat throws a NullPointerException, because embedded is still
	   	// null.
	   	embedded.stop();
    }

    // **************************************************************** 
    // **************************** main ****************************** 
    // **************************************************************** 

	/**
	 * Start an embedded tomcat with values fixed
	 * according below and wait. 
     */
    public static void main( String args[] ) {
		try {

			// start the tomcat as a server
			EmbeddedTomcat t = new EmbeddedTomcat( 
					"D:/SOAPScope-install/ui", 		// catalinaRoot
					"/webapps",		 	// hostRoot
					"/webapps/tide/", 	// contextRoot
					"localhost",		// hostname
					7103,				// port
					1,					// debugLevel
					new SystemOutLogger() );	
	        t.startTomcat();

			System.out.print("Press the \"any\" key to quit: ");
			// This blocks until one byte, in practice a line, arrives on standard input.
			System.in.read();
	        t.stopTomcat();
			
			// The explicit exit ends the process, which non-daemon threads left over from Tomcat
			// could otherwise keep alive.
			System.exit(0);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
