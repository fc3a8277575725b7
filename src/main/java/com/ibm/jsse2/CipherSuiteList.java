/*
 * Holds an ordered list of CipherSuite objects. The list is built either from caller-given names,
 * each checked against the known and allowed suites, or as the shared supported list filtered from
 * CipherSuite.ALL. The default list is the same shared instance as the supported one.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

// A list of cipher suites.
final class CipherSuiteList
{
  /**
   * Built lazily under the class lock by buildSupported and never replaced after that.
   */
  private static CipherSuiteList supported;
  final List<CipherSuite> list;

  // Unknown or unsupported names give IllegalArgumentException.
  CipherSuiteList(String[] names)
  {
    if (names == null)
      throw new IllegalArgumentException();
    this.list = new ArrayList<>();
    for (var name : names)
    {
      var suite = CipherSuite.valueOf(name);
      // A known suite whose cipher the JCE policy rejects also counts as unsupported, and the
      // first bad name becomes the exception message.
      if ((suite == null) || (!suite.cipher.allowed))
        throw new IllegalArgumentException(name);
      this.list.add(suite);
    }
  }

  private CipherSuiteList(List<CipherSuite> suites)
  {
    // Keeps the given list itself, without copying it.
    this.list = suites;
  }

  // Builds the supported list once.
  static synchronized void buildSupported()
  {
    if (supported != null)
      return;
    var suites = new ArrayList<CipherSuite>();
    for (var suite : CipherSuite.ALL)
      if (suite.cipher.allowed)
        suites.add(suite);
    supported = new CipherSuiteList(suites);
  }

  static CipherSuiteList getSupported()
  {
    buildSupported();
    return supported;
  }

  // Every supported suite is enabled by default.
  static CipherSuiteList getDefault()
  {
    return getSupported();
  }

  String[] names()
  {
    // Names come out in list order, in a fresh array on each call.
    var names = new String[this.list.size()];
    for (var index = 0; index < names.length; index++)
      names[index] = this.list.get(index).name;
    return names;
  }
}
