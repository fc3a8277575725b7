package com.ibm.jsse2;

import java.io.IOException;

// ec_point_formats: an 8-bit-length list of point formats.
final class gb extends kb
{
  gb(h input, int length)
    throws IOException
  {
    super(input, length, t.q);
  }
}
