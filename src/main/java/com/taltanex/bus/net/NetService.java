package com.taltanex.bus.net;

import com.taltanex.bus.domain.ServiceEntity;
import com.taltanex.bus.domain.impl.TicketInfoSimp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the ticket and member services. Every failure gives "--NO_NET--".
 */
public class NetService {

	private static final String NO_NET = "--NO_NET--";

	/**
	 * Posts the entity to the ticket service.
	 */
	public static String postData(ServiceEntity entity) {
		return request("/TicketService.asmx", entity);
	}

	/**
	 * Posts the entity to the member service.
	 */
	public static String postMemberData(ServiceEntity entity) {
		return request("/MemberService.asmx", entity);
	}

	public static String getTicketInfoOfSimp(TicketInfoSimp ticketInfo) {
		return postData(ticketInfo);
	}

	/**
	 * JSON of the province's cities (city -1) or of the city's counties.
	 */
	public static String getRegion(int province, int city) {
		return request("/Region.ashx?province=" + province + "&city=" + city, null);
	}

	/**
	 * GET when entity is null, else a SOAP POST of its XML. The base address is read on every
	 * call, so it may change at any time.
	 */
	private static String request(String path, ServiceEntity entity) {
		HttpURLConnection conn = null;
		try {
			String base = System.getProperty("bus.server", "http://www.busgo.example");
			conn = (HttpURLConnection) new URL(base + path).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (entity != null) {
				byte[] body = entity.getPostXML().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				conn.setRequestProperty("SOAPAction", "\"http://tempuri.org/" + entity.getActionName() + "\"");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return NO_NET;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (Exception e) {
			return NO_NET;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
