/*
 * Builds the SOAP login request from a member's name and password. Both are escaped and placed in
 * the GetLoginByUsersNameAndPassWord body, whose name is also the SOAP action.
 */
package com.taltanex.bus.domain.impl.member;

import com.taltanex.bus.domain.ServiceEntity;

/**
 * Member login by name and password.
 */
public class LoginEntity implements ServiceEntity {
	private String name;
	private String password;

	public LoginEntity(String name, String password) {
		this.name = name;
		this.password = password;
	}

	@Override
	public String getPostXML() {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><GetLoginByUsersNameAndPassWord xmlns=\"http://tempuri.org/\"><UsersName>%1$s</UsersName><PassWord>%2$s</PassWord></GetLoginByUsersNameAndPassWord></soap:Body></soap:Envelope>";
		// Example: the name x<y is sent as x&lt;y, so the value stays the element's text and is
		// not read as markup.
		return String.format(xml, xmlEscape(name), xmlEscape(password));
	}

	@Override
	public String getActionName() {
		// BusHelper.getServerResponse reads the answer from GetLoginByUsersNameAndPassWordResult,
		// which it builds from this name.
		return "GetLoginByUsersNameAndPassWord";
	}

	/**
	 * "&" is replaced first so the entities added after it are not escaped twice. A null stays null.
	 */
	private static String xmlEscape(String s) {
		if (s == null) {
			return null;
		}
		// Example: "<&" becomes "&lt;&amp;". Replacing < first would give "&amp;lt;&amp;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
