// Stand-in for the maker's outside security library.
package com.ibm.security.util;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class AlgorithmDecomposer
{
  private static final Pattern SEPARATORS = Pattern.compile("with|and|/|_", Pattern.CASE_INSENSITIVE);

  // "SHA256withRSA" gives SHA256, RSA and SHA-256.
  public Set<String> decompose(String algorithm)
  {
    var parts = new HashSet<String>();
    for (var part : SEPARATORS.split(algorithm))
    {
      if (part.isEmpty())
        continue;
      parts.add(part);
      var digest = part.toUpperCase().replace("-", "");
      if (digest.equals("SHA"))
        digest = "SHA1";
      if (digest.matches("SHA\\d+"))
      {
        parts.add(digest);
        parts.add("SHA-" + digest.substring(3));
      }
    }
    return parts;
  }
}
