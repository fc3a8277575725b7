package com.ibm.jsse2;

import java.io.IOException;

// A hello extension.
abstract class eb
{
  final t a;

  eb(t type)
  {
    this.a = type;
  }

  // The encoded length, with the 4-byte header.
  abstract int a();

  abstract void a(j output)
    throws IOException;

  @Override
  public abstract String toString();
}
