/*
 * Feeds BusService, MemberService and BusHelper the test server's replies, and also hand-made
 * broken XML, then checks what each parser returns. order() builds an order whose fields all
 * differ, and said() folds a Result into "error message" for one-line checks. The @Before step
 * fills MainActivity.arrStationList with stations 16 and 27 before each test. Several tests chain
 * calls: a lock result fills the order's seats and remark, which the later submit and sale depend
 * on.
 */
package com.taltanex.bus;

import static org.junit.Assert.*;

import com.taltanex.bus.activity.MainActivity;
import com.taltanex.bus.common.BusHelper;
import com.taltanex.bus.common.Const;
import com.taltanex.bus.common.FormatUtil;
import com.taltanex.bus.common.Result;
import com.taltanex.bus.domain.Bus;
import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.Person;
import com.taltanex.bus.domain.Station;
import com.taltanex.bus.domain.impl.GetMobileAdImgFileName;
import com.taltanex.bus.domain.impl.TicketInfoSimp;
import com.taltanex.bus.domain.member.Member;
import com.taltanex.bus.domain.service.BusService;
import com.taltanex.bus.domain.service.MemberService;
import com.taltanex.bus.net.NetService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The reply parsers, on the replacement server's replies and on broken ones. */
public class ReplyParsingTest extends AppTestCase {

	/** An order for a bus of the seed data, every field distinct. */
	static Order order(int station, String busNo, int n) {
		Bus b = new Bus("10:00", 20, "38.5", "15.0");
		b.stationId = station;
		b.busNumber = busNo;
		b.date = "2026-05-03";
		b.sendStation = "玉林总站";
		b.endStation = "北流";
		b.stationCode = "S27";
		b.lineCode = "L2701";
		Person p = new Person();
		p.number = n;
		p.name = "李四";
		p.phone = "13900139000";
		p.idCode = "11010519491231002X";
		// The station is a parameter, so lock tests can vary it across the 26-29 range of the
		// remark rule.
		return new Order(BusService.createOrderId(), b, p);
	}

	/**
	 * Joins the error flag and the message, so an error with no message reads "false null".
	 */
	static String said(Result r) {
		return r.error + " " + r.message;
	}

	/** Station.getById finds these, as after the home screen's load. */
	@Before
	public void stations() {
		MainActivity.arrStationList = new ArrayList<HashMap<String, String>>();
		for (String id : new String[] { "16", "27" }) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("station_id", id);
			MainActivity.arrStationList.add(m);
		}
	}

	@Test
	public void buses() {
		// The raw reply passes through fixXML before parseBus. The supplier and start point passed
		// in are copied onto each bus, as the last two fields show.
		List<Bus> list = BusService.parseBus(FormatUtil.fixXML(NetService.getTicketInfoOfSimp(
				new TicketInfoSimp(16, "北流", "2026-5-3", Const.GO_TIME[0], "T"))), "SUP", "START");
		assertEquals(3, list.size());
		Bus b = list.get(0);
		assertEquals("08:30 金桥站 北流 85.0 310.0 40 B1601 S16 L1601 南宁-北流 大型高一 SUP START",
				String.join(" ", b.time, b.sendStation, b.endStation, b.price, b.liCheng, b.canCellTicket + "",
						b.busNumber, b.stationCode, b.lineCode, b.lineName, b.types, b.supplier, b.startpoint));
		// The second bus of this reply has no tickets left.
		assertFalse(list.get(1).haveTicket());
		// prices are cut, not rounded, whole numbers kept; a Table that never closes is dropped
		list = BusService.parseBus("<NewDataSet><Table><QuanPiao>12.56</QuanPiao><LiCheng>7.99</LiCheng></Table>"
				+ "<Table><QuanPiao>30</QuanPiao><LiCheng>120</LiCheng></Table>"
				+ "<Table><ClassTime>09:00</ClassTime>", "", "");
		assertEquals(2, list.size());
		// 12.56 becomes 12.5 and 7.99 becomes 7.9, while 30 and 120 stay as they are.
		assertEquals("12.5 7.9", list.get(0).price + " " + list.get(0).liCheng);
		assertEquals("30 120", list.get(1).price + " " + list.get(1).liCheng);
	}

	@Test
	public void lock() {
		Order o = order(27, "B2701", 2);
		String reply = BusService.lockTicket(o);
		assertFalse(BusService.parseLockResult(reply, o).error);
		// A two-seat lock gives the seats "1,2" and one L-code per seat as the remark.
		assertEquals("1,2", o.getSeatList());
		assertTrue(o.getRemark().matches("L\\d+,L\\d+"));
		// The same reply checked against another order fails, because the order ids differ.
		assertEquals("true 锁票前后的订单号不符", said(BusService.parseLockResult(reply, order(27, "B2701", 2))));
		Order many = order(16, "B1603", 6);
		// Six seats on B1603 are more than remain. The seat list then stays null.
		assertEquals("true 余票不足", said(BusService.parseLockResult(BusService.lockTicket(many), many)));
		assertNull(many.getSeatList());
		assertTrue(BusService.parseLockResult("<NewDataSet />", o).error);
		// only stations 26-29 keep 说明 as the remark
		for (int s = 25; s <= 30; s++) {
			Order x = order(s, "", 1);
			// The id is set to X so that the 交易代码 field of the hand-made reply matches.
			x.setId("X");
			BusService.parseLockResult("<Table><交易代码>X</交易代码><结果>0</结果><说明>L1</说明></Table>", x);
			assertEquals(s == 25 || s == 30 ? "" : "L1", x.getRemark());
		}
	}

	@Test
	public void orderAndSale() {
		Order o = order(27, "B2701", 1);
		assertFalse(BusService.parseLockResult(BusService.lockTicket(o), o).error);
		// The first submit succeeds with no message. Submitting the same order again fails.
		assertEquals("false null", said(BusService.parseOrderResult(BusService.submitOrder(o))));
		assertEquals("true 提交订单失败！", said(BusService.parseOrderResult(BusService.submitOrder(o))));
		// An empty reply counts as success for a submit but as an error for a sale.
		assertFalse(BusService.parseOrderResult("<NewDataSet />").error);
		Result r = BusService.parseOnlineSaleTicketResult(BusService.OnLineSaleTickets(o));
		assertFalse(r.error);
		// A successful sale returns a message of T followed by digits.
		assertTrue(r.message.matches("T\\d+"));
		assertEquals("true 该票已售出", said(BusService.parseOnlineSaleTicketResult(BusService.OnLineSaleTickets(o))));
		assertTrue(BusService.parseOnlineSaleTicketResult("<NewDataSet />").error);
	}

	@Test
	public void stationsAndAds() {
		Station s = BusService.parseOnlineGetStationAccount(BusService.OnlineGetStationAcount(27));
		assertEquals("27 玉林总站 pay27@station.example", s.id + " " + s.name + " " + s.alixpay);
		// An unknown station still parses, to id 0. A non-numeric id gives null instead.
		assertEquals(0, BusService.parseOnlineGetStationAccount(BusService.OnlineGetStationAcount(99)).id);
		assertNull(BusService.parseOnlineGetStationAccount("<StationID>x</StationID>"));
		String ads = "ad1.jpg^ad2.jpg^ad3.jpg";
		assertEquals(ads, BusService.parseOnlineGetAdFileName(BusService.OnlineGetAdFileName()));
		assertNull(BusService.parseOnlineGetAdFileName("<NewDataSet />"));
		GetMobileAdImgFileName e = new GetMobileAdImgFileName("T");
		// getServerResponse returns the result text, "" for an empty result element and null when
		// the element is absent.
		assertEquals(ads, BusHelper.getServerResponse(e, FormatUtil.fixXML(NetService.postData(e))));
		assertEquals("", BusHelper.getServerResponse(e, "<GetMobileAdImgFileNameResult />"));
		assertNull(BusHelper.getServerResponse(e, "<NewDataSet />"));
	}

	@Test
	public void members() {
		Member m = (Member) MemberService.login("tester", "123456").data;
		assertEquals("tester 小张 张三 13800138000", String.join(" ", m.name, m.nickName, m.realName, m.phone));
		assertNull(Member.parse("<NewDataSet />"));
		assertEquals("true 密码错误", said(MemberService.login("tester", "654321")));
		assertEquals("false 恭喜您，注册成功！", said(MemberService.register("newbie", "abc123", "", "")));
		assertEquals("true 用户名已存在", said(MemberService.register("newbie", "abc123", "", "")));
		// With the server stopped, postData returns "--NO_NET--" and login reports that there is
		// no network.
		server.stop();
		assertEquals("--NO_NET--", NetService.postData(new GetMobileAdImgFileName("T")));
		assertEquals("true 无法连接到网络，请检查网络", said(MemberService.login("tester", "123456")));
	}
}
