/*
 * Connects orders to local storage, to the remote ticket service and to checks on passenger input.
 * Orders are flattened to ContentValues and stored through a lazily built OrderDao. Remote calls
 * wrap an order or id in a request entity tagged with the client name, post it through NetService
 * and return the reply XML, mostly after FormatUtil.fixXML. Each parse method runs one
 * XmlPullParser loop and copies the text that follows chosen start tags into buses, a Result, a
 * Station or a string. buildAlixCell turns an order into a payment cell, and checkPerson validates
 * a passenger.
 */
package com.taltanex.bus.domain.service;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.taltanex.bus.alixpay.AlixHelper;
import com.taltanex.bus.common.Const;
import com.taltanex.bus.common.FormatUtil;
import com.taltanex.bus.common.Result;
import com.taltanex.bus.domain.Bus;
import com.taltanex.bus.domain.Order;
import com.taltanex.bus.domain.OrderDao;
import com.taltanex.bus.domain.Person;
import com.taltanex.bus.domain.ServiceEntity;
import com.taltanex.bus.domain.Station;
import com.taltanex.bus.domain.impl.BuserInfo;
import com.taltanex.bus.domain.impl.ConfirmOrderEntity;
import com.taltanex.bus.domain.impl.GetMobileAdImgFileName;
import com.taltanex.bus.domain.impl.GetStationAccount;
import com.taltanex.bus.domain.impl.LockEntity;
import com.taltanex.bus.domain.impl.OnlineSaleTicketEntity;
import com.taltanex.bus.domain.impl.OrderEntity;
import com.taltanex.bus.domain.impl.UpdateTicketEntity;
import com.taltanex.bus.net.NetService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class BusService {

	public static final String TAG="BusService";

	// client name sent to the ticket service with every request
	private static final String CLIENT_NAME = "YOUR_CLIENT_NAME";

	/**
	 * getOrderDao passes whatever this holds to the OrderDao constructor on first use; the cached
	 * DAO keeps that context afterward.
	 */
	public static Context context;
	// ----------order ---------------------------

	public static OrderDao orderDao;

	public static OrderDao getOrderDao() {
		if (orderDao == null) {
			orderDao = new OrderDao(context);
		}
		return orderDao;
	}

	/**
	 * Maps the order, its bus and its person to the column names the DAO stores. Any exception
	 * while reading them, such as a null bus or person, makes the method log and return null
	 * rather than a partial set.
	 */
	private static ContentValues buildFromOrder(Order order) {
		ContentValues values = null;
		try {
			values = new ContentValues();
			// 主索引
			values.put("orderId", order.getId());

			values.put("state", order.getState());

			values.put("seatList", order.getSeatList());
			values.put("totalPrice", order.getTotalPrice());
			// addDate is stored as epoch milliseconds taken from the order's Date.
			values.put("addDate", order.getDate().getTime());

			// bus
			values.put("bus_sendStation", order.getBus().sendStation);
			values.put("bus_endStation", order.getBus().endStation);
			values.put("bus_stationId", order.getBus().stationId);
			values.put("bus_stationCode", order.getBus().stationCode);
			values.put("bus_price", order.getBus().price);
			values.put("bus_liCheng", order.getBus().liCheng);
			values.put("bus_lineCode", order.getBus().lineCode);
			values.put("bus_busNumber", order.getBus().busNumber);
			values.put("bus_time", order.getBus().time);
			values.put("bus_date", order.getBus().date);

			// person
			values.put("p_number", order.getPerson().number);
			values.put("p_name", order.getPerson().name);
			values.put("p_phone", order.getPerson().phone);
			values.put("p_idCode", order.getPerson().idCode);

		} catch (Exception e) {
			values = null;
			e.printStackTrace(System.out);
			Log.e(TAG, " 在buildFromOrder时出错了，" + e.getMessage());
		}
		return values;
	}



	/**
	 * Returns the DAO insert result cast to int; buildFromOrder may hand null here when the order
	 * could not be read.
	 */
	public static int addOrder(Order order) {
		ContentValues cv = buildFromOrder(order);
		System.out.println("插入一个Order！！！！！！！！！");
		return (int) getOrderDao().insert(cv);
	}

	public static List<Order> getOrderList() {
		return getOrderDao().getAll();
	}

	/**
	 * Sets state to 1 on rows whose orderId matches and returns what the DAO update returns.
	 */
	public static int payOrder(String orderId) {
		ContentValues cv = new ContentValues();
		cv.put("state", 1);
		return getOrderDao().update(cv, "orderId = ?",
				new String[] { orderId });
	}

	/**
	 * Ids from createOrderId are always 20 characters, so any other length is rejected here
	 * without a lookup; a null id throws.
	 */
	public static Order getOrder(String id) {
		if (id.length() != 20)
			return null;
		return getOrderDao().getBy("orderId", id);
	}

	// ---------end order ------------------------

	public static List<Bus> parseBus(String result, String Supplier,
			String startpoint) {
		// Each Table element yields one Bus: its start tag creates the bus, the child tags below
		// fill fields from the text event right after them, and its end tag appends it. If parsing
		// throws, the buses finished before that point are still returned.
		List<Bus> buss = new ArrayList<Bus>();
		Bus bus = null;
		try {

			XmlPullParser pullParser = Xml.newPullParser();
			StringReader in = new StringReader(result);
			pullParser.setInput(in);
			int type = pullParser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (pullParser.getName().equals("Table")) {
						// start a new bus
						bus = new Bus();
					} else if (pullParser.getName().equals("ClassTime")) {
						// supplier and startpoint are copied only here, so a Table without a
						// ClassTime child leaves them unset.
						pullParser.next();
						bus.time = pullParser.getText();
						bus.supplier = Supplier;
						bus.startpoint = startpoint;
					}
					else if (pullParser.getName().equals("SendStation")) {
						pullParser.next();
						bus.sendStation = pullParser.getText();

					}
					else if (pullParser.getName().equals("StationName")) {
						pullParser.next();
						bus.endStation = pullParser.getText();

					}
					else if (pullParser.getName().equals("QuanPiao")) {
						pullParser.next();
						String p = pullParser.getText();
						// Keeps one digit after the point. For "12.50", indexOf gives 2, so
						// substring(0, 4) is "12.5". A whole number such as "30" stays as it is.
						bus.price = p.indexOf(".") < 0 ? p : p.substring(0, p.indexOf(".") + 2);
					}
					else if (pullParser.getName().equals("KeShouZuoWei")) {
						pullParser.next();
						// A seat count that is not an integer throws, ending the parse before this
						// bus is added.
						bus.canCellTicket = Integer.valueOf(pullParser
								.getText());
					}
					else if (pullParser.getName().equals("BanCiHao")) {
						pullParser.next();
						bus.busNumber = pullParser.getText();
					} else if (pullParser.getName().equals("StationCode")) {
						pullParser.next();
						bus.stationCode = pullParser.getText();
					} else if (pullParser.getName().equals("Linecode")) {
						pullParser.next();
						bus.lineCode = pullParser.getText();
					} else if (pullParser.getName().equals("LineName")) {
						pullParser.next();
						bus.lineName = pullParser.getText();
					} else if (pullParser.getName().equals("Types")) {
						pullParser.next();
						bus.types = pullParser.getText();
					} else if (pullParser.getName().equals("LiCheng")) {
						pullParser.next();
						// Same one-decimal cut as the price: "8.75" becomes "8.7". A value whose
						// point is its last character, such as "8.", makes substring run past the
						// end and throw.
						String p = pullParser.getText();
						bus.liCheng = p.indexOf(".") < 0 ? p : p.substring(0, p.indexOf(".") + 2);
					} 
					break;
				case XmlPullParser.END_TAG:
					// bus finished
					if (pullParser.getName().equals("Table")) {
						buss.add(bus);
						System.out.println("增加一个bus：" + bus);
					}
					break;

				default:
					break;
				}
				type = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return buss;
	}

	/**
	 * Reads the lock reply's trade code, result code, description and seat string, then compares
	 * the trade code with the order's id. A match with result "0" counts as success and writes the
	 * seat string and a remark into the passed order; any other result becomes an error carrying
	 * the server's description. A missing tag leaves its variable null, and the exception that
	 * follows becomes an error Result holding the exception message.
	 */
	public static Result parseLockResult(String xml, Order order) {
		Result result = new Result();
		try {

			XmlPullParser pullParser = Xml.newPullParser();
			StringReader in = new StringReader(xml);
			pullParser.setInput(in);
			int type = pullParser.getEventType();

			String orderId = null;
			String resultID = null;
			String description = null;
			String seatString = null;
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (pullParser.getName().equals("交易代码")) {
						pullParser.next();
						orderId = pullParser.getText();
						System.out.println("从server返回的订单号：" + orderId);
					} else if (pullParser.getName().equals("结果")) {
						pullParser.next();
						resultID = pullParser.getText();
					} else if (pullParser.getName().equals("说明")) {
						pullParser.next();
						description = pullParser.getText();
					} else if (pullParser.getName().equals("座位串")) {
						pullParser.next();
						seatString = pullParser.getText();
					}
					break;
				case XmlPullParser.END_TAG:
					break;

				default:
					break;
				}
				type = pullParser.next();
			}
			System.out.println(String.format(
					"在线锁票：结果=%1$s,说明=%2$s,座位串=%3$s", resultID, description,
					seatString));

			// A reply for another order id counts as failure even when its result is 0, and the
			// order is left untouched.
			if (!orderId.equals(order.getId())) {
				result.error = true;
				result.message = "锁票前后的订单号不符";
				System.out.println("锁票前后的订单号不符。" + orderId + ", "
						+ order.getId());
			} else {
				if (resultID.equals("0")) {
					// for stations 26-29 the description is kept as the order remark
					int stationID = order.getBus().stationId;
					if (stationID == 26 || stationID == 27 || stationID == 28
							|| stationID == 29) {
						order.setRemark(description);
					} else {
						order.setRemark("");
					}

					order.setSeatList(seatString);
					result.error = false;
					System.out.println("在线锁票成功！！！！！！！！！");
				} else {
					result.error = true;
					result.message = description;
					System.out.println("锁票失败=" + description);
				}
			}

		} catch (Exception e) {
			e.printStackTrace(System.out);
			result.error = true;
			result.message = e.getMessage();
		}
		return result;
	}

	/**
	 * Sets error only when a Results element's text does not end in "1", so "1" and "01" both
	 * pass. A reply with no Results element returns the Result as its constructor left it; a parse
	 * exception sets error with the exception message.
	 */
	public static Result parseOrderResult(String xml) {
		Result result = new Result();
		try {

			XmlPullParser pullParser = Xml.newPullParser();
			StringReader in = new StringReader(xml);
			pullParser.setInput(in);
			int type = pullParser.getEventType();

			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (pullParser.getName().equals("Results")) {
						pullParser.next();
						if (!pullParser.getText().endsWith("1")) {
							result.error = true;
							result.message = "提交订单失败！";
						}
					}
					break;
				case XmlPullParser.END_TAG:

					break;

				default:
					break;
				}
				type = pullParser.next();
			}

		} catch (Exception e) {
			e.printStackTrace(System.out);
			result.error = true;
			result.message = e.getMessage();
		}
		return result;
	}

	/**
	 * Result "0" means success, and in both branches the server's description becomes the message.
	 * If the 结果 tag is absent, resultID stays null and the equals call throws into the catch,
	 * producing an error.
	 */
	public static Result parseOnlineSaleTicketResult(String xml) {
		Result result = new Result();
		try {

			XmlPullParser pullParser = Xml.newPullParser();
			StringReader in = new StringReader(xml);
			pullParser.setInput(in);
			int type = pullParser.getEventType();

			String resultID = null;
			String description = null;
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (pullParser.getName().equals("结果")) {
						pullParser.next();
						resultID = pullParser.getText();
					} else if (pullParser.getName().equals("说明")) {
						pullParser.next();
						description = pullParser.getText();
					}
					break;
				case XmlPullParser.END_TAG:
					break;

				default:
					break;
				}
				type = pullParser.next();
			}

			if (resultID.equals("0")) {
				result.error = false;
				result.message = description;
				System.out.println("在线出票成功=" + description);
			} else {
				result.error = true;
				result.message = description;
				System.out.println("在线出票失败=" + description);
			}

		} catch (Exception e) {
			e.printStackTrace(System.out);
			result.error = true;
			result.message = e.getMessage();
		}
		return result;
	}

	/**
	 * Returns the text right after the last AlipassGenerateResult start tag, or null if none was
	 * read; on an exception it returns whatever had been read by then.
	 */
	public static String parseAlipass(String xml) {
		String tradeNO = null;
		try {
			XmlPullParser pullParser = Xml.newPullParser();
			StringReader in = new StringReader(xml);
			pullParser.setInput(in);
			int type = pullParser.getEventType();

			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (pullParser.getName().equals("AlipassGenerateResult")) {
						pullParser.next();
						tradeNO = pullParser.getText();
					}
					break;
				case XmlPullParser.END_TAG:

					break;

				default:
					break;
				}
				type = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return tradeNO;
	}

	/**
	 * Builds a Station from the trimmed StationID, StationName and Account texts. Any exception,
	 * including a StationID that is not an integer, returns null without logging, while a reply
	 * lacking these tags still returns a Station with its defaults.
	 */
	public static Station parseOnlineGetStationAccount(String xml) {
		Station station = new Station();
		try {
			XmlPullParser pullParser = Xml.newPullParser();
			StringReader in = new StringReader(xml);
			pullParser.setInput(in);
			int type = pullParser.getEventType();

			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (pullParser.getName().equals("StationID")) {
						pullParser.next();
						station.id = Integer.parseInt(pullParser.getText()
								.trim());
					} else if (pullParser.getName().equals("StationName")) {
						pullParser.next();
						station.name = pullParser.getText().trim();
					} else if (pullParser.getName().equals("Account")) {
						pullParser.next();
						station.alixpay = pullParser.getText().trim();
					}
					break;
				case XmlPullParser.END_TAG:

					break;

				default:
					break;
				}
				type = pullParser.next();
			}
		} catch (Exception e) {
			station = null;
		}
		return station;
	}

	/**
	 * Returns the text after the last GetMobileAdImgFileNameResult start tag, or null if none was
	 * read or parsing failed first.
	 */
	public static String parseOnlineGetAdFileName(String xml) {
		String fileName = null;
		try {
			XmlPullParser pullParser = Xml.newPullParser();
			StringReader in = new StringReader(xml);
			pullParser.setInput(in);
			int type = pullParser.getEventType();

			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (pullParser.getName()
							.equals("GetMobileAdImgFileNameResult")) {
						pullParser.next();
						fileName = pullParser.getText();
					}
					break;
				case XmlPullParser.END_TAG:

					break;

				default:
					break;

				}
				type = pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return fileName;
	}

	/**
	 * The pattern yyyyMMddHHmmss gives 14 characters, and getRandomDigital(6) adds the rest of the
	 * 20 that getOrder checks for.
	 */
	public static String createOrderId() {
		return new StringBuilder().append(
				FormatUtil.showDate("yyyyMMddHHmmss")).append(
				FormatUtil.getRandomDigital(6)).toString();// 订单号20位
	}

	/**
	 * The request methods below share one shape: build an entity carrying CLIENT_NAME, post it
	 * through NetService, and return the reply after FormatUtil.fixXML.
	 */
	public static String lockTicket(Order order) {
		LockEntity lockE = new LockEntity(order, CLIENT_NAME);
		String xml = NetService.postData(lockE);
		return FormatUtil.fixXML(xml);
	}

	public static String submitOrder(Order order) {

		OrderEntity orderE = new OrderEntity(order, CLIENT_NAME);
		String xml = NetService.postData(orderE);
		return FormatUtil.fixXML(xml);
	}

	public static String confirmOrderToServer(Order order) {

		ConfirmOrderEntity orderE = new ConfirmOrderEntity(order, CLIENT_NAME);
		String xml = NetService.postData(orderE);

		return FormatUtil.fixXML(xml);
	}

	public static String OnLineSaleTickets(Order order) {
		ServiceEntity orderE = new OnlineSaleTicketEntity(order, CLIENT_NAME);
		String xml = NetService.postData(orderE);
		return FormatUtil.fixXML(xml);

	}

	public static String OnLineUpdateTickets(Order order, String Status) {
		ServiceEntity orderE = new UpdateTicketEntity(order, Status, CLIENT_NAME);
		String xml = NetService.postData(orderE);
		return FormatUtil.fixXML(xml);
	}

	public static String OnlineGetStationAcount(int StationID) {
		ServiceEntity orderE = new GetStationAccount(StationID, CLIENT_NAME);
		String xml = NetService.postData(orderE);
		return FormatUtil.fixXML(xml);
	}

	public static String OnlineGetAdFileName() {
		ServiceEntity orderE = new GetMobileAdImgFileName(CLIENT_NAME);
		String xml = NetService.postData(orderE);
		return FormatUtil.fixXML(xml);
	}
	/**
	 * Unlike the other request methods, returns the posted reply without FormatUtil.fixXML, and
	 * fixes both extra entity arguments at "1".
	 */
	public static String BuserInfo(Order order) {
		ServiceEntity orderE = new BuserInfo(order, CLIENT_NAME,"1", "1");
		String xml = NetService.postData(orderE);
		return xml;
	}

	/**
	 * The body joins bus date and time, route and ticket count with "|"; two tickets give "2张" in
	 * the third part. %5$d requires the person's number to be an integer type, or format throws.
	 */
	public static AlixHelper.AlixCell buildAlixCell(Order order) {
		AlixHelper.AlixCell cell = new AlixHelper.AlixCell();
		cell.order = order;
		cell.orderId = order.getId();
		cell.body = String.format("%1$s %2$s|%3$s 到 %4$s|%5$d张|www.busticket.example",
				order.getBus().date, order.getBus().time,
				order.getBus().sendStation, order.getBus().endStation,
				order.getPerson().number);
		cell.subject = "车票预定付款";
		cell.price = order.getTotalPrice();

		// When Const.debug is set, the charge becomes 0.03 per ticket instead of the order total,
		// so two tickets cost 0.06.
		if (Const.debug) {
			cell.price = order.getPerson().number * 0.03f;
		}

		return cell;
	}

	/**
	 * Only the trimmed length is checked: any 18 characters pass, digits or not; a null idCard
	 * throws.
	 */
	public static boolean checkIdcard(String idCard) {
		return idCard.trim().length() == 18;
	}

	/**
	 * Accepts exactly 11 digits: 13x or 18x with any third digit, 15x with any third digit but 4
	 * (the class [^4,\D] also bars commas and non-digits), or 145 and 147, then 8 more digits.
	 * "13812345678" passes; "15412345678" and "1381234567" fail.
	 */
	public static boolean isMobileNO(String mobiles) {

		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9])|(14[57]))\\d{8}$");

		Matcher m = p.matcher(mobiles);

		// matches() is run again on the return line and gives the same answer.
		System.out.println(m.matches() + "---");

		return m.matches();

	}

	/**
	 * Checks in order that the person exists, the name is not blank, the phone is a valid mobile
	 * number and the id card has 18 characters, returning the first failing message, or null when
	 * all pass.
	 */
	public static String checkPerson(Person p) {
		if (p == null) {
			return "没有填写乘客信息";
		}
		if (p.name == null || p.name.trim().length() == 0) {
			return "请填写乘客姓名";
		}
		// The blank test trims, but isMobileNO gets the untrimmed phone, so surrounding spaces
		// make an otherwise valid number fail.
		if (p.phone == null || p.phone.trim().length() == 0
				|| !isMobileNO(p.phone)) {
			return "请填写正确的手机号";
		}
		if (p.idCode == null || !checkIdcard(p.idCode)) {
			return "请填写18位身份证号码";
		}
		return null;
	}

}
