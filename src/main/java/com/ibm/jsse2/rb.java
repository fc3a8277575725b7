package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

// A list of protocol versions.
final class rb
{
  private static final rb c = new rb(new String[] { "TLSv1.2" });
  private static final rb d = new rb(new String[] { "TLSv1.2" });
  private static final rb e = new rb(new String[] { "TLSv1.2" });
  final List<ProtocolVersion> a = new ArrayList<>();

  // Unknown or unsupported names give IllegalArgumentException.
  rb(String[] names)
  {
    if (names == null)
      throw new IllegalArgumentException();
    for (var name : names)
    {
      var version = ProtocolVersion.forName(name);
      if (version.value < ProtocolVersion.TLS12.value)
        throw new IllegalArgumentException(name);
      this.a.add(version);
    }
  }

  // The default list of a server or of a client.
  static rb a(boolean server)
  {
    return server ? c : d;
  }

  static rb c()
  {
    return e;
  }

  // Whether the list is the default one of the mode being left, so a mode switch may replace it.
  static boolean a(rb list, boolean server)
  {
    return list == a(!server);
  }

  String[] b()
  {
    var names = new String[this.a.size()];
    for (var index = 0; index < names.length; index++)
      names[index] = this.a.get(index).name;
    return names;
  }
}
