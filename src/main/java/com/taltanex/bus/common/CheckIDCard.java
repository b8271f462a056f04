package com.taltanex.bus.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Checks a resident ID number: length, digits, birth date and, for 18 digits, the check digit.
 */
public class CheckIDCard {

	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	private static final String CODES = "10X98765432";

	/**
	 * Returns "" (the literal, callers compare with ==) for a valid number, else the reason.
	 */
	public String IDCardValidate(String id) {
		if (id.length() != 15 && id.length() != 18) {
			return "身份证号码长度应该为15位或18位。";
		}
		if (!id.matches(id.length() == 15 ? "\\d{15}" : "\\d{17}[\\dXx]")) {
			return "15位号码应全为数字，18位号码除最后一位外应全为数字。";
		}

		// 15 digits carry yyMMdd of the 1900s, 18 digits yyyyMMdd
		String birth = id.length() == 15 ? "19" + id.substring(6, 12) : id.substring(6, 14);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		sdf.setLenient(false);
		try {
			Date d = sdf.parse(birth);
			if (Integer.parseInt(birth.substring(0, 4)) < 1900 || d.after(new Date())) {
				return "身份证生日不在有效范围。";
			}
		} catch (ParseException e) {
			return "身份证生日无效。";
		}

		if (id.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (id.charAt(i) - '0') * WEIGHTS[i];
			}
			if (Character.toUpperCase(id.charAt(17)) != CODES.charAt(sum % 11)) {
				return "身份证无效，不是合法的身份证号码。";
			}
		}
		return "";
	}
}
