/*
 * Bytes written into this stream are sealed by the first seal into records queued on the
 * EngineWriter, after which the buffer is reset. The second seal instead gathers application bytes
 * from EngineArgs straight into the caller's network buffer. Both lay out a five-byte header gap,
 * the payload and the MAC, let CipherHandler encrypt in place, and then write the header with the
 * sealed length.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

// An outbound record: buffered handshake, change-cipher-spec or alert bytes, or application data taken from EngineArgs.
final class OutputRecord extends ByteArrayOutputStream
{
  private final byte contentType;
  // The writer its records are queued on.
  private final EngineWriter writer;
  // Set when the buffered bytes end in the Finished that ends the handshake.
  boolean lastFlight;

  OutputRecord(byte type, EngineWriter writer)
  {
    this.contentType = type;
    this.writer = writer;
  }

  // Seals the buffered bytes into records of at most 16384 bytes, queued on the writer.
  void seal(RecordMac mac, CipherHandler cipher)
  {
    var macLength = mac == null ? 0 : mac.length();
    var offset = 0;
    do
    {
      // For example, 20000 buffered bytes give records of 16384 and 3616; an empty buffer still
      // yields one empty record, because the loop runs at least once.
      var length = Math.min(16384, this.count - offset);
      // The 32 bytes past the MAC give encrypt room to work; its return value, not the array size,
      // decides how much is queued.
      var record = new byte[5 + length + macLength + 32];
      System.arraycopy(this.buf, offset, record, 5, length);
      if (mac != null)
        System.arraycopy(mac.compute(this.contentType, ByteBuffer.wrap(record, 5, length)), 0, record, 5 + length, macLength);
      var sealed = cipher.encrypt(record, 5, length + macLength, this.contentType);
      writeHeader(ByteBuffer.wrap(record), 0, sealed);
      this.writer.putOutboundData(ByteBuffer.wrap(record, 0, 5 + sealed));
      offset += length;
    }
    while (offset < this.count);
    // Empties the buffer so that the next message starts fresh.
    reset();
  }

  boolean isLastFlight()
  {
    return this.lastFlight;
  }

  // Seals up to 16384 bytes of application data from the sources of args into its net buffer.
  void seal(EngineArgs args, RecordMac mac, CipherHandler cipher)
  {
    var net = args.netData;
    var start = net.position();
    // At most one record per call; for example, with 40000 bytes pending, this call seals 16384.
    var length = Math.min(16384, args.getAppRemaining());
    // Leaves five bytes for the header, which is written once the sealed length is known.
    net.position(start + 5);
    args.gather(length);
    var data = net.duplicate();
    data.position(start + 5);
    data.limit(start + 5 + length);
    // Unlike the buffered seal, this path needs a non-null mac.
    net.put(mac.compute(this.contentType, data));
    // Setting the limit at the end of the MAC lets encryptBuffer see exactly the payload plus MAC,
    // starting at start + 5.
    net.limit(net.position());
    net.position(start + 5);
    var sealed = cipher.encryptBuffer(net, this.contentType);
    writeHeader(net, start, sealed);
    net.position(start + 5 + sealed);
    // Restores the application limits that gather narrowed, and resets netData's limit to its
    // original value.
    args.resetLim();
  }

  // Writes a record header.
  private void writeHeader(ByteBuffer record, int start, int length)
  {
    record.put(start, this.contentType);
    record.put(start + 1, ProtocolVersion.TLS12.major);
    record.put(start + 2, ProtocolVersion.TLS12.minor);
    // A big-endian 16-bit length; for example, 16416 gives 0x40 then 0x20.
    record.put(start + 3, (byte)(length >> 8));
    record.put(start + 4, (byte)length);
  }
}
