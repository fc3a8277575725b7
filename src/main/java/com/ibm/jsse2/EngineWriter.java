/*
 * Queues sealed outbound TLS records for an SSLEngine and hands them out one per wrap call.
 * Handshake records go on the queue, followed by a FINISHED marker when they end the last flight.
 * The wrap-path writeRecord drains one queued record per call, and only when the queue is empty
 * does it seal application data straight into the caller's buffer. After close no new data is
 * accepted, and the outbound side is done once the queue has drained.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.net.ssl.SSLEngineResult;

final class EngineWriter
{
  private static final String[] strings;
  // Queued outbound data and FINISHED markers.
  private LinkedList<Object> outboundList;
  // Set once the writer is closed.
  private boolean closed = false;
  private static final Debug debug;

  // Decodes the string constants.
  static
  {
    // Each entry goes through decodeChars and then decodeString, and the debug option name is
    // decoded the same way.
    String[] encoded = { "", "", "", "", "", "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
      decoded[index] = decodeString(decodeChars(encoded[index]));
    strings = decoded;
    debug = Debug.getInstance(decodeString(decodeChars("")));
  }

  EngineWriter()
  {
    this.outboundList = new LinkedList<>();
  }

  private SSLEngineResult.HandshakeStatus getOutboundData(ByteBuffer target)
  {
    // The head is always a record, because each FINISHED marker is queued right behind a record
    // and is removed together with it below.
    var first = this.outboundList.removeFirst();
    assert first instanceof ByteBuffer;
    var queued = (ByteBuffer)first;
    // The caller's buffer must hold the whole record; a record is never split.
    assert target.remaining() >= queued.remaining();
    target.put(queued);
    if (hasOutboundDataInternal())
    {
      if (this.outboundList.getFirst() == SSLEngineResult.HandshakeStatus.FINISHED)
      {
        this.outboundList.removeFirst();
        return SSLEngineResult.HandshakeStatus.FINISHED;
      }
      return SSLEngineResult.HandshakeStatus.NEED_WRAP;
    }
    // Null when nothing else is queued. NEED_WRAP tells the caller another record is waiting, and
    // FINISHED means the last flight has just gone out.
    return null;
  }

  synchronized void writeRecord(OutputRecord message, RecordMac mac, CipherHandler cipher)
    throws IOException
  {
    if (this.closed)
      throw new IOException(strings[7]);

    // Seal always queues at least one record through putOutboundData, and this lock covers those
    // calls.
    message.seal(mac, cipher);
    if (message.isLastFlight())
      this.outboundList.addLast(SSLEngineResult.HandshakeStatus.FINISHED);
  }

  private void dumpPacket(EngineArgs args, boolean fromQueue)
  {
    try
    {
      var encoder = new HexDumpEncoder();
      // Works on a duplicate and steps back by deltaNet from the current position, so it dumps
      // exactly the bytes written in this call without moving the real buffer.
      var buffer = args.netData.duplicate();
      var position = buffer.position();
      buffer.position(position - args.deltaNet());
      buffer.limit(position);
      System.out.println(strings[4] + (fromQueue ? "" : strings[2]) + strings[1] + buffer.remaining());

      var stream = new ByteArrayOutputStream();
      encoder.encodeBuffer(buffer, stream);
      // Any IOException from the dump itself is caught and ignored, so debugging never fails a
      // write.
      System.out.println(stream.toString(strings[3]));
    } catch (IOException exception) {
    }
  }

  synchronized SSLEngineResult.HandshakeStatus writeRecord(OutputRecord message, EngineArgs args, RecordMac mac, CipherHandler cipher)
    throws IOException
  {
    // Queued handshake records always go out before any application data, one record per call.
    if (hasOutboundDataInternal())
    {
      var status = getOutboundData(args.netData);
      if ((debug != null) && (Debug.isOn(strings[5])))
        dumpPacket(args, true);
      return status;
    }
    if (this.closed)
    {
      throw new IOException(strings[6]);
    }
    // Application data is sealed directly into args.netData; the null status means the handshake
    // state is unchanged.
    message.seal(args, mac, cipher);
    if ((debug != null) && (Debug.isOn(strings[5])))
      dumpPacket(args, false);
    return null;
  }

  /**
   * Unsynchronized and without the closed check; it is reached from OutputRecord.seal inside the
   * locked writeRecord.
   */
  void putOutboundData(ByteBuffer buffer)
  {
    this.outboundList.addLast(buffer);
  }

  /**
   * The locked form, refused after close, for callers outside writeRecord.
   */
  synchronized void putOutboundDataSync(ByteBuffer buffer)
    throws IOException
  {
    if (this.closed)
      throw new IOException(strings[0]);
    this.outboundList.addLast(buffer);
  }

  private boolean hasOutboundDataInternal()
  {
    return this.outboundList.size() != 0;
  }

  synchronized boolean hasOutboundData()
  {
    return hasOutboundDataInternal();
  }

  /**
   * True only after close and once every queued record, together with any FINISHED marker, has
   * been drained.
   */
  synchronized boolean isOutboundDone()
  {
    return (this.closed) && (!hasOutboundDataInternal());
  }

  synchronized void close()
  {
    this.closed = true;
  }

  /**
   * Arrays of any length other than one are returned unchanged; a one-char array has that char
   * XORed with 0x13.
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
    chars[0] ^= 0x13;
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
