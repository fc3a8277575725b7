/*
 * Reads javax.net.debug once at class load and tells whether an option name occurs in it.
 */
package com.ibm.jsse2;

// Debug output, switched on by the javax.net.debug system property.
final class Debug
{
  private static final String options = System.getProperty("javax.net.debug", "");

  // Null when the option is not switched on.
  static Debug getInstance(String option)
  {
    return isOn(option) ? new Debug() : null;
  }

  static boolean isOn(String option)
  {
    // This is a substring match, so an option name also matches inside a longer word.
    return (options.length() != 0) && (options.contains(option));
  }

  void println(String message)
  {
    System.out.println(message);
  }
}
