/*
 * Serves as the provider's SSLContext. engineInit picks the key manager, trust manager and random
 * source, and the factories and engines it hands out read them back through their context
 * reference. Socket factories build SSLSocketImpl clients and SSLServerSocketImpl servers, engines
 * are TlsEngine instances, and no session context is offered. Init must run before any socket or
 * engine is made, because TlsEngine copies the random source when it is constructed.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

// The SSLContext of the TLSv1.2 and TLS names.
public class SSLContextImpl extends SSLContextSpi
{
  /**
   * The first X509KeyManager of the array given to init, or of the default factory's array.
   * TlsEngine consults it when choosing a server or client certificate alias.
   */
  X509KeyManager keyManager;
  /**
   * The first X509TrustManager found at init. TlsEngine checks peer chains against it and lists
   * its accepted issuers in a CertificateRequest.
   */
  X509TrustManager trustManager;
  SecureRandom secureRandom;

  @Override
  protected void engineInit(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
    throws KeyManagementException
  {
    try
    {
      // A null array means the defaults: the default-algorithm factory, initialized with no key
      // store, supplies the managers.
      if (keyManagers == null)
      {
        var factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(null, null);
        keyManagers = factory.getKeyManagers();
      }
      if (trustManagers == null)
      {
        var factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The cast selects the KeyStore overload; a null store lets the factory use its own
        // default trust store.
        factory.init((KeyStore)null);
        trustManagers = factory.getTrustManagers();
      }
    }
    catch (GeneralSecurityException exception)
    {
      // Failures of the default factories are reported as the exception type engineInit declares.
      throw new KeyManagementException(exception);
    }
    // Managers of other types are skipped; if none of them is X509, the field stays null.
    for (var manager : keyManagers)
      if ((this.keyManager == null) && (manager instanceof X509KeyManager))
        this.keyManager = (X509KeyManager)manager;
    for (var manager : trustManagers)
      if ((this.trustManager == null) && (manager instanceof X509TrustManager))
        this.trustManager = (X509TrustManager)manager;
    // A random source passed by the caller wins; otherwise the one from JsseJce is used.
    this.secureRandom = random != null ? random : JsseJce.getSecureRandom();
  }

  // The default protocol names of a server or a client.
  String[] getDefaultProtocols(boolean server)
  {
    // Returns the names of the shared default list. SSLServerSocketImpl builds a fresh
    // ProtocolList from them for contexts other than DefaultSSLContext.
    return ProtocolList.getDefault(server).names();
  }

  @Override
  protected SSLSocketFactory engineGetSocketFactory()
  {
    return new SSLSocketFactory()
    {
      @Override
      public String[] getDefaultCipherSuites()
      {
        return CipherSuiteList.getDefault().names();
      }

      @Override
      public String[] getSupportedCipherSuites()
      {
        return CipherSuiteList.getSupported().names();
      }

      @Override
      public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
      {
        // Layers TLS over an already connected socket. autoClose decides whether closing the TLS
        // socket also closes the one underneath.
        return new SSLSocketImpl(SSLContextImpl.this, socket, host, port, autoClose);
      }

      @Override
      public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
        throws IOException
      {
        // A null layered socket makes the new SSLSocketImpl carry its records over its own plain
        // socket streams.
        var socket = new SSLSocketImpl(SSLContextImpl.this, null, host, port, true);
        // Binding is optional; without a local address, the system picks one during connect.
        if (localAddress != null)
          socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port));
        return socket;
      }

      @Override
      public Socket createSocket(String host, int port)
        throws IOException
      {
        return createSocket(host, port, null, 0);
      }

      @Override
      public Socket createSocket(InetAddress address, int port)
        throws IOException
      {
        // The address becomes a literal string. clientHello skips hosts that end in a digit or
        // contain a colon, so such a hello carries no server name.
        return createSocket(address.getHostAddress(), port, null, 0);
      }

      @Override
      public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException
      {
        return createSocket(address.getHostAddress(), port, localAddress, localPort);
      }
    };
  }

  @Override
  protected SSLServerSocketFactory engineGetServerSocketFactory()
  {
    return new SSLServerSocketFactory()
    {
      @Override
      public String[] getDefaultCipherSuites()
      {
        return CipherSuiteList.getDefault().names();
      }

      @Override
      public String[] getSupportedCipherSuites()
      {
        return CipherSuiteList.getSupported().names();
      }

      @Override
      public SSLServerSocket createServerSocket()
        throws IOException
      {
        // Returns an unbound server socket, which the caller binds later.
        return new SSLServerSocketImpl(SSLContextImpl.this);
      }

      @Override
      public SSLServerSocket createServerSocket(int port)
        throws IOException
      {
        // A backlog of 50 is used when the caller gives none.
        return new SSLServerSocketImpl(port, 50, SSLContextImpl.this);
      }

      @Override
      public SSLServerSocket createServerSocket(int port, int backlog)
        throws IOException
      {
        return new SSLServerSocketImpl(port, backlog, SSLContextImpl.this);
      }

      @Override
      public SSLServerSocket createServerSocket(int port, int backlog, InetAddress address)
        throws IOException
      {
        return new SSLServerSocketImpl(port, backlog, address, SSLContextImpl.this);
      }
    };
  }

  @Override
  protected SSLEngine engineCreateSSLEngine()
  {
    // With no peer host and port -1, the engine has no peer hint, and a client hello from it
    // carries no server name.
    return new TlsEngine(this, null, -1, null);
  }

  @Override
  protected SSLEngine engineCreateSSLEngine(String host, int port)
  {
    return new TlsEngine(this, host, port, null);
  }

  // No session is kept for resumption.
  @Override
  protected SSLSessionContext engineGetServerSessionContext()
  {
    // Null means no session cache is exposed. Each TlsEngine Session has an empty id and cannot be
    // resumed.
    return null;
  }

  @Override
  protected SSLSessionContext engineGetClientSessionContext()
  {
    return null;
  }
}
