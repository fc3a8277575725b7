package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

// A list of cipher suites.
final class n
{
  private static n b;
  final List<CipherSuite> a;

  // Unknown or unsupported names give IllegalArgumentException.
  n(String[] names)
  {
    if (names == null)
      throw new IllegalArgumentException();
    this.a = new ArrayList<>();
    for (var name : names)
    {
      var suite = CipherSuite.valueOf(name);
      if ((suite == null) || (!suite.cipher.allowed))
        throw new IllegalArgumentException(name);
      this.a.add(suite);
    }
  }

  private n(List<CipherSuite> suites)
  {
    this.a = suites;
  }

  // Builds the supported list once.
  static synchronized void f()
  {
    if (b != null)
      return;
    var suites = new ArrayList<CipherSuite>();
    for (var suite : CipherSuite.ALL)
      if (suite.cipher.allowed)
        suites.add(suite);
    b = new n(suites);
  }

  static n g()
  {
    f();
    return b;
  }

  // Every supported suite is enabled by default.
  static n h()
  {
    return g();
  }

  String[] e()
  {
    var names = new String[this.a.size()];
    for (var index = 0; index < names.length; index++)
      names[index] = this.a.get(index).name;
    return names;
  }
}
