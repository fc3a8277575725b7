package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

// signature_algorithms: a list of 16-bit signature scheme ids.
class jb extends lb
{
  final int[] c;

  jb(h input, int length)
    throws IOException
  {
    this(input, length, t.l);
  }

  jb(h input, int length, t type)
    throws IOException
  {
    super(input, length, type);
    var body = new h(this.b);
    var count = body.c() / 2;
    if (count * 2 + 2 != length)
      throw new SSLProtocolException(type.toString());
    this.c = new int[count];
    for (var index = 0; index < count; index++)
      this.c[index] = body.c();
  }

  jb(int[] ids)
  {
    super(t.l, a(ids));
    this.c = ids;
  }

  private static byte[] a(int[] ids)
  {
    var output = new j();
    output.b(ids.length * 2);
    for (var id : ids)
      output.b(id);
    return output.toByteArray();
  }

  @Override
  public String toString()
  {
    return this.a + ": " + Arrays.toString(this.c);
  }
}
