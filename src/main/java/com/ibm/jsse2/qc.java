package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.AlgorithmConstraints;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;

final class qc extends SSLServerSocket
{
  private fc a;
  // 0 = no client auth, 1 = wanted, 2 = needed
  private byte b = 0;
  // true while in server mode
  private boolean c = true;
  private boolean d = true;
  private CipherSuiteList e = null;
  private ProtocolList f = null;
  private boolean g = false;
  private String h = null;
  private AlgorithmConstraints i = null;
  private static final String[] z;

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
      decoded[index] = new String(chars).intern();
    }
    z = decoded;
  }

  qc(int port, int backlog, fc source)
    throws IOException, SSLException
  {
    super(port, backlog);
    a(source);
  }

  qc(int port, int backlog, InetAddress address, fc source)
    throws IOException
  {
    super(port, backlog, address);
    a(source);
  }

  qc(fc source)
    throws IOException
  {
    a(source);
  }

  private void a(fc source)
    throws SSLException
  {
    if (source == null)
      throw new SSLException(z[1]);

    this.a = source;
    
    this.e = CipherSuiteList.getDefault();
    if ((source instanceof gc)) {
      this.f = ProtocolList.getDefault(true);
    } else {
      this.f = new ProtocolList(source.a(true));
    }
  }

  @Override
  public String[] getSupportedCipherSuites()
  {
    CipherSuiteList.buildSupported();
    return CipherSuiteList.getSupported().names();
  }

  @Override
  public synchronized String[] getEnabledCipherSuites()
  {
    return this.e.names();
  }

  @Override
  public synchronized void setEnabledCipherSuites(String[] suites)
  {
    this.e = new CipherSuiteList(suites);
    this.g = false;
  }

  @Override
  public String[] getSupportedProtocols()
  {
    return ProtocolList.getSupported().names();
  }

  @Override
  public synchronized void setEnabledProtocols(String[] protocols)
  {
    this.f = new ProtocolList(protocols);
  }

  @Override
  public synchronized String[] getEnabledProtocols()
  {
    return this.f.names();
  }

  @Override
  public void setNeedClientAuth(boolean need)
  {
    this.b = ((byte)(need ? 2 : 0));
  }

  @Override
  public boolean getNeedClientAuth()
  {
    return this.b == 2;
  }

  @Override
  public void setWantClientAuth(boolean want)
  {
    this.b = ((byte)(want ? 1 : 0));
  }

  @Override
  public boolean getWantClientAuth()
  {
    return this.b == 1;
  }

  @Override
  public void setUseClientMode(boolean clientMode)
  {
    // Reset the protocols only when the mode actually changes.
    if ((this.c == clientMode) && (ProtocolList.isDefaultOfOtherMode(this.f, !clientMode)))
      this.f = ProtocolList.getDefault(!clientMode);

    this.c = (!clientMode);
  }

  @Override
  public boolean getUseClientMode()
  {
    return !this.c;
  }

  @Override
  public void setEnableSessionCreation(boolean enabled)
  {
    this.d = enabled;
  }

  @Override
  public boolean getEnableSessionCreation()
  {
    return this.d;
  }

  @Override
  public synchronized SSLParameters getSSLParameters() {
    var parameters = super.getSSLParameters();

    parameters.setEndpointIdentificationAlgorithm(this.h);

    parameters.setAlgorithmConstraints(this.i);

    return parameters;
  }

  @Override
  public synchronized void setSSLParameters(SSLParameters parameters)
  {
    super.setSSLParameters(parameters);

    this.h = parameters.getEndpointIdentificationAlgorithm();

    this.i = parameters.getAlgorithmConstraints();
  }

  @Override
  public Socket accept() throws IOException {
    var socket = new sc(this.a, this.c, this.e, this.b, this.d, this.f, this.h, this.i);

    implAccept(socket);
    socket.a();
    return socket;
  }

  @Override
  public String toString()
  {
    var builder = new StringBuilder();
    builder.append(z[0]);
    builder.append(super.toString());
    builder.append("");
    return builder.toString();
  }
}
