/*
 * Publishes the build's version string in the installer variable PRODUCT_VERSION; with MAJOR 1,
 * MINOR 0, build 2900 and tag SP1 TideVersion gives "1.0.2900 (SP1)". Uninstall changes nothing
 * and both status messages are empty.
 */
package jalbevo.util.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import jalbevo.util.TideVersion;

/**
 * Special custom code action that gets the current Product version.
 */
   
public class GetProductVersion extends CustomCodeAction
{
  public void install(InstallerProxy ip) throws InstallException
  {
    try {
      ip.setVariable( "PRODUCT_VERSION", TideVersion.getVersionString() );
    } catch ( Throwable e ) {
      e.fillInStackTrace();
      String dlgmsg = "Error in custom code:\n" + e.toString();
      MessageDialog.showAndWait("Acme Current", dlgmsg, "OK");
      e.printStackTrace();
      // Any failure is first shown in a dialog, then ends the install as a FatalInstallException.
      throw new FatalInstallException( e.toString() );
    }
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
