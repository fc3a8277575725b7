/*
 * Parses or builds a hello extension whose body is a two-byte byte count followed by 16-bit ids.
 * SupportedGroupsExtension reuses the parser with another extension type.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.Arrays;

import javax.net.ssl.SSLProtocolException;

// signature_algorithms: a list of 16-bit signature scheme ids.
class SignatureAlgorithmsExtension extends UnknownExtension
{
  final int[] ids;

  SignatureAlgorithmsExtension(HandshakeInStream input, int length)
    throws IOException
  {
    this(input, length, ExtensionType.SIGNATURE_ALGORITHMS);
  }

  SignatureAlgorithmsExtension(HandshakeInStream input, int length, ExtensionType type)
    throws IOException
  {
    super(input, length, type);
    var body = new HandshakeInStream(this.body);
    var count = body.getInt16() / 2;
    // Odd or mismatched counts are rejected. For example, a declared length of 5 in a 7-byte
    // extension gives count 2, and 6 is not 7.
    if (count * 2 + 2 != length)
      throw new SSLProtocolException(type.toString());
    this.ids = new int[count];
    for (var index = 0; index < count; index++)
      this.ids[index] = body.getInt16();
  }

  SignatureAlgorithmsExtension(int[] ids)
  {
    super(ExtensionType.SIGNATURE_ALGORITHMS, encode(ids));
    // The caller's array is stored as the ids field.
    this.ids = ids;
  }

  /**
   * The encoded body is the same length-prefixed list that TlsEngine copies into a
   * CertificateRequest.
   */
  private static byte[] encode(int[] ids)
  {
    var output = new HandshakeOutStream();
    // The length prefix counts bytes, twice the number of ids.
    output.putInt16(ids.length * 2);
    for (var id : ids)
      output.putInt16(id);
    return output.toByteArray();
  }

  @Override
  public String toString()
  {
    return this.type + ": " + Arrays.toString(this.ids);
  }
}
