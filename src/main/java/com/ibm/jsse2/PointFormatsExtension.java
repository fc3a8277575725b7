/*
 * Reuses the RenegotiationInfoExtension constructor that takes an explicit type, passing
 * EC_POINT_FORMATS.
 */
package com.ibm.jsse2;

import java.io.IOException;

// ec_point_formats: an 8-bit-length list of point formats.
final class PointFormatsExtension extends RenegotiationInfoExtension
{
  PointFormatsExtension(HandshakeInStream input, int length)
    throws IOException
  {
    super(input, length, ExtensionType.EC_POINT_FORMATS);
  }
}
