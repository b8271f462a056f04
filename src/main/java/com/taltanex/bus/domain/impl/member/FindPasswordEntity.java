package com.taltanex.bus.domain.impl.member;

import com.taltanex.bus.domain.ServiceEntity;
import com.taltanex.bus.domain.member.FindPassword;

/**
 * Checks (action 1) or resets (action 2) a member's password by e-mail, phone or question.
 */
public class FindPasswordEntity implements ServiceEntity {
	private FindPassword find;

	public FindPasswordEntity(FindPassword find) {
		this.find = find;
	}

	@Override
	public String getPostXML() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><FindPassword xmlns=\"http://tempuri.org/\"><UsersName>%1$s</UsersName><Email>%2$s</Email><Tel>%3$s</Tel><Question>%4$s</Question><Answer>%5$s</Answer><Action>%6$d</Action></FindPassword></soap:Body></soap:Envelope>";
		return String.format(xml, xmlEscape(find.name), xmlEscape(find.email), xmlEscape(find.phone),
				xmlEscape(find.question), xmlEscape(find.answer), find.action);
	}

	@Override
	public String getActionName() {
		return "FindPassword";
	}

	/**
	 * "&" is replaced first so the entities added after it are not escaped twice. A null stays null.
	 */
	private static String xmlEscape(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
