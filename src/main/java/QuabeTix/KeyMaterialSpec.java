/*
 * A KeySpec holding password bytes and EdDSA parameters. The array reference is stored, not
 * copied.
 */
package QuabeTix;

import java.security.spec.KeySpec;

class KeyMaterialSpec implements KeySpec {

  private EdDSAParameterSpec params;
  private byte[]             password;

  public KeyMaterialSpec(byte[] password, EdDSAParameterSpec params) {
    this.params = params;
    this.password = password;
  }
}
