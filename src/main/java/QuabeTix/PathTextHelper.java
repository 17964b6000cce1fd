/*
 * Reads text from an XmlParser by path and builds paths from templates. A missing node or a failed
 * lookup yields an empty string rather than an exception.
 */
package QuabeTix;

class PathTextHelper {
  public String readText(XmlParser xml, String path) {
    if (!xml.hasNode(path)) {
      return "";
    }
    try {
      xml.assertXPath(path);
      return xml.getNodeContent();
    } catch (ProtocolException ex) {
    }
    return "";
  }

  /**
   * Converts a zero-based index to the one-based form the path expects: "/a/b[%d]" with index 0
   * becomes "/a/b[1]".
   */
  public String readTextAt(XmlParser xml, String pathWithIndex, int index) {
    String uiPath = formatInts(pathWithIndex, new int[]
        {
            index + 1
        });
    return readText(xml, uiPath);
  }

  public String readTextRelative(XmlParser xml, String prefix, String suffix) {
    StringBuffer buffer = new StringBuffer();
    // With no prefix, the path is rooted at the document element's name, so suffix "/x" gives
    // "/root/x" for root element root.
    if (prefix.length() == 0) {
      try {
        xml.assertXPath("/");
      } catch (ProtocolException ex) {
        return "";
      }
      buffer.append("/");
      buffer.append(xml.getElementName());
    } else {
      buffer.append(prefix);
    }
    buffer.append(suffix);
    return readText(xml, buffer.toString());
  }

  public static String formatInts(String format, int[] values) {
    String[] strings = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      strings[i] = (values[i] + "");
    }
    return formatStrings(format, strings);
  }

  // each '%' plus the following character is replaced by the next value
  public static String formatStrings(String template, String[] values) {
    String result = "";
    int valueIndex = 0;
    for (int i = 0; i < template.length(); i++) {
      if (template.charAt(i) == '%') {
        if (valueIndex < values.length) {
          result = result + values[valueIndex];
        }
        i++;
        valueIndex++;
      } else {
        result = result + template.charAt(i);
      }
    }
    return result;
  }

  /**
   * Reads an optional leading '-' and then digits until the first non-digit, so "12ab" gives 12,
   * "-7" gives -7, and null or "" give 0.
   */
  public int parseInt(String str) {
    if ((str == null) || (str.length() == 0)) {
      return 0;
    }
    int result = 0;
    int pos = 0;
    int multiplier = 1;
    if ('-' == str.charAt(0)) {
      multiplier = -1;
      pos = 1;
    }
    for (; pos < str.length(); pos++) {
      if ((str.charAt(pos) < '0') || (str.charAt(pos) > '9')) {
        break;
      }
      int charPos = str.charAt(pos) - '0';
      result = result * 10 + charPos;
    }
    return multiplier * result;
  }
}
