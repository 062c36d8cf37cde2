/*
 * Stand-in for the installer host's custom code action API, so that the installer actions in
 * jalbevo.util.install compile and run outside the installer (see InstallerExample).
 */
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction
{
  public abstract void install(InstallerProxy ip) throws InstallException;

  public abstract void uninstall(UninstallerProxy up) throws InstallException;

  public abstract String getInstallStatusMessage();

  public abstract String getUninstallStatusMessage();
}
