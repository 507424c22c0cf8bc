package org.fensalin.ChumashTargum;

import java.util.Calendar;

// the Hebrew calendar: absolute dates (day 1 is Monday 1 January of year 1),
// Hebrew dates and the weekly portions of the Shabbatot (outside Israel)
public class hc {
	public int mm;
	public int dd;
	public int yy;

	private static final int HEBREW_EPOCH = -1373429;
	private static final int RAMBAM_START = 724395;
	/**
	 * Marks a Shabbat without a weekly portion. It equals no portion and no negated portion.
	 */
	private static final int NO_PORTION = Integer.MIN_VALUE;

	// the pairs of portions a year may read together, as Reader lists them
	private static final int[] JOINED = { 21, 26, 28, 31, 38, 41, 50 };
	// weekday of 1 Tishrei, days in the year, which of JOINED the year joins (bit k for JOINED[k])
	private static final int[][] YEAR_TYPES = {
		{ 1, 353, 0x6F }, { 1, 355, 0x7F }, { 2, 354, 0x7F }, { 4, 354, 0x2F }, { 4, 355, 0x2E },
		{ 6, 353, 0x2F }, { 6, 355, 0x6F }, { 1, 383, 0x70 }, { 1, 385, 0x20 }, { 2, 384, 0x20 },
		{ 4, 383, 0x00 }, { 4, 385, 0x40 }, { 6, 383, 0x60 }, { 6, 385, 0x70 } };

	private static final String[] MONTHS = { "", "Nisan", "Iyyar", "Sivan", "Tamuz", "Av", "Elul",
		"Tishrei", "Cheshvan", "Kislev", "Tevet", "Sh'vat", "Adar", "Adar II" };
	private static final String[] MONTHS_HEB = { "", "ניסן", "אייר", "סיון", "תמוז", "אב", "אלול",
		"תשרי", "חשון", "כסלו", "טבת", "שבט", "אדר", "אדר ב" };

	private int firstShabbat;
	private int[] portions;

	// today's Gregorian date
	public void setDate() {
		Calendar now = Calendar.getInstance();
		yy = now.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0.
		mm = now.get(Calendar.MONTH) + 1;
		dd = now.get(Calendar.DAY_OF_MONTH);
	}

	// the absolute date of the Gregorian mm/dd/yy
	public int greg2abs() {
		final int[] before = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
		boolean leap = (yy % 4 == 0 && yy % 100 != 0) || yy % 400 == 0;
		int y = yy - 1;
		// Example: 1/1/2000: 365 × 1999 + 499 − 19 + 4 + 1 = 730120.
		return dd + before[mm - 1] + ((leap && mm > 2) ? 1 : 0) + 365 * y + y / 4 - y / 100 + y / 400;
	}

	public static boolean LEAP_YR_HEB(int yy) {
		// Seven years in 19 are leap: 5784 gives 40489 % 19 = 0, leap, and 5785 gives 7, not leap.
		return (7 * yy + 1) % 19 < 7;
	}

	// days from the epoch to 1 Tishrei of year yy, after the molad and its postponements
	private static int elapsed_days(int yy) {
		int y = yy - 1;
		int months = 235 * (y / 19) + 12 * (y % 19) + (7 * (y % 19) + 1) / 19;
		// A month is 29 days 12 hours 793 parts, at 1080 parts an hour. The 793 × 1080 parts of
		// each 1080 months are added as whole hours below.
		int partsElapsed = 204 + 793 * (months % 1080);
		int hours = 5 + 12 * months + 793 * (months / 1080) + partsElapsed / 1080;
		int day = 1 + 29 * months + hours / 24;
		int parts = 1080 * (hours % 24) + partsElapsed % 1080;
		// 19440 parts is 18 hours, 9924 is 9 h 204 p, and 16789 is 15 h 589 p.
		if (parts >= 19440
				|| (day % 7 == 2 && parts >= 9924 && !LEAP_YR_HEB(yy))
				|| (day % 7 == 1 && parts >= 16789 && LEAP_YR_HEB(yy - 1)))
			day++;
		if (day % 7 == 0 || day % 7 == 3 || day % 7 == 5)
			day++;
		return day;
	}

	private static int days_in_heb_year(int yy) {
		return elapsed_days(yy + 1) - elapsed_days(yy);
	}

	public static int max_days_in_heb_month(int mm, int yy) {
		int days = days_in_heb_year(yy);
		// days % 10 is 5 only for 355 and 385, a full Cheshvan. It is 3 only for 353 and 383, a
		// short Kislev.
		if (mm == 2 || mm == 4 || mm == 6 || mm == 10 || mm == 13
				|| (mm == 12 && !LEAP_YR_HEB(yy))
				|| (mm == 8 && days % 10 != 5)
				|| (mm == 9 && days % 10 == 3))
			return 29;
		return 30;
	}

	private static int abs_from_hebrew(int mm, int dd, int yy) {
		int abs = dd + elapsed_days(yy) + HEBREW_EPOCH;
		// Months count from Nisan but the year starts at Tishrei (7), so Nisan to Elul follow
		// Tishrei to the last Adar.
		if (mm < 7) {
			int last = LEAP_YR_HEB(yy) ? 13 : 12;
			for (int m = 7; m <= last; m++)
				abs += max_days_in_heb_month(m, yy);
			for (int m = 1; m < mm; m++)
				abs += max_days_in_heb_month(m, yy);
		} else {
			for (int m = 7; m < mm; m++)
				abs += max_days_in_heb_month(m, yy);
		}
		return abs;
	}

	// the absolute date of the Hebrew mm/dd/yy
	public int hebrew2abs() {
		return abs_from_hebrew(mm, dd, yy);
	}

	public void abs2hebrew(int abs) {
		// Dividing by 366 starts at or below the year, and the loop only steps up.
		yy = (abs - HEBREW_EPOCH) / 366;
		while (abs >= abs_from_hebrew(7, 1, yy + 1))
			yy++;
		// Before 1 Nisan the date lies in Tishrei to Adar.
		mm = (abs < abs_from_hebrew(1, 1, yy)) ? 7 : 1;
		while (abs > abs_from_hebrew(mm, max_days_in_heb_month(mm, yy), yy))
			mm++;
		dd = abs - abs_from_hebrew(mm, 1, yy) + 1;
	}

	// the date of the given weekday (0 Sunday .. 6 Shabbat) on or before abs
	public static int day_on_or_before(int weekday, int abs) {
		// The weekday is abs % 7, 0 on Sunday. Example: 1 Tishrei on a Monday makes firstShabbat
		// tishrei + 5.
		return abs - Math.floorMod(abs - weekday, 7);
	}

	public void init() {
		firstShabbat = 0;
		portions = null;
	}

	// lays out the portions of the Shabbatot of Hebrew year yy
	public void reset_sedra(int yy) {
		int tishrei = abs_from_hebrew(7, 1, yy);
		int days = days_in_heb_year(yy);
		int pesach = abs_from_hebrew(1, 15, yy);
		int shavuot = abs_from_hebrew(3, 6, yy);
		int joined = 0;
		for (int[] type : YEAR_TYPES)
			if (type[0] == tishrei % 7 && type[1] == days)
				joined = type[2];

		firstShabbat = day_on_or_before(6, tishrei + 6);
		// The Shabbatot up to the year's last day, tishrei + days − 1, rounded up.
		portions = new int[(tishrei + days - firstShabbat + 6) / 7];
		int before = 0;
		int p = 0;
		for (int i = 0; i < portions.length; i++) {
			int shabbat = firstShabbat + 7 * i;
			int t = shabbat - tishrei;
			// t is days after 1 Tishrei, so 1–2, 10 and 15–23 Tishrei are excluded, with 15–22
			// Nisan and 6–7 Sivan.
			if (t <= 1 || t == 9 || (t >= 14 && t <= 22)
					|| (shabbat >= pesach && shabbat <= pesach + 7)
					|| (shabbat >= shavuot && shabbat <= shavuot + 1)) {
				portions[i] = NO_PORTION;
			} else if (t < 23) {
				// The cycle from 0 starts after 23 Tishrei.
				before++;
				portions[i] = 52;
			} else {
				int k = 0;
				while (k < JOINED.length && JOINED[k] != p)
					k++;
				// A year that joins the pair stores -p and skips both portions.
				if (k < JOINED.length && (joined & (1 << k)) != 0) {
					portions[i] = -p;
					p += 2;
				} else
					portions[i] = p++;
			}
		}
		// two Shabbatot before Simchat Torah read Vayeilech, then Ha'azinu
		if (before == 2)
			for (int i = 0; i < portions.length; i++)
				if (portions[i] == 52) {
					portions[i] = 51;
					break;
				}
	}

	// the Chumash of the week of this Shabbat; a festival takes the next Shabbat's portion
	public int chitas_chumash_num(int abs) {
		// Needs reset_sedra for the year of abs; after init() portions is null.
		int i = (abs - firstShabbat) / 7;
		while (portions[i] == NO_PORTION)
			i++;
		return portions[i];
	}

	// in the week of Simchat Torah: Vezot Haberakhah up to 23 Tishrei, then Bereshit
	public static int chitas_chumash_bereishis_or_vzos_habracha(int restDay, int weekDay) {
		hc day = new hc();
		day.abs2hebrew(restDay - 7 + weekDay);
		return (day.mm == 7 && day.dd <= 23) ? 53 : 0;
	}

	// the day of the daily Rambam cycle, one or three chapters a day
	public static int get_rambam_number(int chaptersPerDay, int abs) {
		int cycle = (chaptersPerDay == 3) ? 339 : 1017;
		// 339 days at three chapters a day, 1017 at one. floorMod keeps dates before RAMBAM_START
		// in 1..cycle.
		return Math.floorMod(abs - RAMBAM_START, cycle) + 1;
	}

	// a number in Hebrew letters, e.g. 787 -> תשפ"ז
	private static String letters(int n) {
		final String ones = "אבגדהוזחט";
		final String tens = "יכלמנסעפצ";
		StringBuilder s = new StringBuilder();
		for (; n >= 400; n -= 400)
			s.append('ת');
		if (n >= 100) {
			s.append("קרש".charAt(n / 100 - 1));
			n %= 100;
		}
		// 15 and 16 are written as 9 + 6 and 9 + 7.
		if (n == 15 || n == 16) {
			s.append('ט').append(ones.charAt(n - 10));
			n = 0;
		}
		if (n >= 10) {
			s.append(tens.charAt(n / 10 - 1));
			n %= 10;
		}
		if (n > 0)
			s.append(ones.charAt(n - 1));
		// One letter takes ', several take " before the last.
		if (s.length() == 1)
			return s.append('\'').toString();
		return s.insert(s.length() - 1, '"').toString();
	}

	// e.g. "1 Tevet 5787"; in Hebrew letters as the book's text bytes, in visual order
	public String hebrewDateToStr(boolean hebrewLetters) {
		boolean adarI = mm == 12 && LEAP_YR_HEB(yy);
		if (!hebrewLetters)
			return dd + " " + MONTHS[mm] + (adarI ? " I " : " ") + yy;
		// yy % 1000 drops the thousands: 5787 is written 787.
		String logical = letters(dd) + " " + MONTHS_HEB[mm] + (adarI ? " א " : " ") + letters(yy % 1000);
		StringBuilder visual = new StringBuilder();
		for (int i = logical.length() - 1; i >= 0; i--) {
			char c = logical.charAt(i);
			// The reverse of MyFont's glyph mapping.
			visual.append((c >= 0x05D0 && c <= 0x05EA) ? (char) (c - 0x05D0 + 0xE0) : c);
		}
		return visual.toString();
	}
}
