/*
 * Writes the Apache httpd.conf and tideconfig.xml under the install's conf directory by filling
 * placeholders in their .sample templates with installer variables. install first reads the
 * JRE_TEST and NO_JRE flags, then works out the JRE root. Without NO_JRE, the JRE root comes from
 * the installer's JRE_ROOT. With NO_JRE, it comes from the user-chosen JAVA_HOME, after checks
 * that may show a MessageDialog and call abortInstallation. When JRE_TEST is true only this JRE
 * resolution runs. Otherwise each existing config is copied to a .backup file before its
 * template-filled replacement is written.
 */
package jalbevo.util.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;

/**
 * Special custom code action that writes out the installed Apache
 *  server and the Tide Web Server config files.
 */   

public class FixupConfigFiles extends CustomCodeAction
{
  private static final String INSTALL_MESSAGE     = "Writing configuration files";

  private static final String INSTALL_DIR         = "$USER_INSTALL_DIR$";
  private static final String HOST_NAME           = "$HOST_NAME$"; // installer-defined

  private static final String JRE_ROOT            = "$JRE_ROOT$";

  private static final String UI_PORT             = "$UI_PORT$";

  private static final String JAVA_HOME           = "$JAVA_HOME$";

  private static final String NO_JRE              = "$NO_JRE$";
  private static final String JRE_TEST            = "$JRE_TEST$";

  private static final String CONF_DIR            = "/conf/";

  // subdir "conf"
  private static final String HTTPD_CONF      = "httpd.conf";
  private static final String TIDE_CONF         = "tideconfig.xml";

  // file extensions
  private static final String SAMPLE_EXT      = ".sample";
  private static final String BACKUP_EXT      = ".backup";

  public void install(InstallerProxy ip) throws InstallException
  {
    String jre_root, java_home;
    boolean jre_test, no_jre;
    String flag;
    // Each flag stays false unless its variable substitutes to "true" in any letter case; null or
    // any other text leaves it false.
    jre_test = no_jre = false;
    flag = ip.substitute( JRE_TEST );
    if ( (null != flag) && 0 == flag.compareToIgnoreCase( "true" ) ) {
      jre_test = true;
    }
    flag = ip.substitute( NO_JRE );
    if ( (null != flag) && 0 == flag.compareToIgnoreCase( "true" ) ) {
      no_jre = true;
    }
    // Backslashes become forward slashes so Windows paths join cleanly with "/conf/" and match the
    // java_home patterns, e.g. C:\Tide becomes C:/Tide.
    String install_dir = ip.substitute( INSTALL_DIR ).replace( '\\', '/' );
    String host_name = ip.substitute( HOST_NAME );
    String ui_port = ip.substitute( UI_PORT );

    if (no_jre==true) { 
      java_home = ip.substitute(JAVA_HOME).replace( '\\', '/' );

      // major rev must be 1.4
      if (!java_home.matches(".+1\\.4\\.0.*"))
        {
          // The pattern needs at least one character before "1.4.0", so "C:/j2sdk1.4.0_02" passes
          // while "C:/j2sdk1.4.1" leads to this dialog.
          String dlgmsg=  "The Java VM you selected, located at " + java_home + ",\n" +
            "does not appear to be version 1.4.0.";
          // if java_home is not version 1.4., installation should go no further
          String result =  MessageDialog.showAndWait("Acme Probe",
                                                     dlgmsg,
                                                     "Don't install,Install anyway");
          System.out.println("@@@ dialog result = \"" + result + "\"");
          // "Don't install" aborts, and so does closing the dialog, which gives a null result;
          // only "Install anyway" goes on.
          if (null == result || 0 == result.compareToIgnoreCase("Don't install"))  {  
            ip.abortInstallation(1);
          }
        }
      // check for "jre" in java_home
      if (!java_home.matches(".+((?i)j2?re).*"))
        {
          // The earlier pattern finds "jre" or "j2re" in any case anywhere past the first
          // character, not only in the last segment; without a match the JRE is expected in a jre
          // subdirectory, e.g. C:/j2sdk1.4.0 gives C:/j2sdk1.4.0/jre.
          jre_root = java_home + '/' + "jre";
          File check_jre_dir = new File( jre_root );
          if(!check_jre_dir.exists()) {
            String dlgmsg=  "The Java VM set selected, located at " + 
              java_home + ",\ndoes not appear to contain a JRE.\n\n" +
              "Installation will terminate.";
            
            MessageDialog.showAndWait("Acme Probe", dlgmsg, "OK");

            ip.abortInstallation(2);
          }
        }
      else {
        // leaf of java_home already matches "jre"
        jre_root  = java_home;
      }
    }
    else {
      jre_root  = ip.substitute( JRE_ROOT ).replace( '\\', '/' );
    }
    System.out.println ("@@@ jreRoot = " + jre_root + " @@@");
 
    if(jre_test==false) {
      try {
        // First, config for Apache
        String apache_filename = install_dir + CONF_DIR + HTTPD_CONF;
        File f = new File( apache_filename );
        // save existing
        if ( f.exists() ) {
          // The copy must come before the FileOutputStream below truncates f, so the previous
          // contents survive as httpd.conf.backup.
          FileIO.copyFile( apache_filename, apache_filename + BACKUP_EXT );
        }
        FileReader sample = new FileReader( apache_filename + SAMPLE_EXT );
        String instream = FileIO.readerToString( sample );
      
        // replaceAll reads its replacement text as a regex replacement, so a '$' or '\' in
        // install_dir or host_name is taken as a group reference or escape rather than literal
        // text.
        instream = instream.replaceAll( "@@APACHE_ROOT@@", install_dir );
        instream = instream.replaceAll( "@@APACHE_SERVER_NAME@@", host_name );
      
        BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream( f ) );
        // getBytes encodes with the platform default charset, not necessarily that of the
        // template.
        out.write( instream.getBytes() );
        out.close();

        // Next, config for Tide
        String tide_filename = install_dir + CONF_DIR + TIDE_CONF;
        // The Tide file goes through the same backup, fill and write steps, with four placeholders
        // including the jre_root resolved above.
        f = new File( tide_filename );
        // save existing
        if ( f.exists() ) {
          FileIO.copyFile( tide_filename, tide_filename + BACKUP_EXT );
        }
        sample = new FileReader( tide_filename + SAMPLE_EXT );
        instream = FileIO.readerToString( sample );
 
        instream = instream.replaceAll( "@@INSTALL_ROOT@@", install_dir );
        instream = instream.replaceAll( "@@SERVER_NAME@@", host_name );
        instream = instream.replaceAll( "@@UI_PORT@@", ui_port );
        instream = instream.replaceAll( "@@JRE_ROOT@@", jre_root );

        out = new BufferedOutputStream( new FileOutputStream( f ) );
        out.write( instream.getBytes() );
        out.close();
      } catch ( Throwable e ) {
        e.fillInStackTrace();
        String dlgmsg = "Error in custom code:\n" + e.toString();
        MessageDialog.showAndWait("Acme Probe", dlgmsg, "OK");
        e.printStackTrace();
        // Any Throwable, such as a missing .sample template, is shown to the user and rethrown as
        // FatalInstallException carrying only its message text.
        throw new FatalInstallException( e.toString() );
      }
    }
  }
  
  public void uninstall(UninstallerProxy up) throws InstallException
  {
    // Make no modifications to the system during uninstall.
  }
  
  public String getInstallStatusMessage()
  {
    return INSTALL_MESSAGE;
  }
  
  public String getUninstallStatusMessage()
  {
    return "";
  }

}
