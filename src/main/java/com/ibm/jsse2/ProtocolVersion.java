/*
 * Fixed protocol version constants, each keeping its packed 16-bit value, the two wire bytes split
 * from it, and its standard name. forName looks a name up among TLSv1, TLSv1.1 and TLSv1.2 only.
 */
package com.ibm.jsse2;

final class ProtocolVersion
{
  static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");
  static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
  static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
  static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");

  // major << 8 | minor
  final int value;
  final byte major;
  final byte minor;
  final String name;

  private ProtocolVersion(int value, String name)
  {
    this.value = value;
    // For 0x0303 the high byte gives major 3 and the low byte gives minor 3.
    this.major = ((byte)(value >> 8));
    this.minor = ((byte)value);
    this.name = name;
  }

  static ProtocolVersion forName(String name)
  {
    // NONE is not in this array, so its name is never found.
    for (var version : new ProtocolVersion[] { TLS10, TLS11, TLS12 })
      if (version.name.equals(name))
        return version;
    throw new IllegalArgumentException(name);
  }

  @Override
  public String toString()
  {
    return this.name;
  }
}
