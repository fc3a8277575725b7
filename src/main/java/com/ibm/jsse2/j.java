package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

// Handshake output: writes the big-endian fields of a handshake message.
final class j extends ByteArrayOutputStream
{
  // 8 bits.
  void a(int value)
  {
    write(value);
  }

  // 16 bits.
  void b(int value)
  {
    write(value >> 8);
    write(value);
  }

  // 24 bits.
  void c(int value)
  {
    write(value >> 16);
    b(value);
  }

  // Bytes behind a length of lengthBytes bytes.
  void a(byte[] bytes, int lengthBytes)
  {
    if (lengthBytes == 1)
      a(bytes.length);
    else if (lengthBytes == 2)
      b(bytes.length);
    else
      c(bytes.length);
    write(bytes, 0, bytes.length);
  }
}
