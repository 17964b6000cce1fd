/*
 * Holds one calendar alarm as a set of string properties, an integer action code and a repeat
 * count. readFrom fills it from an XML response, and toIcalString writes it back as an iCalendar
 * VALARM block. Action 0 means no alarm, so toIcalString returns an empty string; codes 1 to 3
 * select AUDIO, DISPLAY or EMAIL and decide which properties are written. reset sets every string
 * to empty and both ints to zero, and copyOf and equalsAlarm treat a null argument like such a
 * freshly reset alarm.
 */
package QuabeTix;

public class CalendarAlarm implements Cloneable {
    private String attachment;
    private String formatType;
    private String duration;
    private String description;
    private String attendee;
    private String summary;
    private String trigger;
    /**
     * Action code: 0 is none, 1 AUDIO, 2 DISPLAY, 3 EMAIL, matching both the readFrom mapping and
     * the switch in toIcalString.
     */
    private int action = 0;
    private int repeatCount = 0;

    public CalendarAlarm() {
        this.reset();
    }

    /**
     * The trigger is stored before setAction runs, but an action outside 0..3, for example 4,
     * still makes the constructor throw.
     */
    public CalendarAlarm(String aTrigger, int action) {
        this.reset();
        this.setTrigger(aTrigger);
        this.setAction(action);
    }

    public void reset() {
        this.attachment = "";
        this.formatType = "";
        this.duration = "";
        this.description = "";
        this.attendee = "";
        this.summary = "";
        this.trigger = "";
        this.action = 0;
        this.repeatCount = 0;
    }

    /**
     * Only 0 through 3 pass; -1 or 4 throws code 222 and leaves the stored action unchanged.
     */
    public void setAction(int v) throws ProtocolException {
        if (v < 0 || v >= 4) {
            throw new ProtocolException(222, "Invalid value for AlarmAction.");
        } else {
            this.action = v;
        }
    }

    public void setAttachment(String v) throws ProtocolException {
        this.attachment = v;
    }

    public void setFormatType(String v) throws ProtocolException {
        this.formatType = v;
    }

    public void setDuration(String v) throws ProtocolException {
        this.duration = v;
    }

    public void setDescription(String v) throws ProtocolException {
        this.description = v;
    }

    public void setAttendee(String v) throws ProtocolException {
        this.attendee = v;
    }

    public void setSummary(String v) throws ProtocolException {
        this.summary = v;
    }

    public void setTrigger(String v) throws ProtocolException {
        this.trigger = v;
    }

    public void setRepeatCount(int v) throws ProtocolException {
        this.repeatCount = v;
    }

    public int getAction() {
        return this.action;
    }

    public String getAttachment() {
        return this.attachment;
    }

    public String getFormatType() {
        return this.formatType;
    }

    public String getDuration() {
        return this.duration;
    }

    public String getDescription() {
        return this.description;
    }

    public String getAttendee() {
        return this.attendee;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getTrigger() {
        return this.trigger;
    }

    public int getRepeatCount() {
        return this.repeatCount;
    }

    /**
     * Each child element's text is read relative to baseXpath, and REPEAT is converted with
     * parseInt. The ACTION text is compared case-sensitively, so "audio" or a missing element both
     * give action 0.
     */
    public void readFrom(XmlParser parser, String baseXpath) throws ProtocolException {
        PathTextHelper xt = new PathTextHelper();
        String val = xt.readTextRelative(parser, baseXpath, "/ACTION");
        this.setDuration(xt.readTextRelative(parser, baseXpath, "/DURATION"));
        this.setDescription(xt.readTextRelative(parser, baseXpath, "/DESCRIPTION"));
        this.setAttendee(xt.readTextRelative(parser, baseXpath, "/ATTENDEE"));
        this.setSummary(xt.readTextRelative(parser, baseXpath, "/SUMMARY"));
        this.setTrigger(xt.readTextRelative(parser, baseXpath, "/TRIGGER"));
        this.setAttachment(xt.readTextRelative(parser, baseXpath, "/ATTACH"));
        this.setRepeatCount(xt.parseInt(xt.readTextRelative(parser, baseXpath, "/REPEAT")));
        if (val.equals("AUDIO")) {
            this.setAction(1);
        } else if (val.equals("DISPLAY")) {
            this.setAction(2);
        } else if (val.equals("EMAIL")) {
            this.setAction(3);
        } else {
            this.setAction(0);
        }

        // assertXPath moves the parser onto the alarm element itself, because FMTTYPE is read as
        // an attribute of that element rather than of a child. If this throws, formatType keeps
        // whatever value it had before.
        try {
            parser.assertXPath(baseXpath);
            this.setFormatType(parser.getAttributeValueByName("FMTTYPE"));
        } catch (ProtocolException ignored) {
            ;
        }

    }

    /**
     * Checks run in this order: action 0 returns "", an empty trigger throws 702, and DURATION and
     * REPEAT must be set together or not at all. For example, duration "PT5M" with repeat 0 throws
     * 703, and duration "" with repeat 2 throws 703 as well.
     */
    public String toIcalString() {
        ContentLines cl = new ContentLines();
        int action = this.getAction();
        if (action == 0) {
            return "";
        } else if (this.trigger.length() == 0) {
            throw new ProtocolException(702, "A Trigger is required for each alarm.");
        } else if (this.duration.length() > 0 && this.repeatCount == 0) {
            throw new ProtocolException(703, "Alarm Duration and Repeat must both have a value, or both be 0.");
        } else if (this.duration.length() == 0 && this.repeatCount > 0) {
            throw new ProtocolException(703, "Alarm Duration and Repeat must both have a value, or both be 0.");
        } else {
            // The FMTTYPE parameter is built once and attached to ATTACH for both AUDIO and EMAIL;
            // DISPLAY writes no attachment.
            String fmttype = "";
            if (this.getFormatType().length() > 0) {
                fmttype = "FMTTYPE=" + this.getFormatType().trim();
            }

            CalDavClient.writeProperty(cl, "BEGIN", "VALARM");
            CalDavClient.writeProperty(cl, "TRIGGER", this.getTrigger());
            // DURATION and REPEAT are written for every action, before the action-specific
            // properties.
            CalDavClient.writeProperty(cl, "DURATION", this.getDuration());
            CalDavClient.writeIntProperty(cl, "REPEAT", this.getRepeatCount());
            switch(this.getAction()) {
            case 1:
                CalDavClient.writeProperty(cl, "ACTION", "AUDIO");
                CalDavClient.writePropertyWithParams(cl, "ATTACH", this.getAttachment(), fmttype);
                break;
            case 2:
                CalDavClient.writeProperty(cl, "ACTION", "DISPLAY");
                CalDavClient.writeProperty(cl, "DESCRIPTION", this.getDescription());
                break;
            case 3:
                CalDavClient.writeProperty(cl, "ACTION", "EMAIL");
                CalDavClient.writeProperty(cl, "SUMMARY", this.getSummary());
                CalDavClient.writeProperty(cl, "DESCRIPTION", this.getDescription());
                CalDavClient.writeProperty(cl, "ATTENDEE", this.getAttendee());
                CalDavClient.writePropertyWithParams(cl, "ATTACH", this.getAttachment(), fmttype);
                break;
            default:
                throw new ProtocolException(222, "Invalid action encountered when building an alarm.");
            }

            CalDavClient.writeProperty(cl, "END", "VALARM");
            return cl.build();
        }
    }

    /**
     * super.clone copies each field. Every field is a String or an int, and Strings are immutable,
     * so the copy shares no changeable state with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * A null argument returns null, and an object of another type returns a new reset alarm. A
     * CalendarAlarm is copied field by field, bypassing the setters, so an action that was already
     * stored is taken over without being checked again.
     */
    public static CalendarAlarm copyOf(Object obj) {
        if (obj == null) {
            return null;
        } else {
            CalendarAlarm m = new CalendarAlarm();
            if (obj instanceof CalendarAlarm) {
                CalendarAlarm m2 = (CalendarAlarm)obj;
                m.attachment = m2.attachment;
                m.formatType = m2.formatType;
                m.duration = m2.duration;
                m.description = m2.description;
                m.attendee = m2.attendee;
                m.summary = m2.summary;
                m.trigger = m2.trigger;
                m.action = m2.action;
                m.repeatCount = m2.repeatCount;
            }

            return m;
        }
    }

    /**
     * A null argument stands for a reset alarm, so equalsAlarm(null, new CalendarAlarm()) is true.
     * Any other object is cast, and a non-CalendarAlarm makes the cast throw ClassCastException.
     * Strings are compared with equals and ints with ==.
     */
    public static boolean equalsAlarm(Object objM1, Object objM2) {
        CalendarAlarm m1;
        if (objM1 == null) {
            m1 = new CalendarAlarm();
        } else {
            m1 = (CalendarAlarm)objM1;
        }

        CalendarAlarm m2;
        if (objM2 == null) {
            m2 = new CalendarAlarm();
        } else {
            m2 = (CalendarAlarm)objM2;
        }

        return m1.attachment.equals(m2.attachment) && m1.formatType.equals(m2.formatType) && m1.duration.equals(m2.duration) && m1.description.equals(m2.description) && m1.attendee.equals(m2.attendee) && m1.summary.equals(m2.summary) && m1.trigger.equals(m2.trigger) && m1.action == m2.action && m1.repeatCount == m2.repeatCount;
    }
}
