package jalbevo.util;

//
// This class contains information about the current build
// It must be updated for each new build
//
public class TideVersion {
  // For major and minor releases
  private static final int MAJOR = 1;
  private static final int MINOR = 0;

  // For build numbers
  private static final int BUILD_NUM = 2900;
  private static final String TAG = "SP1";
  private static final String BRANCH = "//acme/bugfix/1.0/...";
  /**
   * Kept as yyyymmdd text so it sorts and compares as a date without parsing.
   */
  private static final String DSTAMP = "20030225"; // format: yyyymmdd
  private static final String TSTAMP = "1306";     // format: hhmm
  private static final String TODAY  = "February 25 2003";

  // Update this to change whether a build is compiled for debugging
  private static final boolean DEBUG_BUILD = false;
  /**
   * Only non-final flag here, so it can be flipped at run time through setDebugRuntime while
   * DEBUG_BUILD stays fixed per build.
   */
  private static boolean DEBUG_RUNTIME = false;

  // Update this to change whether a build is to be considered external or internal (QA, GA, beta, etc)
  private static final boolean INTERNAL_BUILD = false;

  public static int getMajorVersion() { return MAJOR; }
  public static int getMinorVersion() { return MINOR; }
  public static int getBuildNumber() { return BUILD_NUM; }

  public static String getBuildTag() { return TAG; }
  public static String getBuildBranch() { return BRANCH; }
  public static String getBuildDatestamp() { return DSTAMP; }
  public static String getBuildTimestamp() { return TSTAMP; }
  public static String getBuildDay() { return TODAY; }

  public static boolean getDebugBuild() { return DEBUG_BUILD; }
  public static boolean getDebugRuntime() { return DEBUG_RUNTIME; }
  /**
   * Not synchronized or volatile; another thread may not see the change right away.
   */
  public static void setDebugRuntime( boolean flag ) { DEBUG_RUNTIME = flag; }

  public static boolean getInternalBuild() { return INTERNAL_BUILD; }

  public static String getVersionString() {
    // Builds "major.minor.build (tag)", e.g. 1, 0, 2900 and "SP1" give "1.0.2900 (SP1)".
    return ( MAJOR + "." + MINOR + "." + BUILD_NUM + " (" + TAG + ")" );
  }
}
