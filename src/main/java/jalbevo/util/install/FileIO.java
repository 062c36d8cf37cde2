/*
 * Small stream helpers: copyFile copies bytes from one path to another in 8 KB blocks, and
 * readerToString drains a Reader into a String. Each closes what it opened or was given, even when
 * reading or writing fails.
 */
package jalbevo.util.install;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/**
 * File helpers for the custom code actions.
 */
public class FileIO
{
  /**
   * Creates or overwrites the target; nested finally blocks close both streams, and the input is
   * still closed if opening the output fails.
   */
  public static void copyFile( String from, String to ) throws IOException
  {
    InputStream in = new FileInputStream( from );
    try {
      OutputStream out = new FileOutputStream( to );
      try {
        byte[] buf = new byte[8192];
        int n;
        while ( (n = in.read( buf )) != -1 ) {
          out.write( buf, 0, n );
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
  }

  /**
   * Reads the reader to its end and closes it.
   */
  public static String readerToString( Reader reader ) throws IOException
  {
    StringBuffer sb = new StringBuffer();
    try {
      char[] buf = new char[8192];
      int n;
      // read returns -1 only at end of input; each block appends exactly n characters.
      while ( (n = reader.read( buf )) != -1 ) {
        sb.append( buf, 0, n );
      }
    } finally {
      reader.close();
    }
    return sb.toString();
  }
}
