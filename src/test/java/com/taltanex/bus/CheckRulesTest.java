/*
 * Plain JUnit checks, with no screens or server, of the rules the booking steps rely on: the ID
 * number check, which returns the empty string for a good number and a message otherwise; the
 * passenger check, which returns null or the first failing message; the XML body and time parsing
 * of a ticket query; and the text, number and price helpers.
 */
package com.taltanex.bus;

import static org.junit.Assert.*;

import com.taltanex.bus.common.CheckIDCard;
import com.taltanex.bus.common.FormatUtil;
import com.taltanex.bus.domain.Bus;
import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.Person;
import com.taltanex.bus.domain.impl.TicketInfoSimp;
import com.taltanex.bus.domain.service.BusService;

import org.junit.Test;

/** Checks and values the booking rests on: ID numbers, passengers, the query, text helpers, prices. */
public class CheckRulesTest {

	@Test
	public void idCard() {
		CheckIDCard c = new CheckIDCard();
		// the screens compare the answer with ==
		assertSame("", c.IDCardValidate("11010519491231002X"));
		// An old 15-digit, all-digit number passes as well as an 18-digit one.
		assertSame("", c.IDCardValidate("110105491231002"));
		assertEquals("身份证号码长度应该为15位或18位。", c.IDCardValidate("1101054912310021"));
		assertEquals("15位号码应全为数字，18位号码除最后一位外应全为数字。", c.IDCardValidate("1101054912310X2"));
		assertEquals("身份证生日无效。", c.IDCardValidate("110105200002300021"));
		assertEquals("身份证生日不在有效范围。", c.IDCardValidate("110105209912310021"));
		assertEquals("身份证无效，不是合法的身份证号码。", c.IDCardValidate("110105194912310021"));
	}

	@Test
	public void passenger() {
		assertEquals("没有填写乘客信息", BusService.checkPerson(null));
		Person p = new Person();
		p.name = " ";
		p.phone = "13800138000";
		assertEquals("请填写乘客姓名", BusService.checkPerson(p));
		p.name = "张三";
		// Rejected phones: a 154 prefix, a non-digit, ten digits and a leading space; the 147
		// prefix below passes, since the check moves on to the ID.
		for (String bad : new String[] { "15412345678", "14,12345678", "1380013800", " 13800138000" }) {
			p.phone = bad;
			assertEquals(bad, "请填写正确的手机号", BusService.checkPerson(p));
		}
		p.phone = "14712345678";
		p.idCode = "11010519491231002";
		assertEquals("请填写18位身份证号码", BusService.checkPerson(p));
		// Spaces around an otherwise valid 18-character ID do not fail the check.
		p.idCode = " 11010519491231002X ";
		assertNull(BusService.checkPerson(p));
	}

	@Test
	public void ticketQuery() {
		TicketInfoSimp t = new TicketInfoSimp(16, "北流", "2026-5-3", "06:00-12:00", "APP");
		// The date is padded to two digits and the range is split into begin and end time at the
		// hyphen.
		assertTrue(t.getPostXML().contains("<StationID>16</StationID><StationName>北流</StationName>"
				+ "<ClassDate>2026-05-03</ClassDate><BClassTime>06:00</BClassTime><EClassTime>12:00</EClassTime>"
				+ "<AccessSource>APP</AccessSource>"));
		assertEquals("2026-11-20", t.getFormatDateStr("2026-11-20"));
		// A space also separates the two times.
		t.setTime("08:00 09:30");
		assertEquals("08:00 09:30", t.beginTime + " " + t.endTime);
		// not two parts: the whole day, Const.GO_TIME[0]
		t.setTime("08:00-09:30-10:00");
		assertEquals("00:00 23:59", t.beginTime + " " + t.endTime);
	}

	@Test
	public void textHelpers() {
		// one level comes off: what the inner XML escaped stays escaped
		assertEquals("<a x=\"1\">&lt;b&gt; &amp; 'c'</a>", FormatUtil.fixXML(
				"&lt;a x=&quot;1&quot;&gt;&amp;lt;b&amp;gt; &amp;amp; &apos;c&apos;&lt;/a&gt;"));
		assertEquals("--NO_NET--", FormatUtil.fixXML("--NO_NET--"));
		// strToInt trims before parsing and returns the default for text that does not parse or
		// for null.
		assertEquals(12, FormatUtil.strToInt(" 12 ", 7));
		assertEquals(7, FormatUtil.strToInt("1x", 7));
		assertEquals(7, FormatUtil.strToInt(null, 7));
		assertTrue(FormatUtil.getRandomDigital(40).matches("\\d{40}"));
		assertTrue(BusService.createOrderId().matches("\\d{20}"));
	}

	@Test
	public void totalPrice() {
		Person p = new Person();
		p.number = 3;
		// The expected value is 3 × (85.5 + 2) = 262.5.
		assertEquals(262.5f, new Order("1", new Bus("08:30", 40, "310.0", "85.5"), p).getTotalPrice(), 0.001f);
	}
}
