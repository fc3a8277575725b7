package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

// An outbound record: buffered handshake, change-cipher-spec or alert bytes, or application data taken from a q.
final class e extends ByteArrayOutputStream
{
  private final byte a;
  // The writer its records are queued on.
  private final r b;
  // Set when the buffered bytes end in the Finished that ends the handshake.
  boolean c;

  e(byte type, r writer)
  {
    this.a = type;
    this.b = writer;
  }

  // Seals the buffered bytes into records of at most 16384 bytes, queued on the writer.
  void a(qb mac, CipherHandler cipher)
  {
    var macLength = mac == null ? 0 : mac.a();
    var offset = 0;
    do
    {
      var length = Math.min(16384, this.count - offset);
      var record = new byte[5 + length + macLength + 32];
      System.arraycopy(this.buf, offset, record, 5, length);
      if (mac != null)
        System.arraycopy(mac.a(this.a, ByteBuffer.wrap(record, 5, length)), 0, record, 5 + length, macLength);
      var sealed = cipher.encrypt(record, 5, length + macLength, this.a);
      a(ByteBuffer.wrap(record), 0, sealed);
      this.b.b(ByteBuffer.wrap(record, 0, 5 + sealed));
      offset += length;
    }
    while (offset < this.count);
    reset();
  }

  boolean g()
  {
    return this.c;
  }

  // Seals up to 16384 bytes of application data from the sources of args into its net buffer.
  void a(q args, qb mac, CipherHandler cipher)
  {
    var net = args.a;
    var start = net.position();
    var length = Math.min(16384, args.a());
    net.position(start + 5);
    args.a(length);
    var data = net.duplicate();
    data.position(start + 5);
    data.limit(start + 5 + length);
    net.put(mac.a(this.a, data));
    net.limit(net.position());
    net.position(start + 5);
    var sealed = cipher.encryptBuffer(net, this.a);
    a(net, start, sealed);
    net.position(start + 5 + sealed);
    args.e();
  }

  // Writes a record header.
  private void a(ByteBuffer record, int start, int length)
  {
    record.put(start, this.a);
    record.put(start + 1, ProtocolVersion.TLS12.major);
    record.put(start + 2, ProtocolVersion.TLS12.minor);
    record.put(start + 3, (byte)(length >> 8));
    record.put(start + 4, (byte)length);
  }
}
