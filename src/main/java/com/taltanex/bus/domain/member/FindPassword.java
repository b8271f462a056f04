/*
 * Holds password-recovery form fields; text defaults to empty strings, action to 1.
 */
package com.taltanex.bus.domain.member;

public class FindPassword {
	public String name="";
	public String email="";
	public String phone="";
	public String question="";
	public String answer="";
	public int action=1;
	
}
