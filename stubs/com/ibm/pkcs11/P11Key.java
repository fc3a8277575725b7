// Stand-in for the maker's outside PKCS#11 library.
package com.ibm.pkcs11;

import java.security.Key;

// A key held on a PKCS#11 token.
public abstract class P11Key implements Key
{
  // Removes the key object from its token.
  public abstract void rm();
}
