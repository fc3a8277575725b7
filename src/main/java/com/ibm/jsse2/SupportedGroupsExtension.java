/*
 * Parses supported_groups with the signature_algorithms parser, since both are a two-byte length
 * followed by 16-bit ids; here the ids field holds group ids.
 */
package com.ibm.jsse2;

import java.io.IOException;

// supported_groups: a list of 16-bit named group ids.
final class SupportedGroupsExtension extends SignatureAlgorithmsExtension
{
  SupportedGroupsExtension(HandshakeInStream input, int length)
    throws IOException
  {
    super(input, length, ExtensionType.SUPPORTED_GROUPS);
  }
}
