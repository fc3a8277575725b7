// Stand-in for the maker's outside utility library.
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class HexDumpEncoder
{
  // Lines of offset, 16 hex bytes and their printable characters.
  public void encodeBuffer(byte[] data, OutputStream out) throws IOException
  {
    var text = new StringBuilder();
    for (int line = 0; line < data.length; line += 16)
    {
      var chars = new StringBuilder();
      text.append(String.format("%04X: ", line));
      for (int i = line; i < line + 16; i++)
      {
        if (i >= data.length)
        {
          text.append("   ");
          continue;
        }
        text.append(String.format("%02X ", data[i]));
        chars.append(data[i] >= 0x20 && data[i] < 0x7f ? (char)data[i] : '.');
      }
      text.append(' ').append(chars).append('\n');
    }
    out.write(text.toString().getBytes("ISO-8859-1"));
  }

  // Dumps position..limit, leaving the buffer at its limit.
  public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException
  {
    var data = new byte[buffer.remaining()];
    buffer.get(data);
    encodeBuffer(data, out);
  }
}
