/*
 * Sets up the Keccak digest with digestLength 224 and a 144-byte rate, then resets it; clone
 * copies the current state into a fresh instance.
 */
package QuabeTix;

public class EncryptionSettings extends KeccakDigest {
    public EncryptionSettings() {
        this.digestLength = 224;
        this.rateBytes = 144;
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        EncryptionSettings encryptionSettings = new EncryptionSettings();
        copyTo(encryptionSettings);
        return encryptionSettings;
    }
}
