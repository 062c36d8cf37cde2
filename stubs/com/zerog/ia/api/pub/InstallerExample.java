/*
 * Example run of the installer stand-in: does the installer's part by running the custom code
 * actions GetProductVersion, GetSnifferState and FixupConfigFiles with the installer variables
 * given as NAME=value arguments (USER_INSTALL_DIR, HOST_NAME, UI_PORT, JRE_ROOT, NO_JRE,
 * JRE_TEST, JAVA_HOME, USER_BIN_DIR), then prints PRODUCT_VERSION and SNIFFER_STATE.
 */
package com.zerog.ia.api.pub;

import jalbevo.util.install.FixupConfigFiles;
import jalbevo.util.install.GetProductVersion;
import jalbevo.util.install.GetSnifferState;

public class InstallerExample
{
  public static void main( String[] args ) throws InstallException
  {
    InstallerProxy ip = new InstallerProxy();
    for ( int i = 0; i < args.length; i++ ) {
      int eq = args[i].indexOf( '=' );
      ip.setVariable( args[i].substring( 0, eq ), args[i].substring( eq + 1 ) );
    }
    new GetProductVersion().install( ip );
    new GetSnifferState().install( ip );
    new FixupConfigFiles().install( ip );
    System.out.println( "PRODUCT_VERSION=" + ip.substitute( "$PRODUCT_VERSION$" ) );
    System.out.println( "SNIFFER_STATE=" + ip.substitute( "$SNIFFER_STATE$" ) );
    System.exit( 0 );
  }
}
