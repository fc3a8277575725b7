/*
 * Reads handshake fields from a byte array in network order, turning a read past the end into
 * SSLProtocolException instead of -1.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

// Handshake input: reads the big-endian fields of a handshake message.
final class HandshakeInStream extends ByteArrayInputStream
{
  HandshakeInStream(byte[] data)
  {
    super(data);
  }

  // An unsigned 8-bit value.
  int getInt8()
    throws IOException
  {
    var value = read();
    if (value < 0)
      throw new SSLProtocolException("");
    return value;
  }

  // An unsigned 16-bit value.
  int getInt16()
    throws IOException
  {
    // Java evaluates the left operand first, so the first byte becomes the high one; for example,
    // bytes 01 02 give 258.
    return (getInt8() << 8) | getInt8();
  }

  // An unsigned 24-bit value.
  int getInt24()
    throws IOException
  {
    return (getInt8() << 16) | getInt16();
  }

  // Exactly count bytes.
  byte[] getBytes(int count)
    throws IOException
  {
    // available() is the count of unread bytes, so a request larger than that fails before
    // anything is allocated or consumed.
    if (count > available())
      throw new SSLProtocolException("");
    var bytes = new byte[count];
    read(bytes, 0, count);
    return bytes;
  }
}
