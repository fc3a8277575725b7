/*
 * Listens for TLS connections and holds the settings every accepted socket starts with: cipher
 * suites, protocols, client authentication, mode and SSL parameters. It hands a snapshot of them
 * to each SSLSocketImpl it accepts. The settings are read from the context at construction and
 * changed by the setters. The handshake itself runs in the accepted socket's engine, not here.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.AlgorithmConstraints;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;

final class SSLServerSocketImpl extends SSLServerSocket
{
  private SSLContextImpl context;
  // 0 = no client auth, 1 = wanted, 2 = needed
  private byte clientAuth = 0;
  // true while in server mode
  private boolean serverMode = true;
  private boolean sessionCreation = true;
  private CipherSuiteList suites = null;
  private ProtocolList protocols = null;
  private boolean checkedEnabled = false;
  private String identificationAlgorithm = null;
  private AlgorithmConstraints algorithmConstraints = null;
  private static final String[] strings;

  // Decodes the string constants.
  static
  {
    String[] encoded = { "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      int position = 0;
      while (position < chars.length)
      {
        int key;
        // The key depends only on the character's position modulo 5, so the sequence of five keys
        // repeats along the string.
        switch (position % 5)
        {
        case 0:
          key = 82;
          break;
        case 1:
          key = 11;
          break;
        case 2:
          key = 15;
          break;
        case 3:
          key = 89;
          break;
        default:
          key = 48;
        }
        chars[position] = ((char)(chars[position] ^ key));
        position++;
      }
      // Interned, so equal results share one String instance.
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }

  SSLServerSocketImpl(int port, int backlog, SSLContextImpl source)
    throws IOException, SSLException
  {
    // The two-argument ServerSocket constructor binds at once to the port on all local addresses.
    super(port, backlog);
    initialize(source);
  }

  SSLServerSocketImpl(int port, int backlog, InetAddress address, SSLContextImpl source)
    throws IOException
  {
    // Binds to the port on the given local address only.
    super(port, backlog, address);
    initialize(source);
  }

  SSLServerSocketImpl(SSLContextImpl source)
    throws IOException
  {
    // No bind happens here; the socket stays unbound until bind is called.
    initialize(source);
  }

  private void initialize(SSLContextImpl source)
    throws SSLException
  {
    // A missing context is refused before any field is set.
    if (source == null)
      throw new SSLException(strings[1]);

    this.context = source;
    
    this.suites = CipherSuiteList.getDefault();
    // The shared server default is kept only for a DefaultSSLContext, which lets setUseClientMode
    // swap it later. Any other context gets a fresh copy built from the names, and that copy never
    // matches a shared default by identity.
    if ((source instanceof DefaultSSLContext)) {
      this.protocols = ProtocolList.getDefault(true);
    } else {
      this.protocols = new ProtocolList(source.getDefaultProtocols(true));
    }
  }

  @Override
  public String[] getSupportedCipherSuites()
  {
    // buildSupported is called before the shared supported list is read.
    CipherSuiteList.buildSupported();
    return CipherSuiteList.getSupported().names();
  }

  @Override
  public synchronized String[] getEnabledCipherSuites()
  {
    return this.suites.names();
  }

  @Override
  public synchronized void setEnabledCipherSuites(String[] suites)
  {
    // The new list replaces the old reference; sockets accepted earlier keep the list they were
    // given.
    this.suites = new CipherSuiteList(suites);
    this.checkedEnabled = false;
  }

  @Override
  public String[] getSupportedProtocols()
  {
    return ProtocolList.getSupported().names();
  }

  @Override
  public synchronized void setEnabledProtocols(String[] protocols)
  {
    // A list built from names is never a shared default, so a later setUseClientMode leaves it
    // alone. A name below TLSv1.2 makes the constructor throw.
    this.protocols = new ProtocolList(protocols);
  }

  @Override
  public synchronized String[] getEnabledProtocols()
  {
    return this.protocols.names();
  }

  @Override
  public void setNeedClientAuth(boolean need)
  {
    // Need and want share one field, so the last setter wins: setWantClientAuth(false) after
    // setNeedClientAuth(true) turns client authentication off.
    this.clientAuth = ((byte)(need ? 2 : 0));
  }

  @Override
  public boolean getNeedClientAuth()
  {
    return this.clientAuth == 2;
  }

  @Override
  public void setWantClientAuth(boolean want)
  {
    this.clientAuth = ((byte)(want ? 1 : 0));
  }

  @Override
  public boolean getWantClientAuth()
  {
    return this.clientAuth == 1;
  }

  /**
   * Trace of switching from server mode to client mode: serverMode true equals clientMode true, so
   * the mode is changing. The list is then replaced by the client default only if it is still the
   * shared server default. A list set explicitly survives the switch.
   */
  @Override
  public void setUseClientMode(boolean clientMode)
  {
    // Reset the protocols only when the mode actually changes.
    if ((this.serverMode == clientMode) && (ProtocolList.isDefaultOfOtherMode(this.protocols, !clientMode)))
      this.protocols = ProtocolList.getDefault(!clientMode);

    this.serverMode = (!clientMode);
  }

  @Override
  public boolean getUseClientMode()
  {
    return !this.serverMode;
  }

  @Override
  public void setEnableSessionCreation(boolean enabled)
  {
    this.sessionCreation = enabled;
  }

  @Override
  public boolean getEnableSessionCreation()
  {
    return this.sessionCreation;
  }

  @Override
  public synchronized SSLParameters getSSLParameters() {
    var parameters = super.getSSLParameters();

    // The endpoint identification algorithm and the algorithm constraints are held in fields here
    // and copied into the parameters the base class built.
    parameters.setEndpointIdentificationAlgorithm(this.identificationAlgorithm);

    parameters.setAlgorithmConstraints(this.algorithmConstraints);

    return parameters;
  }

  @Override
  public synchronized void setSSLParameters(SSLParameters parameters)
  {
    super.setSSLParameters(parameters);

    // Both values are stored so that accept can pass them into each new socket's engine.
    this.identificationAlgorithm = parameters.getEndpointIdentificationAlgorithm();

    this.algorithmConstraints = parameters.getAlgorithmConstraints();
  }

  @Override
  public Socket accept() throws IOException {
    // Each accepted socket takes the current values. Setters replace references rather than
    // mutating them, so later calls do not change sockets already accepted.
    var socket = new SSLSocketImpl(this.context, this.serverMode, this.suites, this.clientAuth, this.sessionCreation, this.protocols, this.identificationAlgorithm, this.algorithmConstraints);

    // implAccept blocks until a connection arrives and connects the socket to it. Only after that
    // does accepted have a peer address to copy.
    implAccept(socket);
    socket.accepted();
    return socket;
  }

  @Override
  public String toString()
  {
    var builder = new StringBuilder();
    builder.append(strings[0]);
    builder.append(super.toString());
    builder.append("");
    return builder.toString();
  }
}
