/*
 * Presents a calendar alarm as properties that delegate to one wrapped CalendarAlarm. Several
 * properties are renamed on the way: AttachmentType is FormatType, Message is Description,
 * Recipient is Attendee, Repeat is RepeatCount and Subject is Summary. Setters forward the value
 * and rethrow ProtocolException as TelteTixException. The package-private constructor and
 * getWrappedAlarm let CalAlarmList share native alarms, and clone wraps a cloned CalendarAlarm.
 */
package teltetix;

import QuabeTix.CalendarAlarm;
import QuabeTix.ProtocolException;

public class CalAlarm implements Cloneable {

	/**
	 * All alarm state lives here, so wrappers around the same CalendarAlarm see each other's
	 * changes.
	 */
	private CalendarAlarm wrappedAlarm = null;


	/**
	 * Int codes for the Action property. setAction forwards any int to CalendarAlarm without
	 * checking it against these constants.
	 */
	public static final int aNoAlarm = 0;
	public static final int aAudio = 1;
	public static final int aDisplay = 2;
	public static final int aEmail = 3;

	public CalAlarm() {
		this.wrappedAlarm = new CalendarAlarm();
	}

	/**
	 * Wraps an existing native alarm without copying it, as CalAlarmList.wrap does.
	 */
	CalAlarm(CalendarAlarm ca) {
		wrappedAlarm = ca;
	}

	/**
	 * Subject and action go unchanged to CalendarAlarm's two-argument constructor.
	 */
	public CalAlarm(String subject, int action) {
		wrappedAlarm = new CalendarAlarm(subject, action);
	}

	/**
	 * Returns the live native alarm, which CalAlarmList.unwrap and clone use directly.
	 */
	CalendarAlarm getWrappedAlarm() {
		return wrappedAlarm;
	}

	// Action
	public int getAction() {
		return wrappedAlarm.getAction();
	}
	public void setAction(int newVal) throws TelteTixException {
		try {
			wrappedAlarm.setAction(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Attachment
	public String getAttachment() {
		return wrappedAlarm.getAttachment();
	}
	public void setAttachment(String newVal) throws TelteTixException {
		try {
			wrappedAlarm.setAttachment(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// AttachmentType
	public String getAttachmentType() {
		return wrappedAlarm.getFormatType();
	}
	public void setAttachmentType(String newVal) throws TelteTixException {
		try {
			wrappedAlarm.setFormatType(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Duration
	public String getDuration() {
		return wrappedAlarm.getDuration();
	}
	public void setDuration(String newVal) throws TelteTixException {
		try {
			wrappedAlarm.setDuration(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Message
	public String getMessage() {
		return wrappedAlarm.getDescription();
	}
	public void setMessage(String newVal) throws TelteTixException {
		try {
			wrappedAlarm.setDescription(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Recipient
	public String getRecipient() {
		return wrappedAlarm.getAttendee();
	}
	public void setRecipient(String newVal) throws TelteTixException {
		try {
			wrappedAlarm.setAttendee(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Repeat
	public int getRepeat() {
		// The repeat count is passed through as a plain int, with no range check before
		// CalendarAlarm receives it.
		return wrappedAlarm.getRepeatCount();
	}
	public void setRepeat(int newVal) throws TelteTixException {
		try {
			wrappedAlarm.setRepeatCount(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Subject
	public String getSubject() {
		return wrappedAlarm.getSummary();
	}
	public void setSubject(String newVal) throws TelteTixException {
		try {
			wrappedAlarm.setSummary(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	// Trigger
	public String getTrigger() {
		return wrappedAlarm.getTrigger();
	}
	public void setTrigger(String newVal) throws TelteTixException {
		try {
			wrappedAlarm.setTrigger(newVal);
		} catch (ProtocolException ek) {
			throw new TelteTixException(ek);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		// The copy wraps the cloned CalendarAlarm, not this one. A CloneNotSupportedException from
		// CalendarAlarm propagates, and CalAlarmList.addAll then falls back to the original.
		return new CalAlarm((CalendarAlarm)this.wrappedAlarm.clone());
	}
}
