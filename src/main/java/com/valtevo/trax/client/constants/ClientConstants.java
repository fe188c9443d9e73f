/*
 * Holds shared client settings as static fields: intervals, timeouts and default accuracies for
 * positioning, limits for position jumps, socket settings for a local cell ID reader, keep-alive
 * and reconnection timing for communication, and names of storage keys. Most are final;
 * initialProtocolMode, switchProtocolsInCaseOfProblem and contentTypeBitmapBaseURL can be changed
 * and are shared by every user of the class. init overwrites the bitmap URL from a properties
 * table.
 */
package com.valtevo.trax.client.constants;

import java.util.Hashtable;

public class ClientConstants
{
  public static final int checkConnectionInterval = 10000;
  
  public static byte initialProtocolMode = 0;
  
  public static boolean switchProtocolsInCaseOfProblem = false;
  
  public static String contentTypeBitmapBaseURL = "http://content.vendor.example/bitmaps/";

  /**
   * 1200000 milliseconds is 20 minutes.
   */
  public static final int socketTimeOutMillis = 1200000;
  
  public static final int POS_MMGT_INTIAL_SIMULATOR_TIMEOUT = 15000;

  public static final int POS_MMGT_INTIAL_MANUAL_OR_UNSPECIFIED_TIMEOUT = 1200000;

  /**
   * Integer.MAX_VALUE, the largest int, in place of the finite initial timeouts given to the other
   * sources.
   */
  public static final int POS_MMGT_INTIAL_EMBEDDED_GPS_TIMEOUT = Integer.MAX_VALUE;

  public static final int POS_MMGT_INTIAL_LOCAL_CELL_ID_TIMEOUT = 20000;

  public static final int POS_MMGT_INTIAL_BLUETOOTH_GPS_TIMEOUT = 60000;

  public static final int POS_MMGT_EMBEDDED_GPS_SLEEP_RELEVANT_FOR_SWITCH_OFF = 30000;

  public static final int POS_MMGT_EMBEDDED_GPS_MAXAGE_SECS = 25;

  public static final int POS_MMGT_EMBEDDED_GPS_TIMEOUT_SECS = 25;

  public static final int POS_MMGT_EMBEDDED_GPS_INTERVAL_SECS = 25;

  public static final int POS_MMGT_CHECK_INTERVAL = 10000;

  /**
   * 14 metres per second is about 50 km/h.
   */
  public static final int POS_MMGT_MAX_METERS_PER_SECOND = 14;

  public static final int POS_MMGT_INTIAL_SKYHOOK = 1200000;

  public static final int POS_MMGT_MAX_PROVIDERS = 7;

  public static final int POS_DEFAULT_ACCURACY_SIMULATOR = 50;

  public static final int POS_DEFAULT_ACCURACY_MANUAL_OR_UNSPECIFIED_TIMEOUT = 100;

  public static final int POS_DEFAULT_ACCURACY_EMBEDDED_GPS = 20;

  public static final int POS_DEFAULT_ACCURACY_LOCAL_CELL_ID = 300;

  public static final int POS_DEFAULT_ACCURACY_BLUETOOTH_GPS = 20;

  public static final int POS_DEFAULT_ACCURACY_BLUETOOTH_A_GPS = 20;

  public static final int POS_DEFAULT_ACCURACY_SKYHOOK = 30;

  /**
   * This array and the other key arrays below each hold a qualified key followed by a plain key
   * name for the same value.
   */
  public static final String[] CellIdLACKeys = new String[]
  { "com.sonyericsson.net.lac", "LocAreaCode" };

  public static final String[] CellIdCIDKeys = new String[]
  { "com.sonyericsson.net.cellid", "CellID" };

  public static final int J2MEBasedMCCReaderInterval = 20000;

  public static final int J2MEBasedCellIdReaderInterval = 5000;

  public static final String socketCellIdReaderHost = "127.0.0.1";

  public static final int socketCellIdReaderPort = 33001;

  public static final int socketCellIdReaderReconnectTimeout = 10000;

  /**
   * getBytes() uses the platform default charset; these strings are plain ASCII, so each byte
   * matches one character.
   */
  public static final byte[] socketCellIdMagic = "a*l*o*q*a".getBytes();

  public static final byte[] socketCellIdReaderSubscriptionCommand = "a".getBytes();

  public static final byte[] socketCellIdAck = "1".getBytes();

  public static final String[] MCCKeys = new String[]
  { "com.sonyericsson.net.mcc", "MCC" };

  public static final String[] MNCKeys = new String[]
  { "com.sonyericsson.net.mnc", "MNC" };

  public static final String[] IMEIKeys = new String[]
  { "com.sonyericsson.imei", "IMEI" };

  public static final String cellIDCodingClientVersionInfo = "2";

  /**
   * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day, computed in long arithmetic.
   */
  public final static long cellIDCodingMaxMillisCacheOfInvalidPosition = 1L * 24L * 60L * 60L * 1000L;

  /**
   * Five days, which is 432,000,000 ms.
   */
  public final static long cellIDCodingMaxMillisCacheOfValidPosition = 5L * 24L * 60L * 60L * 1000L;

  /**
   * Pairs with the velocity below: 100 m with 41 m/s (about 148 km/h) for short jumps, and 2000 m
   * with 83 m/s (about 299 km/h) for long ones.
   */
  public static final int maxDistanceMetersShortJump = 100;

  public static final int maxAssumableVelocityMetersPerSecondForShortJump = 41;

  public static final int maxDistanceMetersLongJump = 2000;

  public static final int maxAssumableVelocityMetersPerSecondForLongJump = 83;

  public static final int millisDelayBeforeAcceptingJumpingPosition = 60000;

  public static final int maxMillisAgeOfHotPolledPosition = 5000;

  public static final int maxMillisWaitForHotPolledPosition = 5000;
  
  public static final int COMM_KEEP_ALIVE_CHECK_INTERVAL = 30000;

  public static final int COMM_INITIAL_PING_PERIOD = 45000;
  
  public static final int COMM_INITIAL_PING_RESPONSE_WAIT = 25000;
  
  public static final int COMM_INITIAL_RECONNECTION_TIME_OUT_MIN = 20000;
  
  public static final int COMM_INITIAL_RECONNECTION_TIME_OUT_MAX = 180000;
  
  public static final int COMM_INITIAL_RECONNECTION_PROBLEMS_TO_REACH_MAX = 10;

  public static final String STORAGE_KEY_TOKEN = "trax_token";

  public static final String STORAGE_KEY_CREDENTIALS = "trax_user_name";

  public static final String STORAGE_KEY_COUNTRY = "key_country";

  public static final String STORAGE_KEY_NETWORK  = "key_network";

  public static final String STORAGE_KEY_PLATFORM  = "key_platform";

  public static final String STORAGE_KEY_HOME_NETWORK = "home_MCC";
  
  public static final String STORAGE_KEY_CONTENT_CHANNEL = "trax_content_channel";
  
  /**
   * Overwrites the shared bitmap base URL from the table. A missing key sets it to null because
   * Hashtable.get returns null, and a value that is not a String throws ClassCastException. The
   * other fields are left untouched.
   */
  public static void init(Hashtable props)
  {
    ClientConstants.contentTypeBitmapBaseURL = (String) props.get("contentTypeBitmapBaseURL");
  }
}
