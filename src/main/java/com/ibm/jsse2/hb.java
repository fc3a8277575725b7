package com.ibm.jsse2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLProtocolException;

// server_name: the host name the client asks for.
final class hb extends lb
{
  final String c;

  hb(h input, int length)
    throws IOException
  {
    super(input, length, t.d);
    var body = new h(this.b);
    if (body.c() != length - 2)
      throw new SSLProtocolException(this.a.toString());
    String name = null;
    while (body.available() > 0)
    {
      var type = body.a();
      var value = body.a(body.c());
      if (type == 0)
        name = new String(value, StandardCharsets.US_ASCII);
    }
    this.c = name;
  }

  hb(String name)
  {
    super(t.d, a(name));
    this.c = name;
  }

  private static byte[] a(String name)
  {
    var value = name.getBytes(StandardCharsets.US_ASCII);
    var output = new j();
    output.b(value.length + 3);
    output.a(0);
    output.a(value, 2);
    return output.toByteArray();
  }

  @Override
  public String toString()
  {
    return this.a + ": " + this.c;
  }
}
