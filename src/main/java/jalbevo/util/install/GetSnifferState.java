package jalbevo.util.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import jalbevo.interceptors.HTTPSniffer;

/**
 * Special custom code action that gets the current state of the native sniffer library
 * for use during installation.
 */
   
public class GetSnifferState extends CustomCodeAction
{
  private static final String USER_BIN_DIR = "$USER_BIN_DIR$";

  public void install(InstallerProxy ip) throws InstallException
  {
    // Stays "NOT_PRESENT" when getState returns a value outside the SNIFFER_STATE_ constants.
    String state = "NOT_PRESENT";
    // The file names are appended directly, so USER_BIN_DIR is expected to end with a separator.
    String snifferPath = ip.substitute( USER_BIN_DIR ).replace( '\\', '/' );
    try {
      // the sniffer library depends on the APR runtime, so load that first
      System.load( snifferPath + "libapr.dll" );
      // The instance is not kept; it is built only so the native library gets loaded before the
      // static getState call.
      new HTTPSniffer( snifferPath + "sniffer.dll" );
      int _state = HTTPSniffer.getState();
      switch( _state ) {
      case HTTPSniffer.SNIFFER_STATE_READY:
        state = "READY";
        break;
      case HTTPSniffer.SNIFFER_STATE_NOT_READY:
        state = "NOT_READY";
        break;
      case HTTPSniffer.SNIFFER_STATE_NOT_PRESENT:
        state = "NOT_PRESENT";
        break;
      case HTTPSniffer.SNIFFER_STATE_ERROR:
        state = "ERROR";
        break;
      }
    } catch ( Throwable e ) {
      e.fillInStackTrace();
      String dlgmsg = "Error in custom code:\n" + e.toString();
      MessageDialog.showAndWait("Acme Probe", dlgmsg, "OK");
      e.printStackTrace();
      throw new FatalInstallException( e.toString() );
    }
    ip.setVariable( "SNIFFER_STATE", state );
  }
  
  public void uninstall(UninstallerProxy up) throws InstallException
  {
    // Make no modifications to the system during uninstall.
  }
  
  public String getInstallStatusMessage()
  {
    return "";
  }
  
  public String getUninstallStatusMessage()
  {
    return "";
  }
}
