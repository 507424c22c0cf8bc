/*
 * Checks hc against a table of reference dates in both directions, its leap years and month
 * lengths, and, through reflection on the Reader of a running activity, the section chosen for a
 * day's weekly portion.
 */
package org.fensalin.ChumashTargum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
	/**
	 * Sets the Gregorian fields and converts them with greg2abs.
	 */
	private static int abs(int yy, int mm, int dd) {
		hc date = new hc();
		date.yy = yy;
		date.mm = mm;
		date.dd = dd;
		return date.greg2abs();
	}

	@Test
	public void convertsTheReferenceDates() {
		// Gregorian, absolute date, weekday, Hebrew month, day, year
		int[][] rows = {
			{ 1984, 4, 29, 724395, 0, 1, 27, 5744 }, { 2000, 1, 1, 730120, 6, 10, 23, 5760 },
			{ 2024, 3, 25, 738970, 1, 13, 15, 5784 }, { 2024, 11, 30, 739220, 6, 8, 29, 5785 },
			{ 2025, 9, 23, 739517, 2, 7, 1, 5786 }, { 2026, 12, 11, 739961, 5, 10, 1, 5787 },
			{ 2028, 12, 18, 740699, 1, 9, 30, 5789 } };
		for (int[] row : rows) {
			assertEquals(row[3], abs(row[0], row[1], row[2]));
			// Day 1 is a Monday, so abs % 7 is the weekday with 0 for Sunday; 730120 % 7 is 6, a
			// Shabbat.
			assertEquals(row[4], row[3] % 7);
			hc heb = new hc();
			heb.abs2hebrew(row[3]);
			// Compared as one string so a failure shows month, day and year together.
			assertEquals(row[5] + "/" + row[6] + "/" + row[7], heb.mm + "/" + heb.dd + "/" + heb.yy);
			assertEquals(row[3], heb.hebrew2abs());
		}
		assertTrue(hc.LEAP_YR_HEB(5784) && !hc.LEAP_YR_HEB(5785) && hc.LEAP_YR_HEB(5787));
		// Cheshvan has 30 days only when the year length ends in 5; 5785 has it, 5786 does not.
		assertEquals(30, hc.max_days_in_heb_month(8, 5785));
		assertEquals(29, hc.max_days_in_heb_month(8, 5786));
		// In leap 5784 month 12 has 30 days and month 13 has 29; in plain 5785 month 12 has 29.
		assertEquals(30, hc.max_days_in_heb_month(12, 5784));
		assertEquals(29, hc.max_days_in_heb_month(13, 5784));
		assertEquals(29, hc.max_days_in_heb_month(12, 5785));
	}

	@Test
	public void todaysLessonIsTheWeeksPortion() {
		Reader reader = Robolectric.buildActivity(JewishBook.class).setup().get().reader;
		// the day asked, the section of its week's portion
		int[][] rows = {
			{ 2026, 12, 11, 10 }, { 2026, 3, 12, 55 }, { 2026, 4, 1, 26 }, { 2026, 9, 1, 61 },
			{ 2026, 9, 10, 53 }, { 2026, 10, 1, 1 }, { 2026, 7, 8, 60 }, { 2027, 5, 1, 29 },
			{ 2026, 6, 20, 38 } };
		// todays_lesson_parsha is private, so it is called by reflection with the absolute date of
		// each row.
		for (int[] row : rows)
			assertEquals(row[0] + "-" + row[1] + "-" + row[2], row[3], (int) ReflectionHelpers.callInstanceMethod(
					reader, "todays_lesson_parsha", ClassParameter.from(int.class, abs(row[0], row[1], row[2]))));
	}
}
