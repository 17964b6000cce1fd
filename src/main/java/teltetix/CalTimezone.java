/*
 * Presents one time zone definition whose fields all live in a VTimeZone core. The fields are a
 * time zone id, a URL, a last-modified value, and two parallel groups of name, offset-from,
 * offset-to, rule and start values, one group prefixed DST and one Std. Each getter forwards to
 * the core and each setter writes through it, turning any ProtocolException into a
 * TelteTixException. The public constructor creates a fresh core, the package-private one lets
 * CalTimezoneList wrap a core it already holds, and clone builds a new wrapper around a cloned
 * core.
 */
package teltetix;

import QuabeTix.ProtocolException;
import QuabeTix.VTimeZone;

public class CalTimezone implements Cloneable {

  /**
   * Only state of the object; when built through the package-private constructor it is shared with
   * the owning list, so changes show up there too.
   */
  private VTimeZone core = null;

  /* Construct an unitialized object */
  public CalTimezone() {
    core = new VTimeZone();
  }

  /* Construct an object with a given core
   * Used by the list object. */
  CalTimezone(VTimeZone core) {
    this.core = core;
  }

  /* Return this class' core object */
  VTimeZone getCore() {
    // Returns the same core object, which CalTimezoneList.unwrap relies on when it stores and
    // clones entries.
    return core;
  }

  public String getDSTName() {
    // DST accessors map onto the core's Daylight properties, and the Std ones below map onto its
    // Standard properties.
    return core.getDaylightName();
  }
  /**
   * A ProtocolException from the core is rethrown as TelteTixException.
   */
  public void setDSTName(String value) throws TelteTixException  {
    try {
      core.setDaylightName(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getDSTOffsetFrom() {
    return core.getDaylightOffsetFrom();
  }
  public void setDSTOffsetFrom(String value) throws TelteTixException  {
    try {
      core.setDaylightOffsetFrom(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getDSTOffsetTo() {
    return core.getDaylightOffsetTo();
  }
  public void setDSTOffsetTo(String value) throws TelteTixException  {
    try {
      core.setDaylightOffsetTo(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getDSTRule() {
    // Rule maps to the core's RRule property for this group, as StdRule does for the Standard
    // group.
    return core.getDaylightRRule();
  }
  public void setDSTRule(String value) throws TelteTixException  {
    try {
      core.setDaylightRRule(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getDSTStart() {
    // Start maps to the core's DtStart property; StdStart does the same on the Standard side.
    return core.getDaylightDtStart();
  }
  public void setDSTStart(String value) throws TelteTixException  {
    try {
      core.setDaylightDtStart(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getLastModified() {
    return core.getLastModified();
  }
  public void setLastModified(String value) throws TelteTixException  {
    try {
      core.setLastModified(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getStdName() {
    return core.getStandardName();
  }
  public void setStdName(String value) throws TelteTixException  {
    try {
      core.setStandardName(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getStdOffsetFrom() {
    return core.getStandardOffsetFrom();
  }
  public void setStdOffsetFrom(String value) throws TelteTixException  {
    try {
      core.setStandardOffsetFrom(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getStdOffsetTo() {
    return core.getStandardOffsetTo();
  }
  public void setStdOffsetTo(String value) throws TelteTixException  {
    try {
      core.setStandardOffsetTo(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getStdRule() {
    return core.getStandardRRule();
  }
  public void setStdRule(String value) throws TelteTixException  {
    try {
      core.setStandardRRule(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getStdStart() {
    return core.getStandardDtStart();
  }
  public void setStdStart(String value) throws TelteTixException  {
    try {
      core.setStandardDtStart(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getTimezoneId() {
    // The time zone id is held in the core's TzId property.
    return core.getTzId();
  }
  public void setTimezoneId(String value) throws TelteTixException  {
    try {
      core.setTzId(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  public String getURL() {
    // URL maps to the core's Url property; only the casing differs.
    return core.getUrl();
  }
  public void setURL(String value) throws TelteTixException  {
    try {
      core.setUrl(value);
    } catch (ProtocolException e) {
      throw new TelteTixException(e);
    }
  }

  /* clone() will return a new CalTimezone object. Since the members
   * of this class are contained in the core object, it is the only
   * member that must be cloned */
  public Object clone() throws CloneNotSupportedException {
    return new CalTimezone((VTimeZone) core.clone());
  }

}
