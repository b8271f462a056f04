/*
 * Stands in for the ticket service and the member service the app talks SOAP to. It runs on the
 * test class path with the JDK alone, keeps its state in memory and is seeded from
 * /bus-server-data.txt on the class path.
 */
package com.taltanex.bus.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Answers POST /TicketService.asmx, POST /MemberService.asmx and GET /Region.ashx. Every action
 * is computed from the request and the state under the lock of this object.
 */
public class BusServer implements HttpHandler {
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>";
	private static final String TAIL = "</soap:Body></soap:Envelope>";
	private static final String EMPTY = "<NewDataSet />";

	/** A daily bus; seats is the number on sale each date. */
	private static class Bus {
		int station, seats;
		String number, dest, time, price, mileage, stationCode, lineCode, lineName, types;
	}

	/** Seats locked under one deal code; tickets is set once they are sold. */
	private static class SeatLock {
		int count;
		String ids, tickets;
	}

	/** An order as sent (field name to text) plus what happened to it later. */
	private static class Order {
		Map<String, String> fields;
		long addTime;
		boolean paid;
		String status, member;
	}

	private static class Member {
		String password, realName, nickName, tel, email, question, answer;
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Random random = new Random();

	/** Station id to {name, account}. */
	private final Map<Integer, String[]> stations = new LinkedHashMap<Integer, String[]>();
	private final List<Bus> buses = new ArrayList<Bus>();
	/** Province id to cities and city id to counties, each entry {id, name}. */
	private final Map<Integer, List<String[]>> cities = new HashMap<Integer, List<String[]>>();
	private final Map<Integer, List<String[]>> counties = new HashMap<Integer, List<String[]>>();
	private final Map<String, Member> members = new LinkedHashMap<String, Member>();
	private final List<String> ads = new ArrayList<String>();
	private int version;

	/** "station/bus/date" to seats locked or sold on that date. */
	private final Map<String, Integer> taken = new HashMap<String, Integer>();
	private final Map<String, SeatLock> locks = new HashMap<String, SeatLock>();
	private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	/** Password reset mails "sent", as "address name". */
	private final List<String> mails = new ArrayList<String>();
	private int serial = 1000;

	private BusServer(int port) throws IOException {
		load();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
	}

	/**
	 * Starts a seeded server on 127.0.0.1; port 0 picks any free port.
	 */
	public static BusServer start(int port) throws IOException {
		return new BusServer(port);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public synchronized void setNewestVersion(int code) {
		version = code;
	}

	/**
	 * Reads the seed file: one record a line, fields split by "|", blank lines and "#" lines
	 * skipped.
	 */
	private void load() throws IOException {
		InputStream in = BusServer.class.getResourceAsStream("/bus-server-data.txt");
		if (in == null) {
			throw new IOException("bus-server-data.txt not on the class path");
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) {
					continue;
				}
				String[] p = line.split("\\|", -1);
				if (p[0].equals("station")) {
					stations.put(Integer.valueOf(p[1]), new String[] { p[2], p[3] });
				} else if (p[0].equals("bus")) {
					Bus bus = new Bus();
					bus.station = Integer.parseInt(p[1]);
					bus.number = p[2];
					bus.dest = p[3];
					bus.time = p[4];
					bus.seats = Integer.parseInt(p[5]);
					bus.price = p[6];
					bus.mileage = p[7];
					bus.stationCode = p[8];
					bus.lineCode = p[9];
					bus.lineName = p[10];
					bus.types = p[11];
					buses.add(bus);
				} else if (p[0].equals("city") || p[0].equals("county")) {
					Map<Integer, List<String[]>> map = p[0].equals("city") ? cities : counties;
					Integer parent = Integer.valueOf(p[1]);
					if (!map.containsKey(parent)) {
						map.put(parent, new ArrayList<String[]>());
					}
					map.get(parent).add(new String[] { p[2], p[3] });
				} else if (p[0].equals("member")) {
					Member m = new Member();
					m.password = p[2];
					m.realName = p[3];
					m.nickName = p[4];
					m.tel = p[5];
					m.email = p[6];
					m.question = p[7];
					m.answer = p[8];
					members.put(p[1], m);
				} else if (p[0].equals("ad")) {
					ads.add(p[1]);
				} else if (p[0].equals("version")) {
					version = Integer.parseInt(p[1]);
				}
			}
		} finally {
			reader.close();
		}
		// searches list buses by time
		Collections.sort(buses, new Comparator<Bus>() {
			@Override
			public int compare(Bus a, Bus b) {
				return a.time.compareTo(b.time);
			}
		});
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		String reply = null;
		String type = "text/xml; charset=utf-8";
		int code = 200;
		try {
			if (path.equals("/Region.ashx") && method.equals("GET")) {
				reply = region(query(ex.getRequestURI().getRawQuery()));
				type = "text/plain; charset=utf-8";
			} else if ((path.equals("/TicketService.asmx") || path.equals("/MemberService.asmx"))
					&& method.equals("POST")) {
				Element action = action(ex.getRequestBody());
				Map<String, String> f = fields(action);
				String name = action.getLocalName();
				String text = path.startsWith("/Ticket") ? ticket(name, f) : member(name, f);
				if (text != null) {
					reply = HEAD + "<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>"
							+ esc(text) + "</" + name + "Result></" + name + "Response>" + TAIL;
				}
			} else {
				code = 404;
			}
		} catch (Exception e) {
			reply = null;
		}
		// A failed or unknown action gets status 500 and the plain body "error 500" here, still
		// sent as text/xml. An ASP.NET .asmx service would instead report such a failure as a
		// soap:Fault envelope with status 500.
		if (code == 200 && reply == null) {
			code = 500;
		}
		byte[] body = (reply == null ? "error " + code : reply).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * The first element inside soap:Body.
	 */
	private static Element action(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(null);
		NodeList bodies = builder.parse(in).getElementsByTagNameNS("*", "Body");
		for (Node n = bodies.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		throw new IllegalArgumentException("empty soap:Body");
	}

	/**
	 * Child element local name to its text. A field that was not sent reads as "".
	 */
	private static Map<String, String> fields(Element action) {
		Map<String, String> f = new HashMap<String, String>() {
			@Override
			public String get(Object key) {
				String v = super.get(key);
				return v == null ? "" : v;
			}
		};
		for (Node n = action.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				f.put(n.getLocalName(), n.getTextContent());
			}
		}
		return f;
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0) {
					q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
							URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
				}
			}
		}
		return q;
	}

	/**
	 * Cities of the province when city is -1, else the city's counties, as JSON with single quotes.
	 */
	private synchronized String region(Map<String, String> q) {
		int city = toInt(q.get("city"), -1);
		List<String[]> list = city == -1 ? cities.get(toInt(q.get("province"), 0)) : counties.get(city);
		StringBuilder sb = new StringBuilder(city == -1 ? "{'City2':[" : "{'County2':[");
		for (int i = 0; list != null && i < list.size(); i++) {
			sb.append(i > 0 ? "," : "").append("{'").append(list.get(i)[0]).append("':'")
					.append(list.get(i)[1]).append("'}");
		}
		return sb.append("]}").toString();
	}

	/**
	 * Ticket service actions; null for an unknown one.
	 */
	private synchronized String ticket(String action, Map<String, String> f) {
		if (action.equals("GetTicketsInfoParamSimp")) {
			return search(f);
		} else if (action.equals("OnLineLockTickets")) {
			return lock(f);
		} else if (action.equals("InsertOrdersInfo")) {
			String sn = f.get("OrderSn");
			if (sn.length() == 0 || orders.containsKey(sn)) {
				return results(false);
			}
			Order o = new Order();
			o.fields = f;
			o.addTime = System.currentTimeMillis() / 1000;
			orders.put(sn, o);
			return results(true);
		} else if (action.equals("ConfirmOrdersInfo")) {
			Order o = orders.get(f.get("OrderSn"));
			if (o != null) {
				o.paid = true;
			}
			return results(o != null);
		} else if (action.equals("OnLineSaleTickets")) {
			return sell(f);
		} else if (action.equals("UpdateTicketsInfo")) {
			Order o = orders.get(f.get("OrderSn"));
			if (o != null) {
				o.status = f.get("Status");
			}
			return results(o != null);
		} else if (action.equals("GetStationAccount")) {
			int id = toInt(f.get("StationID"), 0);
			String[] s = stations.get(id);
			return s == null ? EMPTY : dataSet(table("StationID", id + "", "StationName", s[0], "Account", s[1]));
		} else if (action.equals("GetMobileAdImgFileName")) {
			StringBuilder sb = new StringBuilder();
			for (String ad : ads) {
				sb.append(sb.length() > 0 ? "^" : "").append(ad);
			}
			return sb.toString();
		} else if (action.equals("GetAppVersion")) {
			return "<Version><VersionCode>" + version + "</VersionCode><Url>" + esc(getUrl())
					+ "/download/BusGo.apk</Url></Version>";
		}
		return null;
	}

	/**
	 * Buses of the station to the destination (市/县 ignored) leaving within [BClassTime,
	 * EClassTime], with the seats left on ClassDate.
	 */
	private String search(Map<String, String> f) {
		int station = toInt(f.get("StationID"), 0);
		String dest = place(f.get("StationName"));
		String date = f.get("ClassDate");
		StringBuilder rows = new StringBuilder();
		for (Bus bus : buses) {
			if (bus.station == station && place(bus.dest).equals(dest)
					&& bus.time.compareTo(f.get("BClassTime")) >= 0 && bus.time.compareTo(f.get("EClassTime")) <= 0) {
				rows.append(table("ClassTime", bus.time, "SendStation", stations.get(station)[0],
						"StationName", bus.dest, "QuanPiao", money(bus.price), "LiCheng", money(bus.mileage),
						"KeShouZuoWei", left(bus, date) + "", "BanCiHao", bus.number, "StationCode",
						bus.stationCode, "Linecode", bus.lineCode, "LineName", bus.lineName, "Types", bus.types));
			}
		}
		return dataSet(rows.toString());
	}

	/**
	 * Takes Tickets seats of the bus on ClassDate and keeps them under DealCode.
	 */
	private String lock(Map<String, String> f) {
		String deal = f.get("DealCode");
		String date = f.get("ClassDate");
		int count = toInt(f.get("Tickets"), 0);
		int station = toInt(f.get("StationID"), 0);
		Bus bus = null;
		for (Bus b : buses) {
			if (b.station == station && b.number.equals(f.get("BanCiHao"))) {
				bus = b;
			}
		}
		String why = null;
		if (bus == null) {
			why = "没有该班次";
		} else if (count < 1) {
			why = "购票张数错误";
		} else if (deal.length() == 0 || locks.containsKey(deal)) {
			why = "交易代码为空或已锁过票";
		} else if (left(bus, date) < count) {
			why = "余票不足";
		}
		if (why != null) {
			return dataSet(table("交易代码", deal, "结果", "1", "说明", why));
		}
		String key = bus.station + "/" + bus.number + "/" + date;
		int out = bus.seats - left(bus, date);
		SeatLock lock = new SeatLock();
		lock.count = count;
		StringBuilder ids = new StringBuilder();
		StringBuilder seats = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			ids.append(i > 1 ? "," : "").append("L").append(++serial);
			seats.append(i > 1 ? "," : "").append(out + i);
		}
		lock.ids = ids.toString();
		taken.put(key, out + count);
		locks.put(deal, lock);
		return dataSet(table("交易代码", deal, "结果", "0", "说明", lock.ids, "座位串", seats.toString()));
	}

	/**
	 * Sells the seats locked under DealCode1, one ticket number a seat.
	 */
	private String sell(Map<String, String> f) {
		SeatLock lock = locks.get(f.get("DealCode1"));
		if (lock == null || lock.tickets != null) {
			return dataSet(table("结果", "1", "说明", lock == null ? "没有该锁票记录" : "该票已售出"));
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= lock.count; i++) {
			sb.append(i > 1 ? "," : "").append("T").append(++serial);
		}
		lock.tickets = sb.toString();
		return dataSet(table("结果", "0", "说明", lock.tickets));
	}

	private int left(Bus bus, String date) {
		Integer out = taken.get(bus.station + "/" + bus.number + "/" + date);
		return bus.seats - (out == null ? 0 : out);
	}

	/**
	 * Member service actions; null for an unknown one.
	 */
	private synchronized String member(String action, Map<String, String> f) {
		String name = f.get("UsersName");
		Member m = members.get(name);
		if (action.equals("GetLoginByUsersNameAndPassWord")) {
			if (m == null) {
				return "NO#用户名不存在";
			} else if (!m.password.equals(f.get("PassWord"))) {
				return "NO#密码错误";
			}
			return dataSet(table("Users_Name", name, "Users_NickName", m.nickName, "Users_RealName", m.realName,
					"Users_Tel", m.tel));
		} else if (action.equals("Register966800User")) {
			if (name.length() == 0 || f.get("PassWord").length() == 0) {
				return "用户名和密码不能为空";
			} else if (m != null) {
				return "用户名已存在";
			}
			m = new Member();
			m.password = f.get("PassWord");
			m.realName = "";
			m.nickName = name;
			m.tel = f.get("Tel");
			m.email = f.get("Email");
			m.question = "";
			m.answer = "";
			members.put(name, m);
			return "恭喜您，注册成功！";
		} else if (action.equals("FindPassword")) {
			return findPassword(m, name, f);
		} else if (action.equals("GetMemberOrders")) {
			if (m == null || !m.password.equals(f.get("PassWord"))) {
				return EMPTY;
			}
			StringBuilder rows = new StringBuilder();
			for (Map.Entry<String, Order> e : orders.entrySet()) {
				Order o = e.getValue();
				if (name.equals(o.member)) {
					String attr = "{\"StartPoint\":" + json(o.fields.get("StartPoint")) + ",\"EndPoint\":"
							+ json(o.fields.get("EndPoint")) + ",\"SendDate\":" + json(o.fields.get("SendDate"))
							+ ",\"SendTime\":" + json(o.fields.get("SendTime")) + "}";
					rows.append(table("OrderSn", e.getKey(), "RealAmount", o.fields.get("RealAmount"), "AddTime",
							o.addTime + "", "GoodsAttr", attr, "Number", o.fields.get("Number")));
				}
			}
			return dataSet(rows.toString());
		} else if (action.equals("ContantOrderToUser")) {
			Order o = orders.get(f.get("OrderSn"));
			boolean ok = o != null && m != null && m.password.equals(f.get("PassWord"));
			if (ok) {
				o.member = name;
			}
			return results(ok);
		}
		return null;
	}

	/**
	 * Checks the name against the first filled way (e-mail, phone, question and answer); action 1
	 * confirms, action 2 sets a new 6-digit password.
	 */
	private String findPassword(Member m, String name, Map<String, String> f) {
		String email = f.get("Email");
		String tel = f.get("Tel");
		boolean ok;
		if (m == null) {
			ok = false;
		} else if (email.length() > 0) {
			ok = email.equalsIgnoreCase(m.email);
		} else if (tel.length() > 0) {
			ok = tel.equals(m.tel);
		} else {
			ok = f.get("Question").length() > 0 && f.get("Question").equals(m.question)
					&& f.get("Answer").equals(m.answer);
		}
		if (!ok) {
			return "帐号与填写的信息不符";
		}
		if (f.get("Action").equals("1")) {
			if (email.length() > 0) {
				mails.add(m.email + " " + name);
				return "OK,密码重置邮件已发送";
			}
			return "OK";
		} else if (f.get("Action").equals("2")) {
			m.password = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
			return "恭喜，您的密码已重置为 " + m.password;
		}
		return "未知的操作";
	}

	private static String results(boolean ok) {
		return "<Results>" + (ok ? 1 : 0) + "</Results>";
	}

	private static String dataSet(String rows) {
		return rows.length() == 0 ? EMPTY : "<NewDataSet>" + rows + "</NewDataSet>";
	}

	/**
	 * A Table element from name, value pairs; the values are escaped.
	 */
	private static String table(String... pairs) {
		StringBuilder sb = new StringBuilder("<Table>");
		for (int i = 0; i < pairs.length; i += 2) {
			sb.append('<').append(pairs[i]).append('>').append(esc(pairs[i + 1])).append("</").append(pairs[i])
					.append('>');
		}
		return sb.append("</Table>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/** Always with two decimals, e.g. "85" gives "85.00". */
	private static String money(String s) {
		return String.format(Locale.ROOT, "%.2f", Double.parseDouble(s));
	}

	/** A place name without a trailing 市 or 县. */
	private static String place(String s) {
		s = s.trim();
		return s.endsWith("市") || s.endsWith("县") ? s.substring(0, s.length() - 1) : s;
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}
}
