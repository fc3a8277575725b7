package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

final class tb
{
  byte[] a;
  private static final String[] z;

  // Decodes the string constants.
  static
  {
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
    z = decoded;
  }

  tb(SecureRandom random)
  {
    var seconds = System.currentTimeMillis() / 1000L;
    int time = seconds < 2147483647L ? (int)seconds : 2147483647;

    // 32 random bytes, the first four replaced by the current time in seconds.
    this.a = new byte[32];
    random.nextBytes(this.a);
    this.a[0] = ((byte)(time >> 24));
    this.a[1] = ((byte)(time >> 16));
    this.a[2] = ((byte)(time >> 8));
    this.a[3] = ((byte)time);
  }

  tb(h input)
    throws IOException
  {
    this.a = new byte[32];
    input.read(this.a, 0, 32);
  }

  void a(j output)
    throws IOException
  {
    output.write(this.a, 0, 32);
  }

  void a(PrintStream stream)
  {
    var time = (this.a[0] << 24) + ((this.a[1] & 0xFF) << 16) + ((this.a[2] & 0xFF) << 8) + (this.a[3] & 0xFF);

    stream.print(z[1] + time + " ");
    stream.print(z[3]);
    for (var index = 4; index < 32; index++)
    {
      if (index != 4)
        stream.print(z[0]);
      stream.print(this.a[index] & 0xFF);
    }
    stream.println(z[2]);
  }
}
