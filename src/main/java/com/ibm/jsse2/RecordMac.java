/*
 * Computes the per-record MAC with a JCE Mac that is keyed once at construction. Each call feeds
 * the implicit record header and the record data, then advances the object's own sequence number.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

// The record MAC: an HMAC over the sequence number, type, version, length and data.
final class RecordMac
{
  private final Mac mac;
  private final SequenceNumber sequence = new SequenceNumber();

  RecordMac(String algorithm, SecretKey key)
    throws GeneralSecurityException
  {
    this.mac = Mac.getInstance(algorithm);
    this.mac.init(key);
  }

  int length()
  {
    return this.mac.getMacLength();
  }

  // The MAC of the data between position and limit; the buffer is left as it was.
  byte[] compute(byte type, ByteBuffer data)
  {
    // Each call consumes one sequence number. Sender and receiver must therefore call this exactly
    // once per record, in the same order, or every later MAC differs.
    this.mac.update(this.sequence.toBytes());
    this.mac.update(type);
    this.mac.update(ProtocolVersion.TLS12.major);
    this.mac.update(ProtocolVersion.TLS12.minor);
    // Two-byte big-endian length of the data: 300 bytes gives 0x01 then 0x2C.
    this.mac.update((byte)(data.remaining() >> 8));
    this.mac.update((byte)data.remaining());
    // A duplicate is consumed, so the caller's position and limit stay put.
    this.mac.update(data.duplicate());
    this.sequence.increment();
    return this.mac.doFinal();
  }
}
