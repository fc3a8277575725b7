package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

// The record MAC: an HMAC over the sequence number, type, version, length and data.
final class qb
{
  private final Mac a;
  private final SequenceNumber b = new SequenceNumber();

  qb(String algorithm, SecretKey key)
    throws GeneralSecurityException
  {
    this.a = Mac.getInstance(algorithm);
    this.a.init(key);
  }

  int a()
  {
    return this.a.getMacLength();
  }

  // The MAC of the data between position and limit; the buffer is left as it was.
  byte[] a(byte type, ByteBuffer data)
  {
    this.a.update(this.b.toBytes());
    this.a.update(type);
    this.a.update(ProtocolVersion.TLS12.major);
    this.a.update(ProtocolVersion.TLS12.minor);
    this.a.update((byte)(data.remaining() >> 8));
    this.a.update((byte)data.remaining());
    this.a.update(data.duplicate());
    this.b.increment();
    return this.a.doFinal();
  }
}
