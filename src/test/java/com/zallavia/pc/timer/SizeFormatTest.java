/*
 * Checks the size-formatting helpers found on both CloudOverviewTimer and
 * UserLimitExceedNotifierTimer by running the same expectations over each class's method reference
 * in a loop. getSizeinMb and getGBSizeinMb are checked on UserLimitExceedNotifierTimer alone.
 */
package com.zallavia.pc.timer;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.LongFunction;

import org.junit.Test;

public class SizeFormatTest {

	@Test
	public void formatFileSizeTakesKbAndPicksTheLargestUnitAboveOne() {
		for (LongFunction<String> format : List.<LongFunction<String>>of(CloudOverviewTimer::formatFileSize,
				UserLimitExceedNotifierTimer::formatFileSize)) {
			assertEquals("0.00 MB", format.apply(0));
			assertEquals("1.00 MB", format.apply(1024));
			assertEquals("1024.00 MB", format.apply(1L << 20));
			// Inputs are in KB: 1 << 20 KB is exactly 1 GB yet reads 1024.00 MB, and one KB more
			// gives 1.00 GB, so a larger unit is used only above one of it.
			assertEquals("1.00 GB", format.apply((1L << 20) + 1));
			assertEquals("1.50 GB", format.apply(1572864));
			assertEquals("1024.00 GB", format.apply(1L << 30));
			assertEquals("1.00 TB", format.apply((1L << 30) + 1024));
			assertEquals("2.00 TB", format.apply(1L << 31));
		}
	}

	@Test
	public void avgStoragePerUserTakesTheUnitOfTheTotal() {
		for (BiFunction<Long, Long, String> avg : List.<BiFunction<Long, Long, String>>of(
				CloudOverviewTimer::avgStoragePerUser, UserLimitExceedNotifierTimer::avgStoragePerUser)) {
			assertEquals("512.00 MB", avg.apply(1L << 20, 2L));
			// The total of 1572864 KB is 1.5 GB, so the quarter share is shown in GB as 0.38
			// (0.375 rounded) rather than switching to MB.
			assertEquals("0.38 GB", avg.apply(1572864L, 4L));
			assertEquals("0.75 GB", avg.apply(3145728L, 4L));
			assertEquals("512.00 GB", avg.apply(1L << 30, 2L));
			assertEquals("0.50 TB", avg.apply(1L << 31, 4L));
		}
	}

	@Test
	public void getSizeinMbDividesBy1024RoundingHalfEven() {
		assertEquals(1.5, UserLimitExceedNotifierTimer.getSizeinMb(1536), 0);
		assertEquals(0.01, UserLimitExceedNotifierTimer.getSizeinMb(10), 0);
		// 128 / 1024 is exactly 0.125; half-even rounding keeps 0.12, where half-up would give
		// 0.13.
		assertEquals(0.12, UserLimitExceedNotifierTimer.getSizeinMb(128), 0);
		assertEquals(0.0, UserLimitExceedNotifierTimer.getSizeinMb(5), 0);
	}

	@Test
	public void getGBSizeinMbMultipliesBy1024() {
		assertEquals(0.0, UserLimitExceedNotifierTimer.getGBSizeinMb(0), 0);
		assertEquals(1024.0, UserLimitExceedNotifierTimer.getGBSizeinMb(1), 0);
		assertEquals(3072.0, UserLimitExceedNotifierTimer.getGBSizeinMb(3), 0);
	}
}
