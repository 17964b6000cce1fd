/*
 * Growable byte buffer in which only the first size bytes of data are content, so anyone reading
 * buffer() must stop at length(). Appends grow the array to a quarter beyond the needed size.
 * reset() goes back to an array of the starting capacity, while clear() keeps the current array.
 * The text append and decode methods convert with whatever encoding was last set. The static
 * helpers search and compare raw arrays.
 */
package QuabeTix;

class ByteBuilder {

  private int    size;
  private String encoding;

  private byte[] data;
  /**
   * This is the array length that reset() restores. It does not limit growth.
   */
  private int    capacity;

  ByteBuilder() { this( 256 ); }

  ByteBuilder(byte b[]) { this(b , 0 , b.length); }

  /**
   * start and length index into b. The initial 256-byte array is replaced by set when the range
   * does not fit.
   */
  ByteBuilder( byte b[] , int start , int length ){
    this(256);
    set(b , start , length);
  }

  ByteBuilder( int capacity ) {
    this.data = new byte[ capacity ];
    this.capacity = capacity;
  }

  ByteBuilder setEncoding(String encoding) {
    this.encoding = encoding;
    return this;
  }

  void reset(){
    size = 0;
    if( data.length != capacity ){
      data = new byte[ capacity ];
    }
  }

  void clear(){
    size = 0;
  }

  void setCapacity(int capacity){
    this.capacity = capacity;
    reset();
  }

  ByteBuilder set( byte b[] , int start , int length ){
    // The array is reused only when it is strictly longer than length. Otherwise it is replaced by
    // a new array holding just the copied range.
    if(data.length > length){
      System.arraycopy(b , start , data , 0 , length);
    }else{
      data = StringUtil.copyRange(b, start, length);
    }
    size = length;
    return this;
  }

  ByteBuilder set(byte b[], int length) { return set(b , 0 , length); }

  ByteBuilder set(byte b[]) { return set(b , b.length); }

  ByteBuilder appendText(String s) { return appendBytes(StringUtil.encodeCharset(s, encoding)); }

  ByteBuilder appendBytes(byte b[]){
    // An empty builder takes the bytes through set, which can reuse or replace the array instead
    // of growing it.
    return (size == 0) ? set(b) : append(b);
  }

  ByteBuilder appendRange(byte b[] , int start , int length){
    return (size == 0) ? set(b , start , length) : appendRange2(b , start , start + length);
  }

  ByteBuilder appendEncoded(String s) throws ProtocolException {
    return append(StringUtil.encodeCharset(s, encoding));
  }

  ByteBuilder append(byte b[]){ return appendRange2(b , 0 , b.length); }

  /**
   * The third parameter is an end index, not a count: appendRange(b, 2, 3) passes 2 and 5, and 3
   * bytes are copied. A null array appends nothing.
   */
  ByteBuilder appendRange2(byte b[] , int start , int length){
    if( b != null ){
      length -= start;
      ensureCapacity( length );
      System.arraycopy(b , start , data , size , length);
      size += length;
    }
    return this;
  }

  ByteBuilder appendInt(int i) { return append(StringUtil.intToBytes(i)); }

  ByteBuilder appendLong(long l) {
    return append(StringUtil.longToBytes(l, 8));
  }

  ByteBuilder appendByte(byte b) {
    ensureCapacity(1);
    data[ size++ ] = b;
    return this;
  }

  /**
   * Removes the half-open range [from, to) by shifting the tail left. Empty or out-of-range
   * requests are ignored, so truncate(n) with n >= size does nothing.
   */
  ByteBuilder remove(int from, int to) {
    if( from >= 0 && from < to && to <= size ){
      System.arraycopy(data , to , data , from , size - to);
      size -= ( to - from );
    }
    return this;
  }

  ByteBuilder truncate(int length){ return remove(length , size); }

  private void ensureCapacity(int length){
    int newSize = length + size;
    if( data.length < newSize ){
      try{
        // Grows to 125% of the needed size: 250 bytes held plus 10 appended gives newSize 260 and
        // a 325-byte array.
        byte[] newData = new byte[ newSize + newSize / 4 ];
        System.arraycopy(data , 0 , newData , 0 , size);
        data = newData;
      } catch(OutOfMemoryError ox){
        throw new ProtocolException( "Java heap space out of memory." );
      }
    }
  }

  static boolean startsWith(byte a[] , byte b[]){
    if(a.length < b.length) return false;
    for(int i = 0 ; i < b.length; i++){
      if(a[i] != b[i]) return false;
    }
    return true;
  }

  static boolean endsWith(byte a[], byte b[]){
    if(a.length < b.length) return false;
    for(int i = 1 ; i <= b.length; i++){
      if(a[a.length - i] != b[b.length - i]) return false;
    }
    return true;
  }

  static int indexOf(byte a[], byte b[], int start, int end){
    int j,m;
    // end becomes one past the last start at which b still fits: for end 10 and a 3-byte b, starts
    // run up to 7. An empty b returns -1.
    end -= ( b.length - 1);
    if((b.length == 0) || (end < 0)) return -1;
    m = b[0] ;
    loop: for(int i = start; i < end; i++){
      if(a[i] == m){
        for(j = 1; j < b.length; j++){
          if(a[i + j] != b[j]) continue loop;
        }
        return i;
      }
    }
    return -1;
  }

  static int indexOf(byte a[], byte b[]) { return indexOf(a, b, 0, a.length); }

  int indexOf(byte b[] , int start) { return indexOf(data , b , start , size); }

  int indexOf(byte b[]) { return indexOf(data , b , 0 , size); }

  static int lastIndexOf(byte a[], byte b[], int start, int end){
    int j,m;
    // start moves back so that all of b fits after it. i runs down to end exclusive, so an end of
    // -1 lets index 0 be tested.
    start -= (b.length - 1);
    if(start < 0) return -1;
    m = b[0] ;
    loop: for(int i = start; i > end; i--){
      if(a[i] == m){
        for(j = 1; j < b.length; j++){
          if(a[i + j] != b[j]) continue loop;
        }
        return i;
      }
    }
    return -1;
  }

  static int lastIndexOf(byte a[], byte b[]){
    return lastIndexOf(a, b, a.length - 1, -1);
  }

  int lastIndexOf(byte b[]){
    // Searches only the content, starting from its last byte.
    return lastIndexOf(data , b , size - 1 , -1);
  }

  byte byteAt(int offset) { return data[offset]; }

  byte[] toArray(){
    byte b[] = new byte[ size ];
    System.arraycopy(data , 0 , b , 0 , size);
    return b;
  }

  byte[] slice(int start, int end){
    byte b[] = new byte[end - start];
    System.arraycopy(data , start , b , 0 , b.length);
    return b;
  }

  byte[] tail(int start){ return slice(start, size); }

  int length() { return size; }

  /**
   * Returns the internal array itself, and bytes past length() are left over from earlier use.
   */
  byte[] buffer(){ return data; }

  static boolean equalsArray(byte a[], byte b[] ){
    if((a == null) || (b == null) || (a.length != b.length)) return false;
    for( int i = 0; i < a.length; i++){
      if( a[ i ] != b[ i ] ) return false;
    }
    return true;
  }

  static boolean regionMatches(byte a[], int start, byte b[], int offset, int len){
    if ((a == null) || (b == null)) return false;
    // Negative offsets are clamped to 0 rather than rejected.
    if(start < 0) start = 0;
    if(offset < 0) offset = 0;
    if(((a.length - start) < len) || ((b.length - offset) < len)) return false;
    for(int i = 0; i < len; i++){
      if( a[ start + i ] != b[ offset + i ] ) return false;
    }
    return true;
  }

  @Override
  public String toString(){ return StringUtil.bytesToString(data , 0 , size); }

  public String decode() throws ProtocolException { return StringUtil.decodeCharset(data, 0, size, encoding); }
}
