// Stand-in for the maker's outside security library.
package com.ibm.security.util;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class DisabledAlgorithmConstraints implements AlgorithmConstraints
{
  private static final Pattern KEY_SIZE = Pattern.compile("(\\S+)\\s+keySize\\s*(<=?)\\s*(\\d+)");

  protected final AlgorithmDecomposer decomposer;
  private final String[] disabled;
  private final Map<String, Integer> minimumKeySizes = new HashMap<>();

  // Reads the security property's comma-separated list; a blank or unset one disables nothing.
  public DisabledAlgorithmConstraints(String propertyName, AlgorithmDecomposer decomposer)
  {
    this(split(Security.getProperty(propertyName)), decomposer);
  }

  // Entries: a plain name disables it; "NAME keySize < N" (or <=) limits its keys.
  public DisabledAlgorithmConstraints(String[] algorithms, AlgorithmDecomposer decomposer)
  {
    this.decomposer = decomposer;
    var names = new ArrayList<String>();
    for (var entry : algorithms)
    {
      var limit = KEY_SIZE.matcher(entry.trim());
      if (limit.matches())
        minimumKeySizes.put(limit.group(1).toUpperCase(),
            Integer.parseInt(limit.group(3)) + (limit.group(2).length() == 2 ? 1 : 0));
      else if (!entry.isBlank() && entry.trim().indexOf(' ') < 0)
        names.add(entry.trim());
    }
    this.disabled = names.toArray(new String[0]);
  }

  private static String[] split(String list)
  {
    return list == null || list.isBlank() ? new String[0] : list.trim().split("\\s*,\\s*");
  }

  // True when neither the name nor any of its parts is disabled.
  protected static boolean checkAlgorithm(String[] disabled, String algorithm, AlgorithmDecomposer decomposer)
  {
    var parts = decomposer.decompose(algorithm);
    for (var entry : disabled)
      if (entry.equalsIgnoreCase(algorithm) || parts.stream().anyMatch(entry::equalsIgnoreCase))
        return false;
    return true;
  }

  // True when the algorithm (if named), the key's algorithm and the key's size are permitted.
  protected boolean checkConstraints(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters)
  {
    if (!algorithm.isEmpty() && !checkAlgorithm(disabled, algorithm, decomposer))
      return false;
    if (!checkAlgorithm(disabled, key.getAlgorithm(), decomposer))
      return false;
    var minimum = minimumKeySizes.get(key.getAlgorithm().toUpperCase());
    var size = keySize(key);
    return minimum == null || size < 0 || size >= minimum;
  }

  // Size in bits, or -1 when unknown.
  private static int keySize(Key key)
  {
    if (key instanceof RSAKey rsa)
      return rsa.getModulus().bitLength();
    if (key instanceof ECKey ec)
      return ec.getParams().getCurve().getField().getFieldSize();
    if (key instanceof DSAKey dsa && dsa.getParams() != null)
      return dsa.getParams().getP().bitLength();
    return -1;
  }

  public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters)
  {
    return checkAlgorithm(disabled, algorithm, decomposer);
  }

  public boolean permits(Set<CryptoPrimitive> primitives, Key key)
  {
    return checkConstraints(primitives, "", key, null);
  }

  public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters)
  {
    return checkConstraints(primitives, algorithm, key, parameters);
  }
}
