/*
 * Writes handshake fields in network order onto a growable byte buffer. write(int) keeps only the
 * low eight bits, so higher bits of a value are dropped without any check.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

// Handshake output: writes the big-endian fields of a handshake message.
final class HandshakeOutStream extends ByteArrayOutputStream
{
  // 8 bits.
  void putInt8(int value)
  {
    write(value);
  }

  // 16 bits.
  void putInt16(int value)
  {
    write(value >> 8);
    write(value);
  }

  // 24 bits.
  void putInt24(int value)
  {
    write(value >> 16);
    putInt16(value);
  }

  // Bytes behind a length of lengthBytes bytes.
  void putBytes(byte[] bytes, int lengthBytes)
  {
    // Any lengthBytes other than 1 or 2 writes a 24-bit length; for example, three bytes with
    // lengthBytes 2 write 00 03 and then the bytes.
    if (lengthBytes == 1)
      putInt8(bytes.length);
    else if (lengthBytes == 2)
      putInt16(bytes.length);
    else
      putInt24(bytes.length);
    write(bytes, 0, bytes.length);
  }
}
