/*
 * Stand-in for the installer host's API: what the host hands to an action on uninstall.
 */
package com.zerog.ia.api.pub;

public class UninstallerProxy
{
}
