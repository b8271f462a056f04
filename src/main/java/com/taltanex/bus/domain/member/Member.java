/*
 * Holds account fields and builds a Member from service XML. parse walks the document with a pull
 * parser: each Table start tag replaces the current member with a fresh one, and Users_Name,
 * Users_NickName, Users_RealName and Users_Tel fill name, nickName, realName and phone from the
 * text event right after the tag. With several Table elements only the last survives, and idCode
 * and password are never set here. A field tag before any Table, or any other parse error, is
 * printed, and whatever member exists by then is returned, possibly null.
 */
package com.taltanex.bus.domain.member;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

public class Member {
    public String idCode;
    public String name;
    public String password;
    
    public String realName;
    public String nickName;
    public String phone;
    
    public static Member parse(String xml)
    {
    	Member member=null;
    	try {
			
			XmlPullParser pullParser=Xml.newPullParser();
			StringReader in=new StringReader(xml);
			pullParser.setInput(in);
			int type = pullParser.getEventType();
			while (type != XmlPullParser.END_DOCUMENT) {
				switch (type) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if (pullParser.getName().equals("Table")) {
						// start a new member
						member=new Member();
						
					} else if (pullParser.getName().equals("Users_Name")) {
						pullParser.next();
						member.name = pullParser.getText();
					} else if (pullParser.getName().equals("Users_NickName")) {
						pullParser.next();
						member.nickName = pullParser.getText();
					} else if (pullParser.getName().equals("Users_RealName")) {
						pullParser.next();
						member.realName = pullParser.getText();
					}  else if (pullParser.getName().equals("Users_Tel")) {
						pullParser.next();
						member.phone = pullParser.getText();
					} 
					break;
				case XmlPullParser.END_TAG:
					if (pullParser.getName().equals("Table")) {
						
					}
					break;
					
				default:
					break;
				}
				type=pullParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return member;
    }
}
