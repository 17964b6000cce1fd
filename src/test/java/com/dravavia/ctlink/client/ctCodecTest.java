package com.dravavia.ctlink.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Packet framing (ctHeader) and element encoding (ctClientMessage). */
@RunWith(RobolectricTestRunner.class)
public class ctCodecTest {

	private static void add(ctClientMessage m, int type, Object value) {
		ctClientMessage.Element<Object> e = m.new Element<Object>();
		e.Type = (byte) type;
		e.Data.add(value);
		m.addItem(e);
	}

	private static Object value(ctClientMessage m, byte[] p, int i) {
		return m.getElement(p, i).Data.get(0);
	}

	@Test
	public void elementsRoundTrip() {
		ctClientMessage m = new ctClientMessage();
		add(m, 4, (short) -2);
		add(m, 10, "Ann Smith");
		add(m, 1, (byte) 0x81);
		add(m, 3, new byte[] {1, 2, 3});
		add(m, 6, new short[] {0x1234, -1});
		add(m, 7, 0x80000001);
		add(m, 9, new int[] {7, -7});
		m.setCrypto((byte) 3);
		byte[] p = m.getPayload();
		assertEquals(3, p[0]);
		assertEquals(7, m.getNumberOfElements(p));
		// every type byte but the last carries the continuation bit
		assertEquals((byte) 0x84, p[1]);
		assertEquals((byte) 0x8A, p[4]);
		assertEquals((short) -2, value(m, p, 0));
		assertEquals("Ann Smith", value(m, p, 1));
		assertEquals((byte) 0x81, value(m, p, 2));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) value(m, p, 3));
		assertArrayEquals(new short[] {0x1234, -1}, (short[]) value(m, p, 4));
		assertEquals(0x80000001, value(m, p, 5));
		assertArrayEquals(new int[] {7, -7}, (int[]) value(m, p, 6));
		assertEquals(9, m.getElement(p, 6).Type);
		// a character outside the basic plane is one replacement byte
		ctClientMessage e = new ctClientMessage();
		add(e, 10, "Ann \uD83D\uDE00");
		assertEquals("Ann ?", value(e, e.getPayload(), 0));
	}

	@Test
	public void truncatedOrMissingElementsAreRejected() {
		ctClientMessage m = new ctClientMessage();
		add(m, 4, (short) 5);
		add(m, 10, "0699");
		byte[] p = m.getPayload();
		byte[] cut = Arrays.copyOf(p, p.length - 2);
		assertEquals(5, (short) (Short) value(m, cut, 0));
		assertNull(m.getElement(cut, 1));
		assertNull(m.getElement(p, 2));
		assertNull(m.getElement(p, -1));
		byte[] unknown = p.clone();
		unknown[4] = 0x0F;
		assertNull(m.getElement(unknown, 1));
		assertEquals(0, m.getNumberOfElements(new byte[] {0}));
	}

	@Test
	public void headerRoundTrip() {
		ctHeader h = new ctHeader();
		h.setPayloadLength((short) 10);
		h.setType((short) 525);
		h.setSType((short) 5001);
		h.setIPSource("192.168.1.10");
		h.setPortSource((short) 40000);
		h.setTagSource((byte) 7);
		h.setTagDestination((byte) 1);
		h.setExtInfo((short) 0x1234);
		byte[] b = h.getHeader().clone();
		assertEquals(ctHeader.HEADER_LENGHT, b.length);
		// the wire length counts the bytes after the two length bytes: 31 header bytes and the payload
		assertEquals(41, b[0]);
		assertEquals(0, b[1]);
		assertArrayEquals(new byte[] {10, 1, (byte) 168, (byte) 192}, Arrays.copyOfRange(b, 15, 19));
		ctHeader r = new ctHeader();
		r.parseHeader(b);
		assertEquals(10, r.getPayloadLength());
		assertEquals(525, r.getType());
		assertEquals(5001, r.getSType());
		assertEquals(h.getIPSource(), r.getIPSource());
		assertEquals((short) 40000, r.getPortSource());
		assertEquals(7, r.getTagSource());
		assertEquals(1, r.getTagDestination());
		assertEquals(0x1234, r.getExtInfo());
		assertEquals(0, new ctHeader() { { setIPSource("not.an.ip"); } }.getIPSource());
	}
}
