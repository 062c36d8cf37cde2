/*
 * Stand-in for the installer host's API: the exception an action throws when it fails.
 */
package com.zerog.ia.api.pub;

public class InstallException extends Exception
{
  public InstallException(String msg)
  {
    super(msg);
  }
}
