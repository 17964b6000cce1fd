/*
 * Holds one key's container, type, algorithm id and length, filled in by Certmgr.fireKeyList.
 */
package teltetix;

import java.util.EventObject;

public class CertmgrKeyListEvent extends EventObject {

  public String keyContainer = null;
  public int keyType = 0;
  public String algId = null;
  public int keyLen = 0;

  CertmgrKeyListEvent(Object source) {super(source);}
}
