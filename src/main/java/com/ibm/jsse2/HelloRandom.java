/*
 * Holds the 32-byte random of a hello message. It is either generated, with the sending time in
 * its first four bytes, or read from the input. It can be written out, or printed for debugging as
 * the time followed by the other 28 byte values.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

final class HelloRandom
{
  byte[] bytes;
  private static final String[] strings;

  // Decodes the string constants.
  static
  {
    // Each char is XORed with a key chosen by its position mod 5, and each result is interned.
    String[] encoded = { "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      int position = 0;
      while (position < chars.length)
      {
        int key;
        switch (position % 5)
        {
        case 0:
          key = 14;
          break;
        case 1:
          key = 17;
          break;
        case 2:
          key = 27;
          break;
        case 3:
          key = 82;
          break;
        default:
          key = 75;
        }
        chars[position] = ((char)(chars[position] ^ key));
        position++;
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }

  HelloRandom(SecureRandom random)
  {
    var seconds = System.currentTimeMillis() / 1000L;
    // Seconds beyond Integer.MAX_VALUE are clamped, so the 32-bit time field never wraps negative.
    int time = seconds < Integer.MAX_VALUE ? (int)seconds : Integer.MAX_VALUE;

    // 32 random bytes, the first four replaced by the current time in seconds.
    this.bytes = new byte[32];
    random.nextBytes(this.bytes);
    this.bytes[0] = ((byte)(time >> 24));
    this.bytes[1] = ((byte)(time >> 16));
    this.bytes[2] = ((byte)(time >> 8));
    this.bytes[3] = ((byte)time);
  }

  HelloRandom(HandshakeInStream input)
    throws IOException
  {
    this.bytes = new byte[32];
    // Copies whatever of the 32 bytes the input still holds; any bytes past its end stay zero.
    input.read(this.bytes, 0, 32);
  }

  void write(HandshakeOutStream output)
    throws IOException
  {
    output.write(this.bytes, 0, 32);
  }

  void print(PrintStream stream)
  {
    // Only the first byte is left unmasked, so it carries the sign, while the others count as 0 to
    // 255; for example, bytes 00 00 01 00 give 256.
    var time = (this.bytes[0] << 24) + ((this.bytes[1] & 0xFF) << 16) + ((this.bytes[2] & 0xFF) << 8) + (this.bytes[3] & 0xFF);

    stream.print(strings[1] + time + " ");
    stream.print(strings[3]);
    // Prints bytes 4 to 31 as unsigned values, with a separator before each one except the first.
    for (var index = 4; index < 32; index++)
    {
      if (index != 4)
        stream.print(strings[0]);
      stream.print(this.bytes[index] & 0xFF);
    }
    stream.println(strings[2]);
  }
}
