/*
 * Holds the extension block of a hello message, either parsed from the wire or built up with add,
 * and writes it back out. The parsing constructor dispatches each extension by type to a matching
 * subclass, falls back to UnknownExtension, and checks the declared total. length caches the
 * encoded size, which add invalidates, and write emits the 16-bit total followed by each
 * extension. An empty list encodes to nothing, not even a length field.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

final class HelloExtensions
{
  private static final String lengthError;
  private List<HelloExtension> extensions;
  // Cached encoded length; -1 when it must be recomputed.
  private int encodedLength;
  static final Debug debug;

  // Decodes the string constants.
  static
  {
    // Both constants go through decodeChars and then decodeString, as in EngineWriter but with
    // this class's keys.
    lengthError = decodeString(decodeChars(""));
    debug = Debug.getInstance(decodeString(decodeChars("")));
  }

  HelloExtensions()
  {
    // A shared immutable empty list until the first add swaps in an ArrayList.
    this.extensions = Collections.emptyList();
  }

  HelloExtensions(HandshakeInStream input)
    throws IOException
  {
    var remaining = input.getInt16();
    // The cache counts the two length bytes as well; for example, a 10-byte block gives 12.
    this.extensions = new ArrayList<>(); this.encodedLength = (remaining + 2);
    while (remaining > 0)
    {
      var typeId = input.getInt16();
      var length = input.getInt16();
      var type = ExtensionType.valueOf(typeId);
      HelloExtension extension;
      if (type == ExtensionType.SERVER_NAME)
        extension = new ServerNameExtension(input, length);
      else if (type == ExtensionType.EXTENDED_MASTER_SECRET)
        extension = new ExtendedMasterSecretExtension(input, length);
      else if (type == ExtensionType.SIGNATURE_ALGORITHMS)
        extension = new SignatureAlgorithmsExtension(input, length);
      else if (type == ExtensionType.RENEGOTIATION_INFO)
        extension = new RenegotiationInfoExtension(input, length);
      else if (type == ExtensionType.EC_POINT_FORMATS)
        extension = new PointFormatsExtension(input, length);
      else if (type == ExtensionType.SUPPORTED_GROUPS)
        extension = new SupportedGroupsExtension(input, length);
      else
        extension = new UnknownExtension(input, length, type);
      this.extensions.add(extension);
      // Each extension uses its body length plus a four-byte type and length header; for example,
      // a 5-byte body removes 9. Later reads line up only if each constructor consumes exactly
      // length bytes.
      remaining -= length + 4;
    }
    // A declared total that the extensions overshoot leaves remaining negative and is rejected
    // here; for example, a total of 8 with one 5-byte body gives -1.
    if (remaining != 0)
      throw new SSLProtocolException(lengthError);
  }

  /**
   * Returns the live list, which is immutable while the instance is still empty.
   */
  List<HelloExtension> list()
  {
    return this.extensions;
  }

  void add(HelloExtension extension)
  {
    // Replaces the immutable empty list on the first add.
    if (this.extensions.isEmpty())
      this.extensions = new ArrayList<>();
    this.extensions.add(extension);
    this.encodedLength = -1;
  }

  /**
   * Compares types by identity, which matches the shared ExtensionType constants; an unknown type
   * made by valueOf never matches.
   */
  HelloExtension get(ExtensionType type)
  {
    for (var extension : this.extensions)
      if (extension.type == type)
        return extension;
    return null;
  }

  int length()
  {
    if (this.encodedLength >= 0)
      return this.encodedLength;
    if (this.extensions.isEmpty())
    {
      this.encodedLength = 0;
    }
    else
    {
      // Two bytes for the length prefix plus every extension.
      this.encodedLength = 2;
      for (HelloExtension extension : this.extensions)
        this.encodedLength += extension.length();
    }
    return this.encodedLength;
  }

  void write(HandshakeOutStream output)
    throws IOException
  {
    var length = length();
    if (length == 0)
      return;
    // The wire field excludes its own two bytes; for example, extensions of 9 and 4 bytes give
    // length 15 and a field of 13.
    output.putInt16(length - 2);
    for (var extension : this.extensions)
      extension.write(output);
  }

  void print(PrintStream stream)
    throws IOException
  {
    for (var extension : this.extensions)
      stream.println(extension.toString());
  }

  /**
   * Arrays whose length is not one come back unchanged; a one-char array has that char XORed with
   * 0x33.
   */
  private static char[] decodeChars(String encoded)
  {
    char[] chars = encoded.toCharArray();
    int length;
    do
    {
      length = chars.length;
      if (length != 1)
        return chars;
    }
    while (length == 0);
    chars[0] ^= 0x33;
    return chars;
  }

  /**
   * XORs each char with one of five keys chosen by its position mod 5, then interns the result.
   */
  private static String decodeString(char[] chars)
  {
    int position = 0;
    while (position < chars.length)
    {
      int key;
      switch (position % 5)
      {
      case 0:
        key = 101;
        break;
      case 1:
        key = 57;
        break;
      case 2:
        key = 64;
        break;
      case 3:
        key = 59;
        break;
      default:
        key = 51;
      }
      chars[position] = ((char)(chars[position] ^ key));
      position++;
    }
    return new String(chars).intern();
  }
}
