/*
 * Holds an ordered list of protocol versions built from names, and rejects any name that forName
 * does not know or that is older than TLS 1.2. Three shared instances serve as the server default,
 * the client default and the supported list. They are separate objects with equal contents, so
 * code can tell by identity which default a socket or engine still holds and swap it when the mode
 * changes.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.List;

// A list of protocol versions.
final class ProtocolList
{
  private static final ProtocolList DEFAULT_SERVER = new ProtocolList(new String[] { "TLSv1.2" });
  private static final ProtocolList DEFAULT_CLIENT = new ProtocolList(new String[] { "TLSv1.2" });
  private static final ProtocolList SUPPORTED = new ProtocolList(new String[] { "TLSv1.2" });
  final List<ProtocolVersion> versions = new ArrayList<>();

  // Unknown or unsupported names give IllegalArgumentException.
  ProtocolList(String[] names)
  {
    if (names == null)
      throw new IllegalArgumentException();
    for (var name : names)
    {
      var version = ProtocolVersion.forName(name);
      // The check compares packed values: TLSv1.1 is 0x0302, below 0x0303, so a known but older
      // name is refused here rather than in forName.
      if (version.value < ProtocolVersion.TLS12.value)
        throw new IllegalArgumentException(name);
      this.versions.add(version);
    }
  }

  // The default list of a server or of a client.
  static ProtocolList getDefault(boolean server)
  {
    return server ? DEFAULT_SERVER : DEFAULT_CLIENT;
  }

  static ProtocolList getSupported()
  {
    return SUPPORTED;
  }

  // Whether the list is the default one of the mode being left, so a mode switch may replace it.
  static boolean isDefaultOfOtherMode(ProtocolList list, boolean server)
  {
    // This is an identity test, not a content test. A list built by the constructor from the same
    // names never matches, so only an untouched shared default is ever replaced.
    return list == getDefault(!server);
  }

  String[] names()
  {
    var names = new String[this.versions.size()];
    for (var index = 0; index < names.length; index++)
      names[index] = this.versions.get(index).name;
    return names;
  }
}
