/*
 * Stand-in for the installer host's API: a failure that ends the installation.
 */
package com.zerog.ia.api.pub;

public class FatalInstallException extends InstallException
{
  public FatalInstallException(String msg)
  {
    super(msg);
  }
}
