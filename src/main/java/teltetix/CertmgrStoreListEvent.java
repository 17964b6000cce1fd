package teltetix;

import java.util.EventObject;

/**
 * Names one certificate store, filled in by Certmgr.fireStoreList.
 */
public class CertmgrStoreListEvent extends EventObject {

  public String certStore = null;

  CertmgrStoreListEvent(Object source) {super(source);}
}
