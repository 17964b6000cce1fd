/*
 * Event object carrying a raw header array, a payload array and a status flag; the arrays are
 * stored as passed, not copied.
 */
package com.dravavia.ctlink.client;

import java.util.EventObject;

public class ctClientEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	public byte[] header;
	public byte[] payload;
	public boolean status;
	public ctClientEvent(Object source, byte[] hdr, byte[] pld, boolean stat) {
		super(source);
		header = hdr;
		payload = pld;
		status = stat;
	}

}
