/*
 * Presents a TlsEngine as a blocking SSLSocket. A read pulls one whole record at a time from the
 * transport socket into the engine, which decrypts application data into the inbound buffer.
 * Writes, and every record read, go through send, which loops over wrap until the engine has
 * nothing queued. The handshake runs implicitly on the first read, write or getSession, and
 * listeners are notified once. The transport is either this socket, whose plain streams come from
 * the superclass, or a layered socket from the factory; configuration setters go straight to the
 * engine.
 */
package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.AlgorithmConstraints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

// The SSLSocket: the provider's engine run over the socket's streams, or over a layered socket's.
final class SSLSocketImpl extends SSLSocket
{
  /**
   * Zero-length source for calls that only need the engine to emit its queued records.
   */
  private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);
  private final TlsEngine engine;
  // The socket carrying the records: this one, or the layered one.
  private final Socket transport;
  private final boolean autoClose;
  /**
   * One packet in size, which is the free room TlsEngine.wrap requires before it writes anything.
   */
  private final ByteBuffer outbound = ByteBuffer.allocate(TlsEngine.PACKET_SIZE);
  /**
   * Flipped at creation so it starts with no readable bytes. Between reads it stays in read mode
   * and holds decrypted data not yet handed out.
   */
  private final ByteBuffer inbound = ByteBuffer.allocate(TlsEngine.PACKET_SIZE).flip();
  private final List<HandshakeCompletedListener> listeners = new ArrayList<>();
  /**
   * Set after the first notification, so listeners hear of the handshake at most once.
   */
  private boolean notified;

  // A socket accepted by SSLServerSocketImpl.
  SSLSocketImpl(SSLContextImpl context, boolean serverMode, CipherSuiteList suites, byte clientAuth, boolean sessionCreation, ProtocolList protocols,
     String identificationAlgorithm, AlgorithmConstraints constraints)
  {
    // The server socket's settings go straight into the engine fields before any handshake can
    // start.
    this.engine = new TlsEngine(context, null, -1, this);
    this.engine.server = serverMode;
    this.engine.suites = suites;
    this.engine.clientAuth = clientAuth;
    this.engine.sessionCreation = sessionCreation;
    this.engine.protocols = protocols;
    this.engine.identification = identificationAlgorithm;
    this.engine.constraints = constraints;
    // An accepted socket is itself the connected plain socket, and closing it always closes the
    // connection.
    this.transport = this;
    this.autoClose = true;
  }

  // A client, over a socket of its own (layered null) or over a connected one.
  SSLSocketImpl(SSLContextImpl context, Socket layered, String host, int port, boolean autoClose)
  {
    this.engine = new TlsEngine(context, host, port, this);
    // A null layered socket means this object's own plain streams carry the records.
    this.transport = layered == null ? this : layered;
    this.autoClose = autoClose;
  }

  // Takes the peer's address once accepted.
  void accepted()
  {
    // The engine was built with no host and port -1; here it gets the real peer address.
    this.engine.host = getInetAddress().getHostAddress();
    this.engine.port = getPort();
  }

  private InputStream transportInput()
    throws IOException
  {
    // This must go to super: the class's own getInputStream returns the decrypting stream, and
    // reading records from it would recurse.
    return this.transport == this ? super.getInputStream() : this.transport.getInputStream();
  }

  private OutputStream transportOutput()
    throws IOException
  {
    return this.transport == this ? super.getOutputStream() : this.transport.getOutputStream();
  }

  // Reads one record and unwraps it, then sends what the engine has to send; false once the peer has closed.
  private boolean readRecord()
    throws IOException
  {
    synchronized (this.inbound)
    {
      var input = new DataInputStream(transportInput());
      var header = new byte[5];
      try
      {
        input.readFully(header);
      }
      catch (EOFException exception)
      {
        this.engine.closeInbound();
        return false;
      }
      // The record length comes from header bytes 3 and 4. For example, 0x01 0x00 gives 256, so
      // the record is 261 bytes with the header copied in front.
      var record = Arrays.copyOf(header, 5 + ((header[3] & 0xFF) << 8 | header[4] & 0xFF));
      input.readFully(record, 5, record.length - 5);
      // compact switches inbound to write mode and keeps unread plaintext at the front, so new
      // plaintext is appended after it.
      this.inbound.compact();
      SSLEngineResult result;
      try
      {
        result = this.engine.unwrap(ByteBuffer.wrap(record), this.inbound);
      }
      finally
      {
        // inbound returns to read mode even when unwrap throws. Whatever the engine queued (a
        // handshake reply, a fatal alert or a close_notify) is sent at once.
        this.inbound.flip();
        send(EMPTY);
      }
      // A close_notify from the peer ends the stream just as EOF does.
      return result.getStatus() != SSLEngineResult.Status.CLOSED;
    }
  }

  // Wraps and sends the data, and whatever the engine has queued.
  private void send(ByteBuffer data)
    throws IOException
  {
    synchronized (this.outbound)
    {
      var output = transportOutput();
      // The loop also runs with no data while the engine needs to wrap, draining queued handshake
      // records one packet at a time.
      while ((data.hasRemaining()) || (this.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP))
      {
        // Each pass reuses the packet buffer, writing out what wrap produced before the next pass
        // overwrites it.
        this.outbound.clear();
        // CLOSED with data left means application bytes could not be sent. CLOSED with no data is
        // simply the end of the queued output.
        if ((this.engine.wrap(data, this.outbound).getStatus() == SSLEngineResult.Status.CLOSED) && (data.hasRemaining()))
          throw new SocketException("Socket closed");
        output.write(this.outbound.array(), 0, this.outbound.position());
      }
      output.flush();
    }
  }

  @Override
  public void startHandshake()
    throws IOException
  {
    // beginHandshake does nothing after the first call, so the repeated calls from read and write
    // cost only that check and a status check.
    this.engine.beginHandshake();
    send(EMPTY);
    // Records are read until the engine stops waiting for input. A connection closed mid-handshake
    // becomes an SSLHandshakeException.
    while (this.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
      if (!readRecord())
        throw new SSLHandshakeException("Connection closed during the handshake");
    synchronized (this.listeners)
    {
      // If no listeners are registered yet, notified stays false, so a listener added later is
      // called on the next pass through here.
      if ((this.notified) || (this.listeners.isEmpty()))
        return;
      this.notified = true;
      var event = new HandshakeCompletedEvent(this, this.engine.getSession());
      for (var listener : this.listeners)
        listener.handshakeCompleted(event);
    }
  }

  @Override
  public InputStream getInputStream()
  {
    return new InputStream()
    {
      @Override
      public int read()
        throws IOException
      {
        var one = new byte[1];
        // Returns -1 at end of stream; otherwise the byte as a value from 0 to 255.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
      }

      @Override
      public int read(byte[] buffer, int offset, int length)
        throws IOException
      {
        // The handshake runs first, so the first read on a client socket sends the ClientHello.
        startHandshake();
        synchronized (SSLSocketImpl.this.inbound)
        {
          // Blocks reading records until some plaintext is available. Records carrying only
          // handshake or alert data add none, so the loop keeps going.
          while (!SSLSocketImpl.this.inbound.hasRemaining())
            if (!readRecord())
              return -1;
          // Returns fewer bytes than asked when less is buffered; no second record is read to fill
          // the request.
          length = Math.min(length, SSLSocketImpl.this.inbound.remaining());
          SSLSocketImpl.this.inbound.get(buffer, offset, length);
          return length;
        }
      }

      @Override
      public int available()
      {
        synchronized (SSLSocketImpl.this.inbound)
        {
          // Counts only plaintext already decrypted; bytes waiting on the transport are not
          // counted.
          return SSLSocketImpl.this.inbound.remaining();
        }
      }
    };
  }

  @Override
  public OutputStream getOutputStream()
  {
    return new OutputStream()
    {
      @Override
      public void write(int value)
        throws IOException
      {
        write(new byte[] { (byte)value }, 0, 1);
      }

      @Override
      public void write(byte[] buffer, int offset, int length)
        throws IOException
      {
        // The handshake completes before any application bytes are wrapped; send keeps wrapping
        // until the whole buffer is consumed.
        startHandshake();
        send(ByteBuffer.wrap(buffer, offset, length));
      }
    };
  }

  @Override
  public boolean isConnected()
  {
    return this.transport == this ? super.isConnected() : this.transport.isConnected();
  }

  // Sends close_notify, then closes the socket.
  @Override
  public synchronized void close()
    throws IOException
  {
    try
    {
      // A close_notify is attempted only on a connected socket whose engine has not closed its
      // outbound side. An IOException while sending it is ignored, so the socket is still closed.
      if (isConnected() && (!this.engine.isOutboundDone()))
      {
        this.engine.closeOutbound();
        send(EMPTY);
      }
    }
    catch (IOException exception)
    {
    }
    finally
    {
      // A layered transport is closed only when the factory caller asked for autoClose; this
      // socket's own resources are always released.
      if ((this.transport != this) && (this.autoClose))
        this.transport.close();
      super.close();
    }
  }

  @Override
  public SSLSession getSession()
  {
    try
    {
      // Handshake failures are swallowed. The session then reports the SSL_NULL_WITH_NULL_NULL
      // suite and no peer certificates.
      startHandshake();
    }
    catch (IOException exception)
    {
    }
    return this.engine.getSession();
  }

  @Override
  public SSLSession getHandshakeSession()
  {
    // Non-null only while the engine is handshaking.
    return this.engine.getHandshakeSession();
  }

  @Override
  public SSLParameters getSSLParameters()
  {
    return this.engine.getSSLParameters();
  }

  @Override
  public void setSSLParameters(SSLParameters parameters)
  {
    this.engine.setSSLParameters(parameters);
  }

  @Override
  public String[] getSupportedCipherSuites()
  {
    return this.engine.getSupportedCipherSuites();
  }

  @Override
  public String[] getEnabledCipherSuites()
  {
    return this.engine.getEnabledCipherSuites();
  }

  @Override
  public void setEnabledCipherSuites(String[] suites)
  {
    this.engine.setEnabledCipherSuites(suites);
  }

  @Override
  public String[] getSupportedProtocols()
  {
    return this.engine.getSupportedProtocols();
  }

  @Override
  public String[] getEnabledProtocols()
  {
    return this.engine.getEnabledProtocols();
  }

  @Override
  public void setEnabledProtocols(String[] protocols)
  {
    this.engine.setEnabledProtocols(protocols);
  }

  @Override
  public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
  {
    synchronized (this.listeners)
    {
      this.listeners.add(listener);
    }
  }

  @Override
  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
  {
    synchronized (this.listeners)
    {
      this.listeners.remove(listener);
    }
  }

  @Override
  public void setUseClientMode(boolean client)
  {
    this.engine.setUseClientMode(client);
  }

  @Override
  public boolean getUseClientMode()
  {
    return this.engine.getUseClientMode();
  }

  @Override
  public void setNeedClientAuth(boolean need)
  {
    this.engine.setNeedClientAuth(need);
  }

  @Override
  public boolean getNeedClientAuth()
  {
    return this.engine.getNeedClientAuth();
  }

  @Override
  public void setWantClientAuth(boolean want)
  {
    this.engine.setWantClientAuth(want);
  }

  @Override
  public boolean getWantClientAuth()
  {
    return this.engine.getWantClientAuth();
  }

  @Override
  public void setEnableSessionCreation(boolean enabled)
  {
    this.engine.setEnableSessionCreation(enabled);
  }

  @Override
  public boolean getEnableSessionCreation()
  {
    return this.engine.getEnableSessionCreation();
  }
}
