/*
 * Parses or builds the server_name hello extension: a two-byte list length, then entries of a
 * one-byte type and a two-byte length followed by the name bytes. Names are US-ASCII both ways.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLProtocolException;

// server_name: the host name the client asks for.
final class ServerNameExtension extends UnknownExtension
{
  final String hostName;

  ServerNameExtension(HandshakeInStream input, int length)
    throws IOException
  {
    super(input, length, ExtensionType.SERVER_NAME);
    var body = new HandshakeInStream(this.body);
    // The list length must equal the extension length minus its own two bytes.
    if (body.getInt16() != length - 2)
      throw new SSLProtocolException(this.type.toString());
    String name = null;
    while (body.available() > 0)
    {
      var type = body.getInt8();
      var value = body.getBytes(body.getInt16());
      // Only type 0 entries are kept and other entries are skipped. With several type 0 entries
      // the last one wins; with none, the host name is null.
      if (type == 0)
        name = new String(value, StandardCharsets.US_ASCII);
    }
    this.hostName = name;
  }

  ServerNameExtension(String name)
  {
    super(ExtensionType.SERVER_NAME, encode(name));
    this.hostName = name;
  }

  private static byte[] encode(String name)
  {
    var value = name.getBytes(StandardCharsets.US_ASCII);
    var output = new HandshakeOutStream();
    // The list holds one entry of three header bytes plus the name, so a 9-byte name gives a list
    // length of 12.
    output.putInt16(value.length + 3);
    output.putInt8(0);
    output.putBytes(value, 2);
    return output.toByteArray();
  }

  @Override
  public String toString()
  {
    return this.type + ": " + this.hostName;
  }
}
