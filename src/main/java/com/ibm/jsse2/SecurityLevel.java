/*
 * Reads four settings from system properties and maps each one to 0, 1 or 2 by matching its value
 * against two accepted words.
 */
package com.ibm.jsse2;

// Compliance modes and restriction levels, read from system properties; 0 when unset.
final class SecurityLevel
{
  private SecurityLevel()
  {
  }

  // 1: strict, 2: transition.
  static int getSp800131Mode()
  {
    return mode("com.ibm.jsse2.sp800-131", "strict", "transition");
  }

  // 1: 128-bit, 2: 192-bit.
  static int getSuiteBMode()
  {
    return mode("com.ibm.jsse2.suiteb", "128", "192");
  }

  static int primaryLevel()
  {
    return mode("com.ibm.jsse2.level.primary", "1", "2");
  }

  static int secondaryLevel()
  {
    return mode("com.ibm.jsse2.level.secondary", "1", "2");
  }

  private static int mode(String property, String one, String two)
  {
    // The value is trimmed and compared ignoring case: " Strict " gives 1 for sp800-131,
    // "TRANSITION" gives 2, and an unset or unknown value gives 0.
    var value = System.getProperty(property, "").trim();
    return value.equalsIgnoreCase(one) ? 1 : value.equalsIgnoreCase(two) ? 2 : 0;
  }
}
