/*
 * Wraps a native TextHolder as a reference whose URL is the holder's text; the package-private
 * constructor shares the given holder, and clone wraps the holder's clone.
 */
package teltetix;

import QuabeTix.TextHolder;

public class LDAPReference implements Cloneable {
  private TextHolder nativeReference = null;

  public LDAPReference() {
    nativeReference = new TextHolder();
  }

  LDAPReference(TextHolder ref) {
    nativeReference = ref;
  }

  TextHolder getNativeReference() { return nativeReference; }


  public String getURL() { return nativeReference.getText(); }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return new LDAPReference((TextHolder)nativeReference.clone());
  }
}
