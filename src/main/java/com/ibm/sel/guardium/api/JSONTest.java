/*
 * Prints whether a sample string fits the NOW -n DAY/MONTH pattern.
 */
package com.ibm.sel.guardium.api;

public class JSONTest {
	public static void main(String[] args) {
		String testVal= "NOW -1 DAY";
		System.out.println(testVal.matches("NOW\\s-\\d+\\s(DAY|MONTH)"));
	}
}
