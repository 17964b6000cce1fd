/*
 * Subclasses PrivateKeyInfo without adding or overriding any members.
 */
package QuabeTix;

class DataSourceAdapter extends PrivateKeyInfo {
}
