/*
 * Starts the monitoring engine, filters captured messages against the license, and passes the
 * accepted ones to the loaded handlers. main builds the singleton, whose constructor finds and
 * parses the configuration file. init then loads the license, the handler and interceptor classes
 * named in the system preferences, and the UI services. start runs them and prints their
 * configured state, and a shutdown hook stops them. Interceptors are handed the engine in init.
 * processMessage reads the static license key and the handler snapshot.
 */
package jalbevo.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import jalbevo.db.DAL;
import jalbevo.handlers.DBLogger;
import jalbevo.handlers.Handler;
import jalbevo.interceptors.HTTPMessage;
import jalbevo.interceptors.Interceptor;
import jalbevo.ui.UIServices;
import jalbevo.util.LKDialog;
import jalbevo.util.LicenseException;
import jalbevo.util.TideLK;
import jalbevo.util.TideVersion;

/**
 * The Engine loads the configured extensions (Handlers) and Interceptors,
 * and passes each message that passes the license filter on to the Handlers.
 */
public class Engine implements Constants
{
	/**
	 * Assigned in the constructor before init runs, so getEngine already returns the instance
	 * while the license and extensions are still loading.
	 */
	private static Engine        engine_singleton = null;
  private static TideLK        licenseKey       = null;
  /**
   * Each list is paired with an array snapshot that addHandler or addInterceptor rebuilds on every
   * add; the message path and the start/stop loops read only the arrays.
   */
  private ArrayList            handlers         = new ArrayList();
	private Object[]             handlerArray     = new Object[0];
	private ArrayList            interceptors     = new ArrayList();
	private Object[]             interceptorArray = new Object[0];
  private boolean              initialized      = false;
  private UIServices           uiServices       = new UIServices();
  private String               cfgPath          = null;
  /**
   * Filled in the constructor with the loopback address and this host's address in int form, so
   * processMessage can compare them directly with a message's from and to addresses.
   */
  private int[]                localhosts       = null;

  public static synchronized Engine getEngine()
  {
    return engine_singleton;
  }

  private Engine()
  {
    this( null );
  }

  private Engine( String[] args )
  {
    // Locks on the class, the same monitor init takes, so building the singleton and initializing
    // it do not interleave.
    synchronized ( this.getClass() )
    {
      engine_singleton = this;

      String cfgFileName = "tideconfig.xml";

	    localhosts = new int[2];
	    localhosts[0] = 0x7f000001; // 127.0.0.1
	    try {
	      // If the host address cannot be resolved the process exits with -1, because
	      // processMessage needs both entries to decide whether a message is local.
	      localhosts[1] = DBLogger.bytes2naddr( InetAddress.getLocalHost() ); // this machine's address
	    }
	    catch (UnknownHostException uhe) {
	      System.out.println( "ERROR: Failed to identify localhost IP address, cannot continue" );
	      System.exit(-1);
	    }

      System.out.println( "\nWelcome to Jalbevo SOAPscope, version " + TideVersion.getVersionString() + "\n" );

      try
      {
        // From here on, error output goes to standard output, so every message in this class lands
        // on one stream.
        System.setErr( System.out );

        // The config file is chosen in this order: the first program argument, then the TideConfig
        // property of tide.properties, then the default tideconfig.xml.
        if( args != null && args.length > 0 )
          cfgFileName = args[0];

        else if( new File( "tide.properties" ).exists() )
        {
          Properties props = new Properties();
          FileInputStream in = new FileInputStream( "tide.properties" );
          props.load( in );
          in.close();
          cfgFileName = props.getProperty( "TideConfig", cfgFileName );
        }

        File cfgFile = new File( cfgFileName );

        if( !cfgFile.exists() )
        {
          String msg = "Configuration file '" + cfgFile.getCanonicalPath() + "' does not exist.";
          System.out.println( msg );
          throw new InitFailure( msg );
        }

        new Config( cfgFileName );
        // For a bare name such as tideconfig.xml, getParent returns null. loadLicense then
        // resolves jalbevo.license against the working directory, because new File(null, name)
        // ignores the null parent.
        cfgPath = cfgFile.getParent();
      }

      catch( IOException e )
      {
        String err = "Engine: Failed to load preferences file\n" + e;
        System.out.println( err );
        // Both a missing config file and an unreadable tide.properties end construction with the
        // unchecked InitFailure, so main never reaches init.
        throw new InitFailure( err );
      }
    }
  }

  public TideLK getLicenseKey()
  {
    return licenseKey;
  }

  /**
   * Loops until it has a usable key: either a stored key that is authentic and not expired, or the
   * demo key. On each failed pass it shows the dialog with the reason. An empty dialog result
   * exits the process. Any other entry is checked again on the next pass, and an accepted one is
   * written back to the file.
   */
  private TideLK loadLicense()
  {
    String  liccode = null;
    File    license_key_file = null;
    Properties lic_prop = null;
    String  inputLicCode = null;
    boolean  loadInputKey = false;
    boolean  saveKey = false;

    String cfg_path = getCfgPath();
    license_key_file = new File( cfg_path, "jalbevo.license" );

	  // Try to load key from the property file
    lic_prop = new Properties();

    try
    {
      if( !license_key_file.exists() )
      {
        // An empty file is created so the load below succeeds. For example, on a first run no file
        // exists, the created file yields no license.key, liccode stays null, and the dialog opens
        // with "Missing license key".
        license_key_file.createNewFile();
      }

      FileInputStream  lic_stream = new FileInputStream( license_key_file );
      lic_prop.load( lic_stream );
      lic_stream.close();

      liccode = lic_prop.getProperty( "license.key" );
    }
    catch( FileNotFoundException fnfe )
    {
      System.err.println( "Failed to access jalbevo.license file" );
      inputLicCode = "Can't read license key";
    }
    catch( IOException ioe )
    {
      System.err.println( "Failed to read jalbevo.license file" );
      inputLicCode = "Can't read license key";
    }

    do
    {
      if( liccode == null || liccode.length() < 1 )
      {
        inputLicCode = "Missing license key";
        loadInputKey = true;
        licenseKey   = null;
      }
      else
      {
        try
        {
          licenseKey = new TideLK( liccode );
          if( licenseKey.isKeyValid() ) // make sure it is authentic 
          {
            if( licenseKey.isKeyExpired() ) // make sure it is current
            {
              inputLicCode = "License key expired";
              loadInputKey = true;
            }
            else
            {
              loadInputKey = false;
            }
          }
          else
          {
            inputLicCode = "Invalid license key";
            loadInputKey = true;
          }
        }
        catch( LicenseException lke )
        {
          inputLicCode = "Invalid license key";
          loadInputKey = true;
        }
      }

      if( loadInputKey )
      {
        // a key entered by the user is saved once it is accepted
        saveKey = true;
        liccode = LKDialog.getLicenseKey( inputLicCode );
      
        if( liccode == null )
        {
          System.exit(0);
        }
        else if( liccode.equalsIgnoreCase( "demo" ) )
        {
          loadInputKey = false;
          saveKey      = false;
          licenseKey   = TideLK.getDemoKey();
        }
      }
    }
    while( loadInputKey );

    // The key is saved into the same Properties object that was read, so any other entries in the
    // file are kept.
    if( saveKey == true )
    {
      try
      {
        FileOutputStream lic_stream = new FileOutputStream( license_key_file );
        lic_prop.setProperty( "license.key", liccode );
        lic_prop.store( lic_stream, "Jalbevo License Key" );
      }
      catch( FileNotFoundException fnfe )
      {
        System.out.println( "Failed to create file 'license.key'" );
      }
      catch( IOException ioe )
      {
        System.out.println( "Failed to write license key" );
      }
    }

    // Prints the key's description to standard output once the loop has produced a key.
    PrintWriter pw = new PrintWriter(System.out);
    licenseKey.describeKey( pw );
    pw.flush();
 
    return licenseKey;
  }


	public synchronized void init()
	{
    synchronized ( this.getClass() )
    {
      if( !initialized )
      {
        // The license must be loaded first, because loadExtensions reads
        // getLicenseKey().hasPersistence() and would dereference a null key otherwise.
        loadLicense();
        loadExtensions();
        uiServices.init();
        loadInterceptors();

        initialized = true;
        // A second call to init does nothing, because initialized stays true.
        engine_singleton = this;
      }
    }
	}

  public void start()
  {
    if( !initialized )
    {
      String err = "Must initialize engine before starting";
      System.out.println( err );

      throw new InitFailure( err );
    }

    // Interceptors start after the handlers and the DAL, so anything they pass on finds both
    // ready. The stop loops later run in reverse.
    startExtensions();
    startDAL();
    startInterceptors();

    // The next two loops only print the configured state of each extension and interceptor. A
    // BackingStoreException skips the listing without affecting startup.
    Preferences root_node = Preferences.systemRoot();
    Preferences ext_node = root_node.node( "/Tide/Engine/Extensions" );
    try
    {
      String[] child_nodes = ext_node.childrenNames();
      for( int ichild = 0; ichild < child_nodes.length; ichild++ )
      {
        Preferences this_node = ext_node.node(child_nodes[ichild]);
        String this_node_state = this_node.get("state", "");
        StringBuffer msg = new StringBuffer( "SOAPscope extension " );
        msg.append(child_nodes[ichild] + (" is configured"));
        // Any state other than on, ignoring case, including a missing one, is reported as
        // configured but not active. This matches the rule the load methods use to decide whether
        // to add an instance.
        if( 0 == this_node_state.compareToIgnoreCase( "on" ) )
        {
          msg.append( " and" );
        }
        else
        {
          msg.append( " but not" );
        }
        msg.append(" active");

        System.out.println(msg.toString());
      }
    }
    catch( BackingStoreException bse  )
    {
    }


    Preferences int_node = root_node.node( "/Tide/Engine/Interceptors" );
    try
    {
      String[] child_nodes = int_node.childrenNames();
      for( int ichild = 0; ichild < child_nodes.length; ichild++ )
      {
        Preferences this_node = int_node.node(child_nodes[ichild]);
        String this_node_state   = this_node.get("state", "");
        String this_node_mode    = this_node.get("mode", "");
        String this_node_trans   = this_node.get("transport", "");
        String this_node_server  = this_node.get("servername", "");
        String this_node_port    = this_node.get("port", "");
        StringBuffer msg = new StringBuffer( "SOAPscope " );
        msg.append(this_node_trans + " " + this_node_mode + (" interceptor is configured"));
        if( 0 == this_node_state.compareToIgnoreCase( "on" ) )
        {
          msg.append( " and" );
        }
        else
        {
          msg.append( " but not" );
        }
        msg.append(" active");
        // Host and port are printed only when both preferences are non-empty.
        if( this_node_server.length() > 0 && this_node_port.length() > 0 )
        {
          msg.append( " on host \"" + this_node_server + "\", port " + this_node_port);
        }

        System.out.println(msg.toString());
      }
    }
    catch( BackingStoreException bse  )
    {
    }

    uiServices.start();

    System.out.println("\nUse Ctrl-C to exit.");
  }

  public void shutdown()
  {
    // The inner finally stops the DAL and the UI services even if an interceptor or handler throws
    // while stopping. The outer catch then prints that exception.
    try
    {
      try
      {
        stopInterceptors();
        stopExtensions();
      }
      finally
      {
        // the datastore and the UI stop even when an interceptor or handler fails to stop
        stopDAL();
        uiServices.shutdown();
      }
    }

    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

	/**
	 * Returns without calling any handler unless the message passes the license filter. A response
	 * needs a msg.responseto property. A request under a license without remote proxy must come
	 * from or go to a local address, or carry an X-Tide-SnifferIP header. Under a license without
	 * swizzling, any message with an X-Tide-Swizzled header is dropped. Otherwise each handler is
	 * invoked in the order it was added.
	 */
	public void processMessage( SOAPMessage msg )
	{
    if (TideVersion.getDebugRuntime()) System.out.println( "ENTER: processMessage(msg)" );

    // With no handlers, for example when the license lacks persistence and loadExtensions added
    // none, every message returns here before any filtering.
    if ( handlerArray.length < 1) {
      if (TideVersion.getDebugRuntime()) System.out.println( "EXIT: processMessage(exit) - no handlers" );
      return;
    }

    // check to see if the message should be logged, based on license
    HTTPMessage httpMsg = (HTTPMessage)msg;
    if (httpMsg.getDirection() == HTTPMessage.RESPONSE) {
      // a response has to carry the ID of the request it answers
      if (msg.getProperty( "msg.responseto" ) == null) {
        if (TideVersion.getDebugRuntime()) System.out.println( "Response missing ID, not logging" );
        return;
      }
    }
    else if (!licenseKey.hasRemoteProxy()) {
      if (TideVersion.getDebugRuntime()) System.out.print( "hasRemoteProxy=false, " );

      // don't store remote messages unless they are sniffed
      // determine if the message is "local", the remote IP is the localhost, or 127.0.0.1
      boolean local = false;
      for (int li=0, lim=localhosts.length; li<lim; li++) {
        int localhost = localhosts[li];
        if (localhost == httpMsg.getFromAddress() || localhost == httpMsg.getToAddress()) {
          local = true;
          break;
        }
      }
      if (!local) { // message was not local... see if it was sniffed...
        // check for the sniffed header
        String sniffedVal = httpMsg.getHeader( "X-Tide-SnifferIP" );
        if (sniffedVal == null || sniffedVal.length() < 1) {
          // not local, not sniffed... reject it
          if (TideVersion.getDebugRuntime()) System.out.println( "not local or sniffed, don't log it" );
          return;
        }
        else {
          // remote, sniffed... log it
          if (TideVersion.getDebugRuntime()) System.out.println( "sniffed message, log it" );
        }
      }
      else { // local message... log it
        if (TideVersion.getDebugRuntime()) System.out.println( "local message, log it" );
      }
    }


    // don't let the messages be logged if the copy is swizzled and it is not enabled
    if (!licenseKey.hasSwizzling()) {
      if (TideVersion.getDebugRuntime()) System.out.print( "hasSwizzling=false, " );

      // determine if the message was swizzled
      String swizzledVal = httpMsg.getHeader( "X-Tide-Swizzled" );
      if (swizzledVal != null && swizzledVal.length() > 0) {
        // swizzled... don't log it
        if (TideVersion.getDebugRuntime()) System.out.println( "message was swizzled, don't log it" );
        return;
      }
    }

    if (TideVersion.getDebugRuntime()) System.out.println( "Message passed license filter, log it" );

		// invoke handlers
		for (int ihl=0, ihlim=handlerArray.length; ihl < ihlim; ++ihl) 
    {
			try 
      {
        if (TideVersion.getDebugRuntime()) System.out.println( "  BEFORE: ha[" + ihl + "].invoke(msg)" );
				((Handler)handlerArray[ihl]).invoke( msg );
        if (TideVersion.getDebugRuntime()) System.out.println( "  AFTER: ha[" + ihl + "].invoke(msg)" );
			}
			catch( RuntimeException rte ) 
      {
				System.out.println( "Engine: Runtime exception in handler '" + handlerArray[ihl].getClass().getName() + "'" );
				rte.printStackTrace();
        // Rethrowing means the handlers after the failing one are not invoked for this message,
        // and the exception reaches whoever called processMessage.
        throw( rte );
			}
		}
    if (TideVersion.getDebugRuntime()) System.out.println( "EXIT: processMessage(exit)" );
	}

  private void loadExtensions()
  {
		boolean canPersist = getLicenseKey().hasPersistence();
		// Without persistence in the license, no handlers are loaded at all.
		if (!canPersist) return;
    try
    {
      // find all extensions
      Preferences root_node = Preferences.systemRoot();
      Preferences ext_node = root_node.node( "/Tide/Engine/Extensions" );
      String[] child_nodes = ext_node.childrenNames();
      for( int ichild = 0; ichild < child_nodes.length; ichild++ )
      {
        Preferences this_node = ext_node.node(child_nodes[ichild]);
        // An empty class name reaches Class.forName and fails with ClassNotFoundException, which
        // aborts startup. loadInterceptors skips such entries instead.
        String classname = this_node.get("class", "");
        try 
        {
          Handler handler = (Handler) Class.forName(classname).newInstance();
          // A handler is added only if its init returns true and its state preference is on,
          // ignoring case. A missing state counts as off, so the handler is created and
          // initialized but never added.
          boolean ok = handler.init(this_node);
          if (ok) 
          {
            if( 0 == "on".compareToIgnoreCase(this_node.get("state", "off")) )
            {
              addHandler(handler);
            }
          }
        }
        catch( ClassNotFoundException cnfe ) 
        {
          String err = "Engine: Failed to load Extension '" + classname + "'\n" + cnfe;
          System.err.println( err );
          // Any class that cannot be loaded or created stops the whole startup with InitFailure,
          // not just this extension.
          throw new InitFailure( err );
        }
        catch( InstantiationException iex ) 
        {
          String err = "Engine: Failed to instantiate Extension '" + classname + "'\n" + iex;
          System.err.println( err );
          throw new InitFailure( err );
        }
        catch( IllegalAccessException iae ) 
        {
          String err = "Engine: Cannot launch Extension '" + classname + "'\n" + iae;
          System.err.println( err );
          throw new InitFailure( err );
        }
      }
    }
    catch( BackingStoreException bse )
    {
      String err = "Engine: Failed to load extensions\n" + bse;
      System.out.println( err );
      throw new InitFailure( err );
    }
  }

  // interceptors are loaded from the classes named in the preferences
  private void loadInterceptors() {
    try {
      Preferences rootNode = Preferences.systemRoot();
      Preferences intNode  = rootNode.node("/Tide/Engine/Interceptors");
      String[]    children = intNode.childrenNames();
      for (int i=0; i < children.length; i++) {
        Preferences child = intNode.node(children[i]);
        String classname = child.get("class","");
        // Nodes without a class name are skipped silently, unlike extensions.
        if ((classname != null) && (!(classname.equals("")))) {
          try {
            Interceptor interceptor = (Interceptor) Class.forName(classname).newInstance();
            // Each interceptor receives this engine at init, before it is started.
            boolean ok = interceptor.init(child,this);
            if (ok) {
              if (0==("on".compareToIgnoreCase(child.get("state","off")))) {
                addInterceptor(interceptor);
              }
            }
          }
          catch(ClassNotFoundException cnfe) {
            String err = "Engine: Failed to load Interceptor '" +classname + "'\n" + cnfe;
            System.err.println(err);
            throw new InitFailure(err);
          } catch(InstantiationException iex) {
            String err = "Engine: Failed to instantiate Interceptor '" +classname + "'\n" + iex;
            System.err.println(err);
            throw new InitFailure(err);
          } catch(IllegalAccessException iae) {
            String err = "Engine: Cannot launch Interceptor '" +classname + "'\n" + iae;
            System.err.println(err);
            throw new InitFailure(err);
          }
        }
      }
    }
    catch (BackingStoreException bse) {
      String err = "Engine: Failed to load Interceptors\n" + bse;
      System.out.println(err);
      throw new InitFailure(err);
    }
  }

  private void startDAL()
  {
    DAL.init();
  }

  private void stopDAL()
  {
    DAL.term();
  }
  
  //the extensions and interceptors must be started and stopped
  //in the appropriate order.
  
  private void startExtensions()
  {
    Handler handler;
    for (int i=0; i < handlerArray.length; i++) {
      handler = (Handler) handlerArray[i];
      handler.start();
    }
  }
  
  private void stopExtensions()
  {
    Handler handler;
    // Handlers stop in the reverse of the order they were started.
    for (int i=handlerArray.length-1; i >=0; i--) {
      handler = (Handler) handlerArray[i];
      handler.stop();
    }
  }

  private void startInterceptors() 
  {
    Interceptor interceptor;
    for (int i=0; i < interceptorArray.length; i++) {
      interceptor = (Interceptor) interceptorArray[i];
      interceptor.start();
    }
  }

  private void stopInterceptors() {
    Interceptor interceptor;
    for (int i=interceptorArray.length-1; i >=0; i--) {
      interceptor = (Interceptor) interceptorArray[i];
      interceptor.stop();
    }
  }

	public void addHandler( Handler h )
	{
		handlers.add( h );
		// The array is replaced, not changed in place, so a loop already iterating the old
		// snapshot keeps a consistent view.
		handlerArray = handlers.toArray();
	}

  public void addInterceptor( Interceptor interceptor )
  {
    interceptors.add(interceptor);
    interceptorArray = interceptors.toArray();
  }

  /**
   * Startup sequence:
   * <p>
   * <ol>
   * <li> Read the configuration file (first argument, tide.properties, or tideconfig.xml)
   * <li> Load the license, the extensions and the interceptors
   * <li> Start the extensions, the DAL, the interceptors and the UI services
   * </ol>
   */
  public static void main( String[] args )
  {
    final Engine engine = new Engine( args );
    engine.init();
    engine.start();
    // The hook is registered only after start returns, so a failure in init or start leaves no
    // hook to run shutdown.
    Runtime.getRuntime().addShutdownHook( new Thread() {
      public void run() {
        engine.shutdown();
      }
    } );
  }

  // directory of the configuration file; the license file is read from here
  public String getCfgPath()
  {
    return( cfgPath );
  }
}
