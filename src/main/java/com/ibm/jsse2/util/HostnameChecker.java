/*
 * Decides whether a certificate names a host, and throws CertificateException when it does not.
 * match sorts the host into an IP literal or a name, then walks the subject alternative names for
 * an entry of the same kind. Only when a name host meets no DNS entries at all does it fall back
 * to the subject's CN. DNS entries and the CN go through matches, whose wildcard rule depends on
 * the type given to getInstance, while addresses are compared after both sides are resolved.
 */
package com.ibm.jsse2.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;
import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

// Matches a host name or IP address against a certificate's subject alternative names, else its CN.
public final class HostnameChecker
{
  // 1: HTTPS, a wildcard may stand for part of the left-most label; 2: LDAP, only for the whole label.
  private final byte type;

  private HostnameChecker(byte type)
  {
    this.type = type;
  }

  /**
   * Each call makes a new checker, and any byte other than 2 gets the partial-label wildcard rule.
   */
  public static HostnameChecker getInstance(byte type)
  {
    return new HostnameChecker(type);
  }

  public void match(String host, X509Certificate cert) throws CertificateException
  {
    // Any colon, or a host made of nothing but digits and dots, counts as an address, so such a
    // host is never compared with DNS entries or the CN.
    var ip = host.indexOf(':') >= 0 || host.matches("[\\d.]+");
    var names = cert.getSubjectAlternativeNames();
    var dnsNames = false;
    // A certificate without the extension yields null, which is walked as an empty list so that
    // the CN fallback can still apply.
    for (List<?> name : names == null ? List.<List<?>>of() : names)
    {
      // Tags follow the X.509 GeneralName choice, where 7 is iPAddress and 2 is dNSName; entries
      // of other kinds are passed over.
      var kind = (Integer)name.get(0);
      if (ip && kind == 7 && sameAddress(host, (String)name.get(1)))
        return;
      if (!ip && kind == 2)
      {
        dnsNames = true;
        if (matches((String)name.get(1), host))
          return;
      }
    }
    // A single DNS entry, even one that fails to match, rules out the CN.
    if (!ip && !dnsNames && matches(commonName(cert), host))
      return;
    throw new CertificateException("No name matching " + host + " found");
  }

  private static boolean sameAddress(String host, String address)
  {
    try
    {
      return InetAddress.getByName(host).equals(InetAddress.getByName(address));
    }
    catch (UnknownHostException e)
    {
      return false;
    }
  }

  // The most specific CN of the subject, or null.
  private static String commonName(X509Certificate cert) throws CertificateException
  {
    try
    {
      String cn = null;
      // getRdns lists the name from its right end, so the loop ends on the left-most, most
      // specific CN.
      for (var rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns())
        if (rdn.getType().equalsIgnoreCase("CN"))
          cn = rdn.getValue().toString();
      return cn;
    }
    catch (InvalidNameException e)
    {
      throw new CertificateException(e);
    }
  }

  // A wildcard matches within the left-most label only.
  private boolean matches(String name, String host)
  {
    // A certificate with no CN matches nothing.
    if (name == null)
      return false;
    name = name.toLowerCase(Locale.ROOT);
    host = host.toLowerCase(Locale.ROOT);
    int nameDot = name.indexOf('.'), hostDot = host.indexOf('.');
    // Without a dot on both sides, or when the text from the first dot on differs, only an exact
    // match counts: "*.a.b" matches "x.a.b" but never "a.b" or "x.y.a.b".
    if (nameDot < 0 || hostDot < 0 || !name.substring(nameDot).equals(host.substring(hostDot)))
      return name.equals(host);
    var label = name.substring(0, nameDot);
    var hostLabel = host.substring(0, hostDot);
    int star = label.indexOf('*');
    // No star, or two or more stars, means the labels are compared literally.
    if (star < 0 || star != label.lastIndexOf('*'))
      return label.equals(hostLabel);
    // The LDAP rule accepts a starred label only when the label is the star alone.
    if (type == 2)
      return label.equals("*");
    // The star may stand for nothing, but the host label must hold the text on both sides of it:
    // "a*a" takes "aa" and "aba" but not "a", whose one letter would otherwise serve as both
    // prefix and suffix.
    return hostLabel.length() >= label.length() - 1 && hostLabel.startsWith(label.substring(0, star))
        && hostLabel.endsWith(label.substring(star + 1));
  }
}
