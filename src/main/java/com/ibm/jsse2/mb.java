package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

final class mb
{
  private static final String z;
  private List<eb> a;
  // Cached encoded length; -1 when it must be recomputed.
  private int b;
  static final Debug c;

  // Decodes the string constants.
  static
  {
    z = z(z(""));
    c = Debug.getInstance(z(z("")));
  }

  mb()
  {
    this.a = Collections.emptyList();
  }

  mb(h input)
    throws IOException
  {
    var remaining = input.c();
    this.a = new ArrayList(); this.b = (remaining + 2);
    while (remaining > 0)
    {
      var typeId = input.c();
      var length = input.c();
      var type = t.a(typeId);
      eb extension;
      if (type == t.d)
        extension = new hb(input, length);
      else if (type == t.o)
        extension = new ib(input, length);
      else if (type == t.l)
        extension = new jb(input, length);
      else if (type == t.m)
        extension = new kb(input, length);
      else if (type == t.q)
        extension = new gb(input, length);
      else if (type == t.p)
        extension = new fb(input, length);
      else
        extension = new lb(input, length, type);
      this.a.add(extension);
      remaining -= length + 4;
    }
    if (remaining != 0)
      throw new SSLProtocolException(z);
  }

  List<eb> a()
  {
    return this.a;
  }

  void a(eb extension)
  {
    if (this.a.isEmpty())
      this.a = new ArrayList();
    this.a.add(extension);
    this.b = -1;
  }

  eb a(t type)
  {
    for (var extension : this.a)
      if (extension.a == type)
        return extension;
    return null;
  }

  int b()
  {
    if (this.b >= 0)
      return this.b;
    if (this.a.isEmpty())
    {
      this.b = 0;
    }
    else
    {
      // Two bytes for the length prefix plus every extension.
      this.b = 2;
      for (eb extension : this.a)
        this.b += extension.a();
    }
    return this.b;
  }

  void a(j output)
    throws IOException
  {
    var length = b();
    if (length == 0)
      return;
    output.b(length - 2);
    for (var extension : this.a)
      extension.a(output);
  }

  void a(PrintStream stream)
    throws IOException
  {
    for (var extension : this.a)
      stream.println(extension.toString());
  }

  private static char[] z(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int length;
    do
    {
      length = chars.length;
      if (length != 1)
        return chars;
    }
    while (length == 0);
    chars[0] ^= 0x33;
    return chars;
  }

  private static String z(char[] chars)
  {
    int position = 0;
    while (position < chars.length)
    {
      int key;
      switch (position % 5)
      {
      case 0:
        key = 101;
        break;
      case 1:
        key = 57;
        break;
      case 2:
        key = 64;
        break;
      case 3:
        key = 59;
        break;
      default:
        key = 51;
      }
      chars[position] = ((char)(chars[position] ^ key));
      position++;
    }
    return new String(chars).intern();
  }
}
