package teltetix;

import QuabeTix.NamedBytes;

/**
 * Read-only wrapper over a NamedBytes core; there are no setters, so the values are fixed at
 * construction.
 */
public class CertExtension implements Cloneable {

  private NamedBytes core = null;

  /* Construct an object with a given core */
  CertExtension(NamedBytes core) {
    this.core = core;
  }

  /* Construct an object from an OID, a value (copied) and a critical flag */
  public CertExtension(String name, byte[] data, boolean flag) {
    // The value array is cloned so later edits to the caller's array do not change this extension;
    // a null value stays null.
    core = new NamedBytes(name, (data == null) ? null : data.clone(), flag);
  }

  /* Return this class' core object */
  NamedBytes getCore() {
    return core;
  }

  /**
   * The critical flag maps to the core's flag field, and the OID to its name field.
   */
  public boolean getCritical() {
    return core.isFlag();
  }

  public String getOID() {
    return core.getName();
  }

  /**
   * Returns what the core holds directly, so a caller may get the stored array itself rather than
   * a copy.
   */
  public byte[] getValue() {
    return core.getData();
  }

  /* clone() will return a new CertExtension object. Since the members
   * of this class are contained in the core object, it is the only
   * member that must be cloned */
  public Object clone() throws CloneNotSupportedException {
    return new CertExtension((NamedBytes) core.clone());
  }

}
