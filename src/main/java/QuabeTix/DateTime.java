/*
 * Parses and formats dates with a fixed table of US-locale patterns and wraps one Calendar
 * instant. Parsing tries every pattern, keeps each one that succeeds, and findClosestFormat picks
 * a single result. If none succeeds, a ProtocolException with code 202 is thrown. Instance methods
 * read, shift or format the wrapped instant, and the add methods change it in place.
 */
package QuabeTix;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class DateTime {
  public static final String[] DATE_FORMATS =
      {
      "EEE, d MMM yy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss Z", "d MMM yy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z", "MM/dd/yyyy HH:mm:ss", "EEEE, MMMM dd, yyyy h:mm:ss a",
      "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'", "yyyy'-'MM'-'dd'T'HH':'mm':'ss", "yyyy'-'MM'-'dd HH':'mm':'ss'Z'", "M/d/yyyy hh:mm:ss a", "M/d/yyyy hh:mm a", "EEEE, MMMM dd, yyyy h:mm:ss a", "EEEE, MMMM dd yyyy h:mm a",
      "yyMMddHHmmssZ", "yyyyMMddHHmmssZ", "yyyyMMddHHmmss'Z'", "yyMMddHHmmss'Z'", "yyMMddHHmmsszzzz", "yyyyMMddHHmmsszzzz", "yyyyMMddHHmmssSSSS",
      "dd-MMM-yyyy HH:mm:ss"
  };
  private static Locale LOCALE = Locale.US;
  private Calendar calendar = null;

  /**
   * Returns null instead of throwing when the text does not fit the pattern. Patterns that end in
   * a quoted literal Z are read as GMT, since the zone is not in the text.
   */
  static Date parseWithFormat(String format, String dateStr) {
    try {
      SimpleDateFormat dateFormat = new SimpleDateFormat(format, LOCALE);
      if (format.endsWith("'Z'")) {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
      }
      return dateFormat.parse(dateStr);
    } catch (Exception e) {
    }
    return null;
  }

  public static String formatCurrent(String dateFormat) {
    return new DateTime().format2(dateFormat);
  }

  static Date parseDate(String dateStr) {
    return parseLenient(dateStr, true);
  }

  static Date parseLenient(String dateStr, boolean useSystem) {
    return parseAny(dateStr, DATE_FORMATS, useSystem);
  }

  // prefers a literal-'Z' format whose length matches a 'Z'-terminated input
  static Date findClosestFormat(Vector formatterStrings, Vector dateValues, String dateString) {
    if (formatterStrings.size() == 0) {
      return null;
    }
    for (int i = formatterStrings.size() - 1; i >= 0; i--) {
      String formatString = (String) formatterStrings.get(i);
      if ((formatString.endsWith("'Z'")) && (dateString.endsWith("Z"))) {
        String badPart = formatString.substring(0, formatString.length() - 3);
        String goodPart = dateString.substring(0, dateString.length() - 1);
        if (badPart.length() == goodPart.length()) {
          return (Date) dateValues.get(i);
        }
      }
    }
    return (Date) dateValues.get(0);
  }

  /**
   * Several patterns can accept the same text, because SimpleDateFormat.parse need not consume the
   * whole string, so every success is collected before one is chosen. The useSystem flag is not
   * read here.
   */
  static Date parseAny(String dateStr, String[] formatArray, boolean useSystem) {
    try {
      Vector formatterStrings = new Vector();
      Vector dateValues = new Vector();
      for (int i = 0; i < formatArray.length; i++) {
        Date dateValue = parseWithFormat(formatArray[i], dateStr);
        if (dateValue != null) {
          formatterStrings.add(formatArray[i]);
          dateValues.add(dateValue);
        }
      }
      Date closest = findClosestFormat(formatterStrings, dateValues, dateStr);
      if (closest != null) {
        return closest;
      }
    } catch (Exception ex) {
      throw new ProtocolException(202, "Date string is in an unknown format.");
    }
    throw new ProtocolException(202, "Date string is in an unknown format.");
  }

  static String formatDate(Date d, String dateFormat) {
    try {
      SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, LOCALE);

      return formatter.format(d);
    } catch (Exception e) {
      throw new ProtocolException(202, "Could not understand date format string.");
    }
  }

  /**
   * Removes the first parenthesised segment, such as a trailing zone comment, before parsing, then
   * rewrites the result as MM/dd/yyyy HH:mm:ss. Only the first '(' and the first ')' after it are
   * considered.
   */
  static String normalizeDate(String dateStr) throws ProtocolException {
    int par = dateStr.indexOf('(');
    int par2 = dateStr.indexOf(')');
    if ((par > -1) && (par2 > par)) {
      dateStr = dateStr.substring(0, par) + dateStr.substring(par2 + 1);
    }
    Date dateValue = parseDate(dateStr);
    return formatDate(dateValue, "MM/dd/yyyy HH:mm:ss");
  }

  public static String formatRfc() {
    return formatCurrent("EEE, d MMM yyyy HH:mm:ss Z");
  }

  public static DateTime create() {
    return new DateTime();
  }

  /**
   * The instant is set while the calendar is in GMT and the original zone is restored afterwards,
   * so fields read later use the default zone.
   */
  public DateTime(long millis) {
    this.calendar = Calendar.getInstance();

    TimeZone tz = this.calendar.getTimeZone();
    this.calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
    this.calendar.setTime(new Date(millis));
    this.calendar.setTimeZone(tz);
  }

  public DateTime(Date dt) {
    this.calendar = Calendar.getInstance();
    this.calendar.setTime(dt);
  }

  public DateTime() {
    this(new Date());
  }

  public DateTime(String dateValue, String dateFormat) {
    this(parseAny(dateValue, new String[]
        {
            dateFormat
        },
        false));
  }

  @Override
  public String toString() {
    return format2("MM/dd/yyyy HH:mm:ss");
  }

  public String format2(String dateFormat) {
    return formatDate(getDate(), dateFormat);
  }

  public Date getDate() {
    return this.calendar.getTime();
  }

  /**
   * getTimeInMillis counts from the epoch, so the zone set on the clone does not change the value
   * returned.
   */
  public long getGmtMillis() {
    Calendar clone = (Calendar) this.calendar.clone();
    clone.setTime(getDate());
    clone.setTimeZone(TimeZone.getTimeZone("GMT"));
    return clone.getTimeInMillis();
  }

  public long getMillis() {
    Calendar clone = (Calendar) this.calendar.clone();
    clone.setTime(getDate());
    return clone.getTimeInMillis();
  }

  public String formatGmt(String format) {
    Calendar clone = (Calendar) this.calendar.clone();
    clone.setTime(getDate());
    clone.setTimeZone(TimeZone.getTimeZone("GMT"));
    SimpleDateFormat formatter = new SimpleDateFormat(format, LOCALE);
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    return formatter.format(clone.getTime());
  }

  public int getDayOfMonth() {
    // Field 5 is Calendar.DAY_OF_MONTH.
    return this.calendar.get(5);
  }

  /**
   * Mutates this object's calendar directly, since the local refers to the same Calendar, and
   * returns this for chaining.
   */
  public DateTime addMillis(long millis) {
    Calendar clone = this.calendar;
    clone.setTimeInMillis(clone.getTimeInMillis() + millis);
    return this;
  }

  public DateTime addSeconds(int secInt) {
    // Field 13 is Calendar.SECOND; like addMillis, this changes the instance in place.
    this.calendar.add(13, secInt);
    return this;
  }

  public int compareWith(DateTime other) {
    return getDate().compareTo(other.getDate());
  }
}
