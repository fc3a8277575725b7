package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.net.ssl.SSLEngineResult;

final class r
{
  private static final String[] z;
  // Queued outbound data and FINISHED markers.
  private LinkedList<Object> a;
  // Set once the writer is closed.
  private boolean b = false;
  private static final Debug c;
  private static final boolean $assertionsOff;

  // Decodes the string constants.
  static
  {
    String[] encoded = { "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
      decoded[index] = z(z(encoded[index]));
    z = decoded;
    $assertionsOff = !r.class.desiredAssertionStatus();
    c = Debug.getInstance(z(z("")));
  }

  r()
  {
    this.a = new LinkedList();
  }

  private SSLEngineResult.HandshakeStatus a(ByteBuffer target)
  {
    var first = this.a.removeFirst();
    if (($assertionsOff) || ((first instanceof ByteBuffer)))
    {
      var queued = (ByteBuffer)first;
      if (($assertionsOff) || (target.remaining() >= queued.remaining()))
      {
        target.put(queued);
      }
      else
      {
        throw new AssertionError();
      }
    }
    else {
      throw new AssertionError();
    }
    if (a())
    {
      if (this.a.getFirst() == SSLEngineResult.HandshakeStatus.FINISHED)
      {
        this.a.removeFirst();
        return SSLEngineResult.HandshakeStatus.FINISHED;
      }
      return SSLEngineResult.HandshakeStatus.NEED_WRAP;
    }
    return null;
  }

  synchronized void a(e message, qb context, CipherHandler cipher)
    throws IOException
  {
    if (this.b)
      throw new IOException(z[7]);

    message.a(context, cipher);
    if (message.g())
      this.a.addLast(SSLEngineResult.HandshakeStatus.FINISHED);
  }

  private void a(q args, boolean fromQueue)
  {
    try
    {
      var encoder = new HexDumpEncoder();
      var buffer = args.a.duplicate();
      var position = buffer.position();
      buffer.position(position - args.b());
      buffer.limit(position);
      System.out.println(z[4] + (fromQueue ? "" : z[2]) + z[1] + buffer.remaining());

      var stream = new ByteArrayOutputStream();
      encoder.encodeBuffer(buffer, stream);
      System.out.println(stream.toString(z[3]));

      return;
    } catch (IOException exception) {
    }
  }

  synchronized SSLEngineResult.HandshakeStatus a(e message, q args, qb context, CipherHandler cipher)
    throws IOException
  {
    if (a())
    {
      var status = a(args.a);
      if ((c != null) && (Debug.isOn(z[5])))
        a(args, true);
      return status;
    }
    if (this.b)
    {
      throw new IOException(z[6]);
    }
    message.a(args, context, cipher);
    if ((c != null) && (Debug.isOn(z[5])))
      a(args, false);
    return null;
  }

  void b(ByteBuffer buffer)
  {
    this.a.addLast(buffer);
  }

  synchronized void c(ByteBuffer buffer)
    throws IOException
  {
    if (this.b)
      throw new IOException(z[0]);
    this.a.addLast(buffer);
  }

  private boolean a()
  {
    return this.a.size() != 0;
  }

  synchronized boolean b()
  {
    return a();
  }

  synchronized boolean c()
  {
    return (this.b) && (!a());
  }

  synchronized void d()
  {
    this.b = true;
  }

  private static char[] z(String encoded)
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
    chars[0] ^= 0x13;
    return chars;
  }

  private static String z(char[] chars)
  {
    int position = 0;
    while (position < chars.length)
    {
      int key;
      switch (position % 5)
      {
      case 0:
        key = 119;
        break;
      case 1:
        key = 12;
        break;
      case 2:
        key = 17;
        break;
      case 3:
        key = 84;
        break;
      default:
        key = 19;
      }
      chars[position] = ((char)(chars[position] ^ key));
      position++;
    }
    return new String(chars).intern();
  }
}
