/*
 * Compares file names piece by piece, with optional lower-casing first. Each run of digits is
 * treated as a number, and every other character is compared one by one.
 */
package com.t4l.io;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name the way people count: runs of digits compare by value, so "shape2" comes
 * before "shape10".
 */
public class NaturalFileComparator implements Comparator<File> {
	private final boolean ignoreCase;

	public NaturalFileComparator(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public int compare(File f1, File f2) {
		String a = f1.getName(), b = f2.getName();
		if (ignoreCase) {
			a = a.toLowerCase();
			b = b.toLowerCase();
		}
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			char c = a.charAt(i), d = b.charAt(j);
			if (Character.isDigit(c) && Character.isDigit(d)) {
				int i2 = i, j2 = j;
				while (i2 < a.length() && Character.isDigit(a.charAt(i2))) i2++;
				while (j2 < b.length() && Character.isDigit(b.charAt(j2))) j2++;
				// Leading zeros are dropped but one digit is always kept, so "007" becomes "7" and
				// "000" becomes "0". Comparing length first and then text gives numeric order at
				// any length without parsing. For example, "10" against "2" has lengths 2 and 1,
				// so 10 is larger.
				String n = a.substring(i, i2).replaceFirst("^0+(?=.)", ""), m = b.substring(j, j2).replaceFirst("^0+(?=.)", "");
				int k = n.length() != m.length() ? n.length() - m.length() : n.compareTo(m);
				if (k != 0) return k;
				i = i2;
				j = j2;
			} else {
				if (c != d) return c - d;
				i++;
				j++;
			}
		}
		// When one name runs out first, the one with fewer characters left sorts first. The final
		// compareTo breaks ties the loop treats as equal: "a01" against "a1" is negative because
		// '0' comes before '1'.
		int k = (a.length() - i) - (b.length() - j);
		return k != 0 ? k : a.compareTo(b);
	}
}
