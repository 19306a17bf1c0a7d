package com.ibm.sel.guardium.api;

public class JSONTest {
	public static void main(String[] args) {
		String testVal= "NOW -1 DAY";
		// The \d matches exactly one digit, so an offset like "NOW -10 DAY" does not match.
		System.out.println(testVal.matches("NOW\\s-\\d\\s[DAY|MONTH]"));
	}
}
