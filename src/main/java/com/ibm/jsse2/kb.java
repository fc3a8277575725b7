package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

// renegotiation_info: the verify data of the last Finished, empty on a first handshake.
class kb extends lb
{
  final byte[] c;

  kb(h input, int length)
    throws IOException
  {
    this(input, length, t.m);
  }

  kb(h input, int length, t type)
    throws IOException
  {
    super(input, length, type);
    var body = new h(this.b);
    this.c = body.a(body.a());
    if (body.available() != 0)
      throw new SSLProtocolException(type.toString());
  }

  kb()
  {
    super(t.m, new byte[1]);
    this.c = new byte[0];
  }

  @Override
  public String toString()
  {
    return this.a + ": " + Arrays.toString(this.c);
  }
}
