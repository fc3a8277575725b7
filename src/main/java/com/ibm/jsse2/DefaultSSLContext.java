/*
 * Constructs the default context by loading the key store and trust store named by system
 * properties. It initialises the default-algorithm key and trust manager factories with them and
 * passes their managers to engineInit with no SecureRandom. Properties ending in Password and Type
 * supply each store's password and type.
 */
package com.ibm.jsse2;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

// The SSLContext "Default": key and trust managers from the javax.net.ssl.* properties.
public final class DefaultSSLContext extends SSLContextImpl
{
  public DefaultSSLContext()
    throws GeneralSecurityException, IOException
  {
    var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore("javax.net.ssl.keyStore"), password("javax.net.ssl.keyStore"));
    var trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keyStore("javax.net.ssl.trustStore"));
    engineInit(keys.getKeyManagers(), trust.getTrustManagers(), null);
  }

  private static char[] password(String property)
  {
    var password = System.getProperty(property + "Password");
    // Null when the property is unset, in which case both the store load and the key factory
    // receive a null password.
    return password == null ? null : password.toCharArray();
  }

  // The key store a property names, of the type its Type property names; null when unset.
  private static KeyStore keyStore(String property)
    throws GeneralSecurityException, IOException
  {
    var file = System.getProperty(property);
    if (file == null)
      return null;
    // Falls back to KeyStore.getDefaultType() when no Type property, such as
    // javax.net.ssl.trustStoreType, is set.
    var store = KeyStore.getInstance(System.getProperty(property + "Type", KeyStore.getDefaultType()));
    try (var input = new FileInputStream(file))
    {
      // The same prefix names the password, for example javax.net.ssl.trustStorePassword; the
      // stream is closed after loading, even when the load fails.
      store.load(input, password(property));
    }
    return store;
  }
}
