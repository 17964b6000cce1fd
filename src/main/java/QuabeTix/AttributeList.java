/*
 * Parses a space-separated element text such as `img src="a.png" w="3"` into a name plus parallel
 * key and value lists that share an index, and toString writes the same shape back inside
 * brackets.
 */
package QuabeTix;

import java.util.Vector;

class AttributeList {

  private String name = "" ;

  private Vector keys;

  private Vector values;

  public AttributeList(){
    keys   = new Vector();
    values = new Vector();
  }

  /**
   * Returns true for "-" without touching any field. Returns false at the first malformed pair,
   * and pairs already read stay in the lists.
   */
  public boolean parse(String attrText) {
    if ("-".equals(attrText)) {
      return true;
    }

    // Because the text is split on single spaces, a quoted value cannot contain a space.
    String[] tokens = attrText.split(" ");
    this.name = tokens[0];
    for (int i = 1; i < tokens.length; i++) {
      int v = tokens[i].indexOf("=");
      // then we have something wrong.
      if (v <= 0 || v >= tokens[i].length() - 1)
        return false;

      String tempKey = tokens[i].substring(0, v);
      String tempVal = tokens[i].substring(v + 1);

      int realLen = tempVal.length();
      // the value must be quoted and not empty.
      if (realLen <= 2 || tempVal.charAt( 0 ) != '"')
        return false;

      // After the decrement realLen indexes the closing quote, so substring(1, realLen) drops both
      // quotes.
      if (tempVal.charAt( --realLen ) != '"')
          return false;

      this.keys.add(tempKey);
      this.values.add(tempVal.substring(1, realLen));
    }
    return true ;
  }

  @Override
  public String toString(){
    String s = "[" + name;
    for(int i = 0; i < keys.size(); i++){
      s = s + " " + keys.get(i) + "=\"" + values.get(i) + "\"";
    }
    return s + "]";
  }

  public String getKey(int nIndex){ return (String)keys.get(nIndex); }

  public void setKey(String value , int nIndex){ keys.setElementAt(value , nIndex); }

  public String getValue(int nIndex){ return (String)values.get(nIndex); }

  public void setValue( String value , int nIndex ){ values.setElementAt(value , nIndex); }

  public String getName(){ return name; }

  public void setName(String value){ name = value; }

  public int size(){ return keys.size(); }

  public void truncate( int length )
  {
    // setSize pads both lists with null entries when length is larger than the current size.
    keys.setSize(length);
    values.setSize(length);
  }

}
