/*
 * Checks the local order store in BusService. An order saved with addOrder reads back field for
 * field from getOrder, and payOrder sets its state to 1. An id that is not 20 characters long is
 * not found, and getOrderList has a fixed sort order. fields flattens an order, its bus and its
 * person into one string, so a single assertEquals compares them all.
 */
package com.taltanex.bus;

import static org.junit.Assert.*;

import com.taltanex.bus.domain.Bus;
import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.Person;
import com.taltanex.bus.domain.service.BusService;

import org.junit.Test;

/** The local order store behind "my tickets". */
public class OrderStoreTest extends AppTestCase {

	static String fields(Order o) {
		Bus b = o.getBus();
		Person p = o.getPerson();
		// String.join takes only strings, so the numeric fields are turned into text with + "".
		return String.join("|", o.getId(), o.getState() + "", o.getDate().getTime() + "", o.getSeatList(),
				b.sendStation, b.endStation, b.stationId + "", b.stationCode, b.price, b.liCheng, b.lineCode,
				b.busNumber, b.time, b.date, p.number + "", p.name, p.phone, p.idCode);
	}

	@Test
	public void roundTrip() {
		Order o = ReplyParsingTest.order(27, "B2701", 2);
		o.setSeatList("3,4");
		o.setDate(1700000000123L);
		assertTrue(BusService.addOrder(o) > 0);
		assertEquals(fields(o), fields(BusService.getOrder(o.getId())));
		assertEquals(1, BusService.payOrder(o.getId()));
		// The in-memory copy is given state 1 by hand so that fields() can be compared with the
		// stored, paid order.
		o.setState(1);
		assertEquals(fields(o), fields(BusService.getOrder(o.getId())));
		// only 20-character ids are looked up
		o.setId("1234567890123456789");
		BusService.addOrder(o);
		assertNull(BusService.getOrder(o.getId()));
	}

	@Test
	public void newestFirst() {
		for (int i = 1; i <= 4; i++) {
			Order o = ReplyParsingTest.order(27, "B2701", 1);
			// The prefix has 19 characters; with i appended, each id is 20 characters long and
			// ends in i.
			o.setId("2026050300000000000" + i);
			// Order 2 is dated 2000 and the rest 1000, so order 2 comes first. Then come the
			// unpaid 4 and 1, then the paid 3, which gives "2413".
			o.setDate(i == 2 ? 2000 : 1000);
			BusService.addOrder(o);
		}
		BusService.payOrder("20260503000000000003");
		String ids = "";
		for (Order o : BusService.getOrderList())
			ids += o.getId().charAt(19);
		// newest first, then unpaid first, then the higher id
		assertEquals("2413", ids);
	}
}
