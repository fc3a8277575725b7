/*
 * Base for hello extensions: each subclass keeps its ExtensionType and must report its encoded
 * length and write itself, header included.
 */
package com.ibm.jsse2;

import java.io.IOException;

// A hello extension.
abstract class HelloExtension
{
  final ExtensionType type;

  HelloExtension(ExtensionType type)
  {
    this.type = type;
  }

  // The encoded length, with the 4-byte header.
  abstract int length();

  abstract void write(HandshakeOutStream output)
    throws IOException;

  @Override
  public abstract String toString();
}
