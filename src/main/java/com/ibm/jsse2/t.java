package com.ibm.jsse2;

// A hello extension type.
final class t
{
  static final t d = new t(0, "server_name");
  static final t p = new t(10, "supported_groups");
  static final t q = new t(11, "ec_point_formats");
  static final t l = new t(13, "signature_algorithms");
  static final t o = new t(23, "extended_master_secret");
  static final t m = new t(0xff01, "renegotiation_info");
  final int a;
  private final String b;

  private t(int id, String name)
  {
    this.a = id;
    this.b = name;
  }

  // The known type with that number, or a new one.
  static t a(int id)
  {
    for (var type : new t[] { d, p, q, l, o, m })
      if (type.a == id)
        return type;
    return new t(id, "type_" + id);
  }

  @Override
  public String toString()
  {
    return this.b;
  }
}
