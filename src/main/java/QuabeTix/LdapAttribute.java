package QuabeTix;

/**
 * Represents a single LDAP attribute: a name, a value and a modification operation.
 *
 * <p>When a context is set, values of attributes whose names end in "GUID" or "Sid"
 * can be converted between their binary form and their string form.</p>
 */
public class LdapAttribute extends BaseRecord2 {

    private LdapClient  context;
    private String stringValue = null;
    private int modOp;
    private String name;
    private byte[] value;

    /**
     * Creates an attribute from the given context, name,
     * value, and modop.
     */
    public LdapAttribute( LdapClient context,  String name, byte[] value, int modOp ) {

        this.context = context;
        this.modOp = modOp;
        this.name = name;
        this.value = value;
        
    }

    public LdapAttribute() {
        this( "", "", 0 );
    }

    /**
     * Creates an attribute with the given name and the default value.
     */
    public LdapAttribute( String name ) {

        this( name, EMPTY_BYTES, 0 );
    }

    /**
     * Creates an attribute from the given name and value.
     */
    public LdapAttribute( String name, String stringValue ) {

        this( name, stringValue, 0 );
    }

    /**
     * Creates an attribute from the given name,
     * value, and modop.
     * 
     * @param name attribute name to be set
     * @param stringValue attribute value to be set
     * @param modOp modification operation to be used
     */
    public LdapAttribute( String name, String stringValue, int modOp ) {

        this( name, StringUtil.toBytes( stringValue ), modOp );
        // Set after the chained constructor, since that path leaves stringValue null.
        this.stringValue = stringValue;
    }

    /**
     * Creates an attribute from the given name,
     * value, and modop.
     * 
     * @param name attribute name to be set
     * @param value attribute value to be set
     * @param modOp modification operation to be used
     */
    public LdapAttribute( String name, byte[] value, int modOp ) {
        this( (LdapClient) null, name, value, modOp );
    }

    /**
     * modification operation to be used.
     * @see #setModOp
     */
    public int getModOp() { return modOp; }

    /**
     * attribute name.
     * @see #setName
     */
    public String getName() { return name; }

    /**
     * attribute value.
     * @see #setValue
     */
    public byte[] getValue() { return value; }

    /**
     * attribute value, with GUID and SID values converted to their string form.
     * @see #setEncodedValue
     */
    public byte[] getEncodedValue() { return encodeValue( getValue() );}

    /**
     * attribute value as a string, if it was set as one.
     */
    public String getStringValue() { return stringValue; }

    /**
     * modification operation to be used.
     * @param modOp a value from 0 to 2
     * @see #getModOp
     */
    public void setModOp( int modOp ) throws ProtocolException {
        if ( modOp < 0 || modOp > 2 ) throw new ProtocolException( 202, "Invalid ModOp value." );
        this.modOp = modOp;
    }

    /**
     * attribute name.
     * @see #getName
     */
    public void setName( String name ) { this.name = name; }

    /**
     * attribute value. Clears the string value.
     * @see #getValue
     */
    public void setValue( byte[] value ) { 
        this.value = value; 
        // The string form no longer matches new bytes, so it is dropped.
        stringValue = null;
    }

    /**
     * attribute value, with GUID and SID values given in their string form.
     * @see #getEncodedValue
     */
    public void setEncodedValue( byte[] value ) {
        setValue( decodeValue( value ) );
    }

    /**
     * Set the attribute value.
     * @param value byte array containing the attribute value 
     * @param offset offset specifying where in the array to start reading values from
     * @param length how many bytes to read from the array for the value of this attribute
     */
    public void setValueRange( byte[] value, int offset, int length ) {
        // The slice goes through setEncodedValue, so a string-form GUID or SID in it is converted
        // back to binary.
        setEncodedValue( StringUtil.copyRange( value, offset, length ) );
    }

    public void setContext( LdapClient context ) {
        this.context = context;
    }
    
    private byte[] encodeValue( byte[] value ) {
        
        try {

        // Without a context or a name no conversion is attempted, so the value passes through as
        // given.
        if ( context == null || StringUtil.isNullOrEmpty( name ) ) return value;
        if ( value == null || value.length <= 0 ) return value;
        if ( context.getFriendlyGuid() && name.endsWith( "GUID" ) ) {

            // Only the returned bytes carry the string form; the stored value keeps its binary
            // form, so getValue is unchanged by this call.
            return context.encodeString( StringUtil.guidToString( value ) );
            
        }
        
        if ( context.getFriendlySid() && name.endsWith( "Sid" ) ) {

            // A binary SID shorter than 28 bytes is returned untouched; the reads below need
            // offsets up to 27.
            if ( value.length < 28 ) return value;
        
            // Byte 0 and byte 1 become the first two numbers; bytes 2 to 7 are skipped, and bytes
            // 8 to 27 are read as five little-endian 4-byte numbers, giving "S-a-b-c-d-e-f-g".
            String sid = "S-" + (int) value[0];
            sid += "-" + (int) value[1];
            sid += "-" + StringUtil.readLittleEndian( value, 8, 4 );
            sid += "-" + StringUtil.readLittleEndian( value, 12, 4 );
            sid += "-" + StringUtil.readLittleEndian( value, 16, 4 );
            sid += "-" + StringUtil.readLittleEndian( value, 20, 4 );
            sid += "-" + StringUtil.readLittleEndian( value, 24, 4 );
            
            value = context.encodeString( sid );
        }
        } catch ( Exception ex ) { } // invalid format
        
        return value;    
    }

    private byte[] decodeValue( byte[] value ) {

        try {
            
        if ( context == null || StringUtil.isNullOrEmpty( name ) ) return value;
        if ( value == null || value.length <= 0 ) return value;
        if ( context.getFriendlyGuid() && name.endsWith( "GUID" ) ) {

            return StringUtil.stringToGuid( context.decodeString( value ) );
            
        }
        
        if ( context.getFriendlySid() && name.endsWith( "Sid" ) ) {

            String[] tokens = StringUtil.split( context.decodeString( value ), "-", true );

            // Eight tokens are needed: "S" plus the seven numbers written below; fewer leaves the
            // value as given.
            if ( tokens == null || tokens.length < 8 ) return value;
            
            int j = 0;
            // A first token other than "S" keeps the original bytes.
            if ( tokens[0].equals( "S" ) ) {

                // The rebuilt SID is always 28 bytes, the same layout encodeValue reads.
                value = new byte[28];
                for ( int i = 1; i < 8; i++ ) {

                    if ( i == 1 ) {

                        value[j] = (byte) ( Integer.parseInt( tokens[i] ) & 0xFF );
                        j++;
                        
                    } else if ( i == 2 ) {

                        // The second number is written both at byte 1 and at byte 7, and bytes 2
                        // to 6 stay zero, so j moves by 6 between the two writes.
                        value[j] = (byte) ( Integer.parseInt( tokens[i] ) & 0xFF );
                        j += 6;
                        value[j] = (byte) ( Integer.parseInt( tokens[i] ) & 0xFF );
                        j++;
                        
                    } else {
                    
                        // Each remaining number fills 4 little-endian bytes at offsets 8, 12, 16,
                        // 20 and 24.
                        StringUtil.writeLittleEndian( Long.parseLong( tokens[i] ), value, j, 4 );
                        j += 4;
                    }
                }
            }
        }
        } catch ( Exception ex ) { } // invalid format
        
        return value;    
    }
    
    @Override
    public Object clone() 
            throws java.lang.CloneNotSupportedException {

        return super.clone();
    }

    @Override
    public String getCharset() {

        // A context whose sendDigestConnect is 3 or more forces UTF8; otherwise the base encoding
        // applies.
        return ( context != null && context.getProtocolVersion() >= 3 ?  "UTF8" : super.getCharset() );
    }

}
