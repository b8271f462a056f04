/*
 * Builds the SOAP request that registers a member from a name, password, phone and e-mail. Each
 * value is escaped by xmlEscape before it is placed in the Register966800User body.
 */
package com.taltanex.bus.domain.impl.member;

import com.taltanex.bus.domain.ServiceEntity;

/**
 * Registers a new member.
 */
public class RegisterEntity implements ServiceEntity {
	private String name;
	private String password;
	private String phone;
	private String email;

	public RegisterEntity(String name, String password, String phone, String email) {
		this.name = name;
		this.password = password;
		this.phone = phone;
		this.email = email;
	}

	@Override
	public String getPostXML() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><Register966800User xmlns=\"http://tempuri.org/\"><UsersName>%1$s</UsersName><PassWord>%2$s</PassWord><Tel>%3$s</Tel><Email>%4$s</Email></Register966800User></soap:Body></soap:Envelope>";
		// The four values fill %1$s to %4$s in the order UsersName, PassWord, Tel, Email, so this
		// list must keep that order.
		return String.format(xml, xmlEscape(name), xmlEscape(password), xmlEscape(phone),
				xmlEscape(email));
	}

	@Override
	public String getActionName() {
		// Used as it stands in the SOAPAction header and in the Register966800UserResult element
		// name that BusHelper.getServerResponse searches for.
		return "Register966800User";
	}

	/**
	 * "&" is replaced first so the entities added after it are not escaped twice. A null stays null.
	 */
	private static String xmlEscape(String s) {
		if (s == null) {
			return null;
		}
		// Example: "<&" becomes "&lt;&amp;". If < were replaced first, the result would be
		// "&amp;lt;&amp;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
