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
final class sc extends SSLSocket
{
  private static final ByteBuffer z = ByteBuffer.allocate(0);
  private final TlsEngine a;
  // The socket carrying the records: this one, or the layered one.
  private final Socket b;
  private final boolean c;
  private final ByteBuffer d = ByteBuffer.allocate(TlsEngine.PACKET_SIZE);
  private final ByteBuffer e = (ByteBuffer)ByteBuffer.allocate(TlsEngine.PACKET_SIZE).flip();
  private final List<HandshakeCompletedListener> f = new ArrayList<>();
  private boolean g;

  // A socket accepted by qc.
  sc(fc context, boolean serverMode, CipherSuiteList suites, byte clientAuth, boolean sessionCreation, ProtocolList protocols,
     String identificationAlgorithm, AlgorithmConstraints constraints)
  {
    this.a = new TlsEngine(context, null, -1, this);
    this.a.server = serverMode;
    this.a.suites = suites;
    this.a.clientAuth = clientAuth;
    this.a.sessionCreation = sessionCreation;
    this.a.protocols = protocols;
    this.a.identification = identificationAlgorithm;
    this.a.constraints = constraints;
    this.b = this;
    this.c = true;
  }

  // A client, over a socket of its own (layered null) or over a connected one.
  sc(fc context, Socket layered, String host, int port, boolean autoClose)
  {
    this.a = new TlsEngine(context, host, port, this);
    this.b = layered == null ? this : layered;
    this.c = autoClose;
  }

  // Takes the peer's address once accepted.
  void a()
  {
    this.a.host = getInetAddress().getHostAddress();
    this.a.port = getPort();
  }

  private InputStream h()
    throws IOException
  {
    return this.b == this ? super.getInputStream() : this.b.getInputStream();
  }

  private OutputStream i()
    throws IOException
  {
    return this.b == this ? super.getOutputStream() : this.b.getOutputStream();
  }

  // Reads one record and unwraps it, then sends what the engine has to send; false once the peer has closed.
  private boolean j()
    throws IOException
  {
    synchronized (this.e)
    {
      var input = new DataInputStream(h());
      var header = new byte[5];
      try
      {
        input.readFully(header);
      }
      catch (EOFException exception)
      {
        this.a.closeInbound();
        return false;
      }
      var record = Arrays.copyOf(header, 5 + ((header[3] & 0xFF) << 8 | header[4] & 0xFF));
      input.readFully(record, 5, record.length - 5);
      this.e.compact();
      SSLEngineResult result;
      try
      {
        result = this.a.unwrap(ByteBuffer.wrap(record), this.e);
      }
      finally
      {
        this.e.flip();
        a(z);
      }
      return result.getStatus() != SSLEngineResult.Status.CLOSED;
    }
  }

  // Wraps and sends the data, and whatever the engine has queued.
  private void a(ByteBuffer data)
    throws IOException
  {
    synchronized (this.d)
    {
      var output = i();
      while ((data.hasRemaining()) || (this.a.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP))
      {
        this.d.clear();
        if ((this.a.wrap(data, this.d).getStatus() == SSLEngineResult.Status.CLOSED) && (data.hasRemaining()))
          throw new SocketException("Socket closed");
        output.write(this.d.array(), 0, this.d.position());
      }
      output.flush();
    }
  }

  @Override
  public void startHandshake()
    throws IOException
  {
    this.a.beginHandshake();
    a(z);
    while (this.a.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
      if (!j())
        throw new SSLHandshakeException("Connection closed during the handshake");
    synchronized (this.f)
    {
      if ((this.g) || (this.f.isEmpty()))
        return;
      this.g = true;
      var event = new HandshakeCompletedEvent(this, this.a.getSession());
      for (var listener : this.f)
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
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
      }

      @Override
      public int read(byte[] buffer, int offset, int length)
        throws IOException
      {
        startHandshake();
        synchronized (sc.this.e)
        {
          while (!sc.this.e.hasRemaining())
            if (!j())
              return -1;
          length = Math.min(length, sc.this.e.remaining());
          sc.this.e.get(buffer, offset, length);
          return length;
        }
      }

      @Override
      public int available()
      {
        synchronized (sc.this.e)
        {
          return sc.this.e.remaining();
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
        startHandshake();
        a(ByteBuffer.wrap(buffer, offset, length));
      }
    };
  }

  @Override
  public boolean isConnected()
  {
    return this.b == this ? super.isConnected() : this.b.isConnected();
  }

  // Sends close_notify, then closes the socket.
  @Override
  public synchronized void close()
    throws IOException
  {
    try
    {
      if (isConnected() && (!this.a.isOutboundDone()))
      {
        this.a.closeOutbound();
        a(z);
      }
    }
    catch (IOException exception)
    {
    }
    finally
    {
      if ((this.b != this) && (this.c))
        this.b.close();
      super.close();
    }
  }

  @Override
  public SSLSession getSession()
  {
    try
    {
      startHandshake();
    }
    catch (IOException exception)
    {
    }
    return this.a.getSession();
  }

  @Override
  public SSLSession getHandshakeSession()
  {
    return this.a.getHandshakeSession();
  }

  @Override
  public SSLParameters getSSLParameters()
  {
    return this.a.getSSLParameters();
  }

  @Override
  public void setSSLParameters(SSLParameters parameters)
  {
    this.a.setSSLParameters(parameters);
  }

  @Override
  public String[] getSupportedCipherSuites()
  {
    return this.a.getSupportedCipherSuites();
  }

  @Override
  public String[] getEnabledCipherSuites()
  {
    return this.a.getEnabledCipherSuites();
  }

  @Override
  public void setEnabledCipherSuites(String[] suites)
  {
    this.a.setEnabledCipherSuites(suites);
  }

  @Override
  public String[] getSupportedProtocols()
  {
    return this.a.getSupportedProtocols();
  }

  @Override
  public String[] getEnabledProtocols()
  {
    return this.a.getEnabledProtocols();
  }

  @Override
  public void setEnabledProtocols(String[] protocols)
  {
    this.a.setEnabledProtocols(protocols);
  }

  @Override
  public void addHandshakeCompletedListener(HandshakeCompletedListener listener)
  {
    synchronized (this.f)
    {
      this.f.add(listener);
    }
  }

  @Override
  public void removeHandshakeCompletedListener(HandshakeCompletedListener listener)
  {
    synchronized (this.f)
    {
      this.f.remove(listener);
    }
  }

  @Override
  public void setUseClientMode(boolean client)
  {
    this.a.setUseClientMode(client);
  }

  @Override
  public boolean getUseClientMode()
  {
    return this.a.getUseClientMode();
  }

  @Override
  public void setNeedClientAuth(boolean need)
  {
    this.a.setNeedClientAuth(need);
  }

  @Override
  public boolean getNeedClientAuth()
  {
    return this.a.getNeedClientAuth();
  }

  @Override
  public void setWantClientAuth(boolean want)
  {
    this.a.setWantClientAuth(want);
  }

  @Override
  public boolean getWantClientAuth()
  {
    return this.a.getWantClientAuth();
  }

  @Override
  public void setEnableSessionCreation(boolean enabled)
  {
    this.a.setEnableSessionCreation(enabled);
  }

  @Override
  public boolean getEnableSessionCreation()
  {
    return this.a.getEnableSessionCreation();
  }
}
