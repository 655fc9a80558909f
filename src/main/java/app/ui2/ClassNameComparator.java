/*
 * Orders dot-separated names by comparing segments from the last one backwards, char by char, with
 * a shorter prefix segment first. When all shared trailing segments match, the name with more
 * leading text sorts later; null counts as empty.
 */
package app.ui2;

import java.util.Comparator;

public class ClassNameComparator implements Comparator<String> {
	@Override
	public int compare(String a, String b) {
		int lenA, lenB;
		lenA = a == null ? 0 : a.length();
		lenB = b == null ? 0 : b.length();

		int start1, end1, start2, end2;
		start1 = end1 = lenA;
		start2 = end2 = lenB;

		// compare the dot-separated segments from the last one backwards
		while (end1 > 0 && end2 > 0) {
			start1 = 1 + a.lastIndexOf('.', end1 - 1);
			start2 = 1 + b.lastIndexOf('.', end2 - 1);
			int count1, count2;
			count1 = end1 - start1;
			count2 = end2 - start2;
			for (int i = 0, n = Math.min(count1, count2); i < n; i++) {
				char ch1 = a.charAt(start1 + i);
				char ch2 = b.charAt(start2 + i);
				if (ch1 != ch2) {
					return ch1 - ch2;
				}
			}
			int diff = count1 - count2;
			if (diff != 0) return diff;

			end1 = start1 - 1;
			end2 = start2 - 1;
		}
		// For "x.Foo" vs "Foo", the segments match, then b runs out: 2 - 0 puts "x.Foo" after.
		return start1 - start2;
	}
}
