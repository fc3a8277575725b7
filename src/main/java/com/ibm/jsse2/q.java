package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class q
{
  private boolean j;
  private int i = 0;
  ByteBuffer a;
  ByteBuffer[] b;
  private int c;
  private int d;
  private int e;
  private int f;
  private int[] g;
  private int[] h;
  private static final String[] z;
  private static final boolean $assertionsOff;

  // Decodes the string constants.
  static
  {
    String[] encoded = { "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      int position = 0;
      while (position < chars.length)
      {
        int key;
        switch (position % 5)
        {
        case 0:
          key = 127;
          break;
        case 1:
          key = 46;
          break;
        case 2:
          key = 102;
          break;
        case 3:
          key = 39;
          break;
        default:
          key = 85;
        }
        chars[position] = ((char)(chars[position] ^ key));
        position++;
      }
      decoded[index] = new String(chars).intern();
    }
    z = decoded;
    $assertionsOff = !q.class.desiredAssertionStatus();
  }

  q(ByteBuffer[] buffers, int offset, int length, ByteBuffer buffer)
  {
    this.j = true;
    a(buffer, buffers, offset, length);
  }

  q(ByteBuffer buffer, ByteBuffer[] buffers, int offset, int length)
  {
    this.j = false;
    a(buffer, buffers, offset, length);
  }

  private void a(ByteBuffer buffer, ByteBuffer[] buffers, int offset, int length)
  {
    if ((buffer == null) || (buffers == null))
      throw new IllegalArgumentException(z[2]);
    if ((offset < 0) || (length < 0) || (offset > buffers.length - length))
      throw new IndexOutOfBoundsException();
    if ((this.j) && (buffer.isReadOnly()))
      throw new ReadOnlyBufferException();
    this.e = buffer.position();
    this.f = buffer.limit();
    this.g = new int[buffers.length];
    this.h = new int[buffers.length];
    for (int index = offset; index < offset + length; index++)
    {
      if (buffers[index] == null)
        throw new IllegalArgumentException(z[1] + index + z[0]);
      if ((!this.j) && (buffers[index].isReadOnly()))
        throw new ReadOnlyBufferException();
      this.i += buffers[index].remaining();
      this.g[index] = buffers[index].position();
      this.h[index] = buffers[index].limit();
    }
    this.a = buffer;
    this.b = buffers;
    this.c = offset;
    this.d = length;
  }

  void a(int count)
  {
    for (int index = this.c; (index < this.c + this.d) && (count > 0); index++)
    {
      var chunk = Math.min(this.b[index].remaining(), count);
      this.b[index].limit(this.b[index].position() + chunk);
      this.a.put(this.b[index]);
      count -= chunk;
    }
  }

  void a(ByteBuffer buffer)
  {
    var remaining = buffer.remaining();
    for (int index = this.c; (index < this.c + this.d) && (remaining > 0); index++)
    {
      var chunk = Math.min(this.b[index].remaining(), remaining);
      buffer.limit(buffer.position() + chunk);
      this.b[index].put(buffer);
      remaining -= chunk;
    }
    if (($assertionsOff) || (buffer.remaining() == 0))
      return;
    throw new AssertionError();
  }

  int a()
  {
    return this.i;
  }

  int b()
  {
    return this.a.position() - this.e;
  }

  int c()
  {
    int total = 0;
    for (int index = this.c; index < this.c + this.d; index++)
      total += this.b[index].position() - this.g[index];
    return total;
  }

  void d()
  {
    this.a.position(this.e);
    for (int index = this.c; index < this.c + this.d; index++)
      this.b[index].position(this.g[index]);
  }

  void e()
  {
    this.a.limit(this.f);
    for (int index = this.c; index < this.c + this.d; index++)
      this.b[index].limit(this.h[index]);
  }
}
