/*
 * Stand-in for the installer host's API: the installer variables an action reads and sets.
 */
package com.zerog.ia.api.pub;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy
{
  private static final Pattern VARIABLE = Pattern.compile( "\\$([A-Za-z_][A-Za-z0-9_]*)\\$" );
  private HashMap variables = new HashMap();

  /**
   * Replaces each $NAME$ with the value of variable NAME (an unset variable gives "").
   */
  public String substitute( String text )
  {
    Matcher m = VARIABLE.matcher( text );
    StringBuffer out = new StringBuffer();
    while ( m.find() ) {
      Object value = variables.get( m.group( 1 ) );
      m.appendReplacement( out, Matcher.quoteReplacement( value == null ? "" : value.toString() ) );
    }
    m.appendTail( out );
    return out.toString();
  }

  public void setVariable( String name, Object value )
  {
    variables.put( name, value );
  }

  /**
   * Ends the installation with the given exit code.
   */
  public void abortInstallation( int code )
  {
    System.exit( code );
  }
}
