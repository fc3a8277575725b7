/*
 * Parses or builds the renegotiation_info hello extension, whose body is a one-byte length
 * followed by that many bytes of verify data. The base class reads the raw body, and this class
 * checks that the body holds nothing more.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

// renegotiation_info: the verify data of the last Finished, empty on a first handshake.
class RenegotiationInfoExtension extends UnknownExtension
{
  final byte[] data;

  RenegotiationInfoExtension(HandshakeInStream input, int length)
    throws IOException
  {
    this(input, length, ExtensionType.RENEGOTIATION_INFO);
  }

  RenegotiationInfoExtension(HandshakeInStream input, int length, ExtensionType type)
    throws IOException
  {
    super(input, length, type);
    var body = new HandshakeInStream(this.body);
    this.data = body.getBytes(body.getInt8());
    // Bytes left after the declared data make the extension malformed.
    if (body.available() != 0)
      throw new SSLProtocolException(type.toString());
  }

  RenegotiationInfoExtension()
  {
    // A body of one zero byte encodes a length of zero with no verify data.
    super(ExtensionType.RENEGOTIATION_INFO, new byte[1]);
    this.data = new byte[0];
  }

  @Override
  public String toString()
  {
    return this.type + ": " + Arrays.toString(this.data);
  }
}
