package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

// extended_master_secret: an empty body.
final class ib extends lb
{
  ib(h input, int length)
    throws IOException
  {
    super(input, length, t.o);
    if (length != 0)
      throw new SSLProtocolException(this.a.toString());
  }

  @Override
  public String toString()
  {
    return this.a.toString();
  }
}
