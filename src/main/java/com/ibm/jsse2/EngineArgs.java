/*
 * Captures the arguments of one SSLEngine wrap or unwrap call: a network buffer and a slice of
 * application buffers given by offset and length. It records every buffer's position and limit up
 * front, so callers can measure how many bytes moved with deltaNet and deltaApp, or restore state
 * with resetPos and resetLim. gather and scatter move bytes between the two sides. The order of
 * the constructor arguments selects wrap or unwrap.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class EngineArgs
{
  private boolean wrap;
  /**
   * Sum of the remaining bytes over the slice, taken at construction; gather does not reduce it.
   */
  private int appRemaining = 0;
  ByteBuffer netData;
  ByteBuffer[] appData;
  private int offset;
  private int length;
  private int netPos;
  private int netLim;
  private int[] appPos;
  private int[] appLim;
  private static final String[] strings;

  // Decodes the string constants.
  static
  {
    // Each char is XORed with a key chosen by its position mod 5, and each result is interned.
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
    strings = decoded;
  }

  /**
   * Wrap form: application buffers first and the network buffer last, so data flows into the
   * network buffer.
   */
  EngineArgs(ByteBuffer[] buffers, int offset, int length, ByteBuffer buffer)
  {
    this.wrap = true;
    init(buffer, buffers, offset, length);
  }

  /**
   * Unwrap form: network buffer first, so data flows out into the application buffers.
   */
  EngineArgs(ByteBuffer buffer, ByteBuffer[] buffers, int offset, int length)
  {
    this.wrap = false;
    init(buffer, buffers, offset, length);
  }

  private void init(ByteBuffer buffer, ByteBuffer[] buffers, int offset, int length)
  {
    if ((buffer == null) || (buffers == null))
      throw new IllegalArgumentException(strings[2]);
    // Comparing offset with buffers.length - length avoids the overflow that offset + length could
    // hit; for example, offset 2 and length 3 on a 4-element array fail because 2 > 1.
    if ((offset < 0) || (length < 0) || (offset > buffers.length - length))
      throw new IndexOutOfBoundsException();
    // Each form checks for read-only only on the side it writes: the network buffer for wrap, and
    // the application buffers for unwrap.
    if ((this.wrap) && (buffer.isReadOnly()))
      throw new ReadOnlyBufferException();
    this.netPos = buffer.position();
    this.netLim = buffer.limit();
    // Sized to the whole array and indexed by absolute position, but only entries from offset to
    // offset + length - 1 are filled.
    this.appPos = new int[buffers.length];
    this.appLim = new int[buffers.length];
    for (int index = offset; index < offset + length; index++)
    {
      if (buffers[index] == null)
        throw new IllegalArgumentException(strings[1] + index + strings[0]);
      if ((!this.wrap) && (buffers[index].isReadOnly()))
        throw new ReadOnlyBufferException();
      this.appRemaining += buffers[index].remaining();
      this.appPos[index] = buffers[index].position();
      this.appLim[index] = buffers[index].limit();
    }
    this.netData = buffer;
    this.appData = buffers;
    this.offset = offset;
    this.length = length;
  }

  /**
   * Copies count bytes from the slice, in order, into netData by narrowing each source's limit so
   * that put moves exactly one chunk. Those limits stay narrowed until resetLim. For example,
   * count 10 over buffers holding 6 and 8 bytes takes 6 and then 4.
   */
  void gather(int count)
  {
    for (int index = this.offset; (index < this.offset + this.length) && (count > 0); index++)
    {
      var chunk = Math.min(this.appData[index].remaining(), count);
      this.appData[index].limit(this.appData[index].position() + chunk);
      this.netData.put(this.appData[index]);
      count -= chunk;
    }
  }

  /**
   * Splits buffer across the slice by narrowing its limit to each chunk in turn, which leaves its
   * limit at the end of the last chunk. The assert holds only when the slice has room for all of
   * it.
   */
  void scatter(ByteBuffer buffer)
  {
    var remaining = buffer.remaining();
    for (int index = this.offset; (index < this.offset + this.length) && (remaining > 0); index++)
    {
      var chunk = Math.min(this.appData[index].remaining(), remaining);
      buffer.limit(buffer.position() + chunk);
      this.appData[index].put(buffer);
      remaining -= chunk;
    }
    assert buffer.remaining() == 0;
  }

  int getAppRemaining()
  {
    return this.appRemaining;
  }

  /**
   * Bytes written to or read from netData since construction.
   */
  int deltaNet()
  {
    return this.netData.position() - this.netPos;
  }

  /**
   * Sum of the position changes over the slice, in either direction of flow.
   */
  int deltaApp()
  {
    int total = 0;
    for (int index = this.offset; index < this.offset + this.length; index++)
      total += this.appData[index].position() - this.appPos[index];
    return total;
  }

  /**
   * Restores positions only; resetLim restores limits separately, as needed after gather.
   */
  void resetPos()
  {
    this.netData.position(this.netPos);
    for (int index = this.offset; index < this.offset + this.length; index++)
      this.appData[index].position(this.appPos[index]);
  }

  void resetLim()
  {
    this.netData.limit(this.netLim);
    for (int index = this.offset; index < this.offset + this.length; index++)
      this.appData[index].limit(this.appLim[index]);
  }
}
