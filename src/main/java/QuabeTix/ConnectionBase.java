/*
 * Package-private subclass of OidCodec that adds no members, so it behaves exactly as OidCodec
 * does.
 */
package QuabeTix;

class ConnectionBase extends OidCodec
{}
