package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;

// An extension of a type this provider does not know: its bytes are kept.
class lb extends eb
{
  final byte[] b;

  lb(h input, int length, t type)
    throws IOException
  {
    super(type);
    this.b = input.a(length);
  }

  lb(t type, byte[] body)
  {
    super(type);
    this.b = body;
  }

  @Override
  int a()
  {
    return 4 + this.b.length;
  }

  @Override
  void a(j output)
  {
    output.b(this.a.a);
    output.a(this.b, 2);
  }

  @Override
  public String toString()
  {
    return this.a + ": " + Arrays.toString(this.b);
  }
}
