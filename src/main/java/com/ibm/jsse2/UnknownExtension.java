/*
 * Holds an extension whose type this code does not parse, so its raw body can be written back
 * unchanged.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;

// An extension of a type this provider does not know: its bytes are kept.
class UnknownExtension extends HelloExtension
{
  final byte[] body;

  UnknownExtension(HandshakeInStream input, int length, ExtensionType type)
    throws IOException
  {
    super(type);
    // Reads exactly the declared number of bytes, so the stream is positioned at the next
    // extension.
    this.body = input.getBytes(length);
  }

  UnknownExtension(ExtensionType type, byte[] body)
  {
    super(type);
    this.body = body;
  }

  @Override
  int length()
  {
    // The 4 covers the two-byte type id and the two-byte body length, so a 5-byte body gives 9.
    return 4 + this.body.length;
  }

  @Override
  void write(HandshakeOutStream output)
  {
    output.putInt16(this.type.id);
    output.putBytes(this.body, 2);
  }

  @Override
  public String toString()
  {
    return this.type + ": " + Arrays.toString(this.body);
  }
}
