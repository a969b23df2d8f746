/*
 * Checks that NaturalFileComparator, given true, orders names by the value of their digit runs and
 * ignores case.
 */
package com.t4l.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Shape files are listed in counting order, as BasicShapeCreationEditor sorts them. */
class NaturalFileComparatorTest {
	@Test
	void numbersCompareByValueAndCaseIsIgnored() {
		File[] files = { new File("Shape10.snippet"), new File("shape2.snippet"), new File("Arrow.snippet"), new File("shape02b.snippet"), new File("shape1.snippet") };
		Arrays.sort(files, new NaturalFileComparator(true));
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
		// Arrow leads by its first letter. shape2 and shape02b both hold the value 2, and shape02b
		// follows. Shape10 is last, as 10 is more than 2, despite its capital S.
		assertArrayEquals(new String[] { "Arrow.snippet", "shape1.snippet", "shape2.snippet", "shape02b.snippet", "Shape10.snippet" }, names);
	}
}
