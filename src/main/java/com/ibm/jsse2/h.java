package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

// Handshake input: reads the big-endian fields of a handshake message.
final class h extends ByteArrayInputStream
{
  h(byte[] data)
  {
    super(data);
  }

  // An unsigned 8-bit value.
  int a()
    throws IOException
  {
    var value = read();
    if (value < 0)
      throw new SSLProtocolException("");
    return value;
  }

  // An unsigned 16-bit value.
  int c()
    throws IOException
  {
    return (a() << 8) | a();
  }

  // An unsigned 24-bit value.
  int b()
    throws IOException
  {
    return (a() << 16) | c();
  }

  // Exactly count bytes.
  byte[] a(int count)
    throws IOException
  {
    if (count > available())
      throw new SSLProtocolException("");
    var bytes = new byte[count];
    read(bytes, 0, count);
    return bytes;
  }
}
