/*
 * Maps hello extension numbers to shared constant objects, so code can compare types with ==. A
 * number with no constant gets a fresh object named type_ followed by the number.
 */
package com.ibm.jsse2;

// A hello extension type.
final class ExtensionType
{
  static final ExtensionType SERVER_NAME = new ExtensionType(0, "server_name");
  static final ExtensionType SUPPORTED_GROUPS = new ExtensionType(10, "supported_groups");
  static final ExtensionType EC_POINT_FORMATS = new ExtensionType(11, "ec_point_formats");
  static final ExtensionType SIGNATURE_ALGORITHMS = new ExtensionType(13, "signature_algorithms");
  static final ExtensionType EXTENDED_MASTER_SECRET = new ExtensionType(23, "extended_master_secret");
  /**
   * 0xff01 is 65281 in decimal.
   */
  static final ExtensionType RENEGOTIATION_INFO = new ExtensionType(0xff01, "renegotiation_info");
  final int id;
  private final String name;

  private ExtensionType(int id, String name)
  {
    this.id = id;
    this.name = name;
  }

  // The known type with that number, or a new one.
  static ExtensionType valueOf(int id)
  {
    for (var type : new ExtensionType[] { SERVER_NAME, SUPPORTED_GROUPS, EC_POINT_FORMATS, SIGNATURE_ALGORITHMS, EXTENDED_MASTER_SECRET, RENEGOTIATION_INFO })
      if (type.id == id)
        return type;
    // A fresh object on every call, so two unknown types with the same id are not == to each
    // other; for example, 43 gives type_43.
    return new ExtensionType(id, "type_" + id);
  }

  @Override
  public String toString()
  {
    return this.name;
  }
}
