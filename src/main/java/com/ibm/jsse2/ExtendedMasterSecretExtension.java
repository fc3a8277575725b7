/*
 * Parses extended_master_secret through UnknownExtension and throws SSLProtocolException, naming
 * the type, when the body length is not zero.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

// extended_master_secret: an empty body.
final class ExtendedMasterSecretExtension extends UnknownExtension
{
  ExtendedMasterSecretExtension(HandshakeInStream input, int length)
    throws IOException
  {
    super(input, length, ExtensionType.EXTENDED_MASTER_SECRET);
    if (length != 0)
      throw new SSLProtocolException(this.type.toString());
  }

  @Override
  public String toString()
  {
    return this.type.toString();
  }
}
