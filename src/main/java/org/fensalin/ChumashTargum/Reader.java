/*
 * Loads a book's resources and fonts, restores the last reading state from the activity's
 * preferences, and decides which compressed text resource to show in one field or in two stacked
 * text fields. A two-slot store array holds the current resource ID and the preference flag bits.
 * setResID, selectRes, InitDay and randomResID change that ID, and adjustResource resolves it by
 * the section type in MyResources.book_info_flag, either directly as a resource number or, for
 * date-driven books, from an absolute date to a lesson number. setResource then decompresses the
 * text into the fields and records the ID as the last good one, which is restored whenever a later
 * ID cannot be resolved or loaded. The constructor runs readPrefs before building fonts and fields
 * because both read store, and savePrefs writes the same keys back.
 */
package org.fensalin.ChumashTargum;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.util.Random;

class Reader
{
  /**
   * Last resource ID that setResource actually displayed; adjustResource and setResource put
   * store[storeResID] back to this value when a new ID cannot be resolved or decompressed.
   */
  private int _oldResID = 0;
  /**
   * Indexed by storeResID and storeFlag: the current ID, which is a resource number or an absolute
   * date depending on the book, and the PREFS_FLAGS bits, both saved in preferences.
   */
  private int[]  store;
  /**
   * Saved scroll line for the active field; setResource applies it once and then zeroes it, so
   * only the first load after startup restores a position.
   */
  private int usePos = 0;
  private int usePosInactive = 0;
  /**
   * Scroll position and permission recorded by saveBackResID for a single return through
   * restoreBackResID.
   */
  private int backPos = 0;
  public int backResID = 0;
  private boolean allowBack = false;
  /**
   * Active field; it is fldTop unless the screen is split and the USE_BOTTOM flag is set, and it
   * stays null if the main section failed to load.
   */
  private CustomField fld = null;
  private CustomField fldInactive = null;
  CustomField fldTop = null;
  /**
   * Non-null only when the screen is split; it then shows the resource after the top field's.
   */
  private CustomField fldBottom = null;
  private static final int PREFS_FLAGS_SELECTED_DAY = 1;
  private static final int PREFS_FLAGS_FONT_LARGE = 2;
  private static final int PREFS_FLAGS_USE_BOTTOM = 4;
  private static final int storeResID = 0;
  private static final int storeFlag  = 1;
  private static final int storeSize  = 2;
  /**
   * Set to one of the message arrays below when a resource cannot be shown; adjustResource clears
   * it before each resolution.
   */
  private String[] errMessage = null;
  private static final String[] errMissingLeap = {
    "This only contains",
    "Tanya for a",
    "\"Regualr Year\",",
    "not for a",
    "\"Leap Year\"!"
  };
  private static final String[] errMissingRegular = {
    "This only contains",
    "Tanya for a",
    "\"Leap Year\",",
    "not for a",
    "\"Regualr Year\"!"
  };
  private static final String[] noMainSection = {
    "Could not",
    "read",
    "main section!"
  };
  private Activity activity;
  private UnCompress UnCompressedData;
  private byte[] _res;
  public MyFont fontHebNormal;
  public MyFont fontHebSmall;
  public MyFont fontHebLarge;
  public MyFont fontHebBold;
  public MyFont fontHebLargeBold;
  public MyFont fontHebDefault;
  public MyFont fontEngSmall;
  public MyFont fontEngNormal;
  public MyFont fontEngLarge;
  public MyFont fontEngBold;
  public MyFont fontEngLargeBold;
  public MyFont fontEngDefault;
  /**
   * Copied from the active field's font at the end of construction.
   */
  private MyFont fontActive;
  private MyFont fontDate;
  public MyResources myResources;
  /**
   * Small fonts captured before the large-font preference replaces the default fonts.
   */
  private MyFont myFontEngSmall;
  private MyFont myFontHebSmall;
  /**
   * Created only for date-driven books, so it is null otherwise and setResource checks it before
   * use.
   */
  private ShowDate showDate;
  /**
   * Set by the date branches of adjustResource to tell showDate whether the resource just loaded
   * is tied to a date.
   */
  private boolean showDateNew;

  /**
   * Builds the reader for a screen of sizex by sizey. If the main section fails to load, only
   * errMessage and a fallback Hebrew font are set and no fields are created, which leaves fld null
   * for savePrefs to detect.
   */
  public Reader (Activity a, int sizex, int sizey)
    {
    activity = a;
    store = new int[storeSize];
    _oldResID = 0;
    // Must come first: initGlyphWidthsAll reads the font flag, and the branch below reads the
    // saved ID and flags.
    readPrefs ();
    myResources = new MyResources ();
    int err_main_section = myResources.init(activity.getAssets());
    if (err_main_section != 0)
      {
      errMessage = noMainSection;
      fontHebDefault = new MyFont (activity.getAssets(), 1);
      }
    else
      {
      initGlyphWidthsAll(activity.getAssets());

      // Without SELECTED_DAY the reader follows the calendar, so InitDay(0) replaces the saved ID
      // with today's. With it set, the saved choice is kept and only a non-positive ID is forced
      // to 1.
      if ((store[storeFlag] & PREFS_FLAGS_SELECTED_DAY) == 0)
        {
        InitDay(0);
        }
      else if (store[storeResID] <= 0)
        {
        usePos = 0;
        store[storeResID] = 1;
        }

      UnCompressedData = new UnCompress();
      _res = null;

      int height = sizey;

      if (myResources.isDateDriven)
        {
        showDate = new ShowDate (
                                 fontDate,
                                 sizex,
                                 sizey);
        // The date bar sits at the bottom, so its height is removed before the space is split.
        height -= showDate.height;
        }

      // split the screen into a top and a bottom field
      int halfHeight = 0;
      // When bit 0x40000 of book_info_flag is set, the remaining height is halved; for example,
      // 800 pixels minus a 40-pixel date bar gives halfHeight 380.
      if ((MyResources.book_info_flag & 0x40000) == 0x40000)
        {
        halfHeight = height / 2;
        }

      fldTop = new CustomField (this, 0, 0, sizex, MyResources.book_info_flag);
      fld = fldTop;

      if (halfHeight > 0)
        {
        // The bottom field starts one pixel below the halfway line.
        fldBottom = new CustomField (this, 0, halfHeight + 1, sizex, MyResources.book_info_flag);
        if ((store[storeFlag] & PREFS_FLAGS_USE_BOTTOM) == PREFS_FLAGS_USE_BOTTOM)
          {
          fld = fldBottom;
          fldInactive = fldTop;
          }
        else
          fldInactive = fldBottom;
        }
      fontActive = fld.font;
      }
    }

  public int getResID ()
    {
    return (store[storeResID]);
    }

  /**
   * Marks the ID as chosen by the user and loads it through adjustResource. A negative value
   * scrolls: -1 steps back and any other negative value steps forward, by one resource, or by two
   * when both fields are shown because the bottom field already shows resID + 1. For example, at
   * ID 10 with two fields, -2 gives 12.
   */
  public void setResID (int resID)
    {
    store[storeFlag] |= PREFS_FLAGS_SELECTED_DAY;

    if (resID < 0)
      {
      int scrollAmount = 0;
      if (fldBottom == null)
        scrollAmount = 1;
      else
        scrollAmount = 2;
      if (resID == -1)
        store[storeResID] -= scrollAmount;
      else
        store[storeResID] += scrollAmount;
      }
    else
      store[storeResID] = resID;

    adjustResource ();
    }

  /**
   * Remembers the current ID and the given scroll position; allowBack is handed to the top field
   * on the next load.
   */
  public void saveBackResID (int pos)
    {
    backResID = store[storeResID];
    backPos = pos;
    allowBack = true;
    }

  /**
   * Returns -1 when nothing is saved, meaning backResID is 0 or the -1 left by an earlier restore.
   * Otherwise it reloads the saved ID, returns the saved scroll position, and clears the record so
   * each save allows one return.
   */
  public int restoreBackResID ()
    {
    int pos;
    if (backResID <= 0)
      pos = -1;
    else
      {
      pos = backPos;
      allowBack = false;
      setResID (backResID);
      backResID = -1;
      backPos = 0;
      }
    return (pos);
    }

  /**
   * Picks an ID in 1..number_of_resources that differs from the current one, redrawing until it
   * differs.
   */
  public void randomResID()
    {
    int randomNumber = 0;
    int i = store[storeResID];
    Random rnd = new Random();
    while (i == store[storeResID])
      {
      // Masking with Integer.MAX_VALUE makes the value non-negative, so the modulo yields 0..n-1
      // and the ID yields 1..n.
      randomNumber = rnd.nextInt () & Integer.MAX_VALUE;
      i = (randomNumber % myResources.number_of_resources) + 1;
      }
    setResID (i);
    }

  /**
   * Resolves store[storeResID] to a resource number and loads it. A non-positive ID reverts to the
   * last loaded ID without reloading. An ID inside 1..count is used directly; an ID outside it is
   * treated as a value to convert by section type.
   */
  public void adjustResource ()
    {
    int new_val = 0;

    if (store[storeResID] <= 0)
      store[storeResID] = _oldResID;
    else
      {
      int resID = store[storeResID];
      // the section type is kept in the top byte of book_info_flag
      int book_info_flag_withoutMISC = MyResources.book_info_flag & ~0xFFFFFF;
      int count = myResources.number_of_resources;
      // For these types count is fixed at 339 rather than number_of_resources, and stepping one
      // past the end, 340, wraps to 1.
      if (0x03000000 == book_info_flag_withoutMISC ||
          0x0A000000 == book_info_flag_withoutMISC)
        {
        count = 339;
        if (resID == count + 1)
          {
          resID = 1;
          store[storeResID] = 1;
          }
        }
      else if (0x02000000 == book_info_flag_withoutMISC)
        {
        // The same wrap applies with a count of 1017, so 1018 becomes 1.
        count = 1017;
        if (resID == count + 1)
          {
          resID = 1;
          store[storeResID] = 1;
          }
        }
      showDateNew = false;
      errMessage = null;
      if (resID <= 0 || resID > count)
        {
        switch (book_info_flag_withoutMISC)
          {
          case 0x01000000:
            {
            showDateNew = true;
            hc dateHebref = new hc();
            dateHebref.abs2hebrew (resID);
            // The date becomes month << 8 | day, except that month 12 in a non-leap year uses the
            // day alone; for example, month 3, day 5 gives 0x0305, which is 773.
            if (dateHebref.mm == 12 && !hc.LEAP_YR_HEB (dateHebref.yy))
              new_val = dateHebref.dd;
            else
              new_val = (dateHebref.mm << 8) | dateHebref.dd;
            }
            break;
          case 0x02000000:
          case 0x09000000:
            showDateNew = true;
            // These types pass 1, and the 0x03000000/0x0A000000 types pass 3, to
            // hc.get_rambam_number together with the date.
            new_val = hc.get_rambam_number (1, resID);
            break;
          case 0x03000000:
          case 0x0A000000:
            showDateNew = true;
            new_val = hc.get_rambam_number (3, resID);
            break;
          case 0x04000000:
          case 0x05000000:
          case 0x06000000:
            new_val = todays_lesson_tanya (resID);
            // Zero means the bundled lessons do not cover this kind of year; errMessage is already
            // set, and the previous ID is restored without reloading.
            if (new_val==0)
              {
              store[storeResID] = _oldResID;
              return;
              }
            break;
          case 0x08000000:
            {
            new_val = todays_lesson_tehillim (resID);
            if (new_val <= 0)
              {
              store[storeResID] = _oldResID;
              return;
              }
            }
            break;
          case 0x0D000000:
            showDateNew = true;
            new_val = todays_lesson_mm_dd (resID);
            break;
          // Unknown types use the out-of-range value unchanged as a resource number.
          default:
            new_val = resID;
            break;
          }
        }
      else
        new_val = resID;

      // Only the 0x08000000 type goes through Tehillim, which can join several resources for a day
      // lesson; the others decompress a single resource. A null result makes setResource revert
      // the ID.
      setResource ((book_info_flag_withoutMISC == 0x08000000) ?
                   new Tehillim().UnCompressStrFromResourceWithAd (activity.getAssets(), UnCompressedData, new_val)
                   :
                   UnCompressedData.UnCompressStrFromResource (activity.getAssets(), new_val)
                   ,
                   new_val);
      }
    }

  /**
   * Values with any bit above the low 16 are absolute dates. They become the Hebrew day of the
   * month, or 32 (DAY_29_AND_30) for day 29 of a 29-day month, plus the ELUL flag for month 6 or
   * the TISHREI flag for month 7, always with LESSON_IS_DAY. For example, day 29 of a 29-day month
   * 6 gives 32 | 0x200 | 0x100 = 0x320. Smaller values are returned unchanged as resource numbers.
   */
  private int todays_lesson_tehillim (int resID)
    {
    if ((resID & ~0xFFFF) != 0)
      {
      hc dateHebref = new hc();
      dateHebref.abs2hebrew (resID);
      if (dateHebref.dd == 29 && hc.max_days_in_heb_month (dateHebref.mm, dateHebref.yy) == 29)
        dateHebref.dd = 32;

      int newResID = dateHebref.dd;

      if (dateHebref.mm == 6)
        newResID |= Tehillim.LESSON_IS_ELUL;
      else if (dateHebref.mm == 7)
        newResID |= Tehillim.LESSON_IS_TISHREI;

      showDateNew = true;
      resID = newResID | Tehillim.LESSON_IS_DAY;
      }
    return (resID);
    }

  /**
   * Converts an absolute date to month << 8 | day; values below 0x10000 are returned unchanged.
   * Type 0x05000000 accepts only non-leap years and 0x06000000 only leap years, by
   * IsTanyaLeapYear; a mismatch sets errMessage and returns 0. Type 0x04000000 marks leap years
   * with 0x1000, so month 9, day 29 of a 29-day month in such a year gives 0x191F.
   */
  private int todays_lesson_tanya (int resID)
    {
    if ((resID & ~0xFFFF) != 0)
      {
      hc dateHebref = new hc();
      dateHebref.abs2hebrew (resID);
      boolean isTanyaLeapYear = IsTanyaLeapYear (dateHebref);
      int book_info_flag_withoutMISC = MyResources.book_info_flag & ~0xFFFFFF;
      if (book_info_flag_withoutMISC == 0x05000000 &&
          isTanyaLeapYear == true)
        {
        errMessage = errMissingLeap;
        resID = 0;
        }
      else if (book_info_flag_withoutMISC == 0x06000000 &&
               isTanyaLeapYear == false)
        {
        errMessage = errMissingRegular;
        resID = 0;
        }
      else
        {
        if (dateHebref.dd == 29  && (
                                 dateHebref.mm == 9  ||
                                 dateHebref.mm == 8 )   &&
                   (hc.max_days_in_heb_month (dateHebref.mm, dateHebref.yy) == 29))
          {
          // a 29 day month also gets the lesson of day 31
          resID = (dateHebref.mm << 8) |
                  0x1F;
          }
        else
          resID = (dateHebref.mm << 8) |
                  dateHebref.dd;
        if (isTanyaLeapYear == true &&
             book_info_flag_withoutMISC == 0x04000000)
          resID |= 0x1000;
        showDateNew = true;
        }
      }
    return (resID);
    }

  /**
   * Moves resID + 6 back to the nearest day with weekday 6, which gives the rest day on or after
   * resID. It then sets up that Hebrew year's readings and maps the reading index from
   * chitas_chumash_num to a lesson number. Returns 0 when no mapping is found.
   */
  private int todays_lesson_parsha (int resID)
    {
    hc dateHebRef = new hc();
    int weekDay = 0;
    int[] heb_parsha_seferim_daily_holiday_delta_is_seperated = {21, 26, 28, 31, 38, 41, 50};
    final int[] daily_parsha_number = {
                                                1,
      2,   3,   4,   5,   6,   7,   8,   9,  10,
     11,  12,  13,  14,  15,  16,  17,  18,  19,
     20,  21,  22,  23,  24,  25,  26,  27,  28,
     29,  30,  31,  32,  33,  34,  35,  36,  37,
     38,  39,  40,  41,  42,  43,  44,  45,  46,
     47,  48,  49,  50,  51,  52,  53,  54,  55,
     56,  57,  58,  59,  60,  61
       };
    int book_info_flag_withoutMISC = MyResources.book_info_flag & ~0xFFFFFF;
    if (0x0B000000 == book_info_flag_withoutMISC)
      weekDay = 1 + (resID % 7);
    int restDay = resID + 6;
    restDay = hc.day_on_or_before (6, restDay);
    dateHebRef.abs2hebrew (restDay);

    dateHebRef.init ();
    dateHebRef.reset_sedra (dateHebRef.yy);
    int current_parsha = dateHebRef.chitas_chumash_num (restDay);

    if (current_parsha >= 0)
      {
      // Entry n of daily_parsha_number is n + 1, so index 0 gives 1 and index 5 gives 6.
      if (daily_parsha_number != null)
        return daily_parsha_number[current_parsha];
      if (0x0B000000 == book_info_flag_withoutMISC)
        {
        if (current_parsha == 0) // Bereishis or V'zos Habracha
          current_parsha = hc.chitas_chumash_bereishis_or_vzos_habracha (restDay, weekDay);
        return weekDay + (7 * current_parsha);
        }
      }
    else
      {
      // A negative index is matched, by its magnitude, against the holiday table; a match at
      // position k selects entry 54 + k. For example, -26 matches at k = 1 and selects entry 55,
      // whose value is 56.
      int sum = 54;
      int k = 0;
      current_parsha = -current_parsha;
      for (;k < heb_parsha_seferim_daily_holiday_delta_is_seperated.length &&
            heb_parsha_seferim_daily_holiday_delta_is_seperated[k] != 0; k++)
        {
        if (current_parsha == heb_parsha_seferim_daily_holiday_delta_is_seperated[k])
          {
          if (daily_parsha_number != null)
            return daily_parsha_number[sum];
          if (0x0B000000 == book_info_flag_withoutMISC)
            return weekDay + (7 * sum);
          }
        sum++;
        }
      }

    return (0);
    }

  private int todays_lesson_mm_dd (int resID)
    {
    int[][] numbers = null;
    int absDate=0;
    if (numbers == null)
      absDate = 1;
    else
      {
      hc dateHebRef = new hc();

      absDate = resID;
      dateHebRef.abs2hebrew (absDate);
      absDate = numbers[dateHebRef.mm - 1][dateHebRef.dd - 1];
      }
    return (absDate);
    }

  /**
   * A null buffer means decompression failed: the ID reverts and the fields are left unchanged.
   * Otherwise the ID becomes the new fallback, the top field gets the text, and in split mode the
   * bottom field gets a plain decompression of resID + 1.
   */
  private void setResource (byte[] str, int resID)
    {
    if (str == null)
      store[storeResID] = _oldResID;
    else
      {
      _res = str;
      _oldResID = store[storeResID];

      // set front
      fldTop.href_allow_back = allowBack;
      fldTop.setTextStr (_res);
      // allowBack is passed to the field once and then cleared, so it applies only to the load
      // right after saveBackResID.
      allowBack = false;

      // set back
      if (fldBottom != null)
        {
        byte[] strBack = UnCompressedData.UnCompressStrFromResource
                                  (activity.getAssets(), resID + 1);
        fldBottom.setTextStr (strBack);
        // Both fields are zeroed first so that the inactive field, whichever one it is, receives
        // only its own saved position.
        fldBottom.topOfScreenLine = 0;
        fldTop.topOfScreenLine = 0;
        fldInactive.topOfScreenLine = usePosInactive;
        }

      // Saved positions are applied and then cleared, so later loads open at the top.
      fld.topOfScreenLine = usePos;
      usePos = 0;
      usePosInactive = 0;
      if (showDate != null)
        showDate.makeVisible (showDateNew, store[storeResID]);
      }
    }

  /**
   * For date-driven types, stores num, or today's absolute date when num is 0. For the 0x0B000000
   * and 0x0C000000 types, today's date is first converted to a parsha lesson number, with 0
   * becoming 1. It clears SELECTED_DAY so the reader keeps following the calendar, resets the
   * scroll line and returns true. Other types only force a non-positive ID to 1 and return false.
   */
  public boolean InitDay(int num)
    {
    boolean is_day_driven = false;

    switch(MyResources.book_info_flag & ~0xFFFFFF)
      {
      case 0x01000000:
      case 0x02000000:
      case 0x03000000:
      case 0x04000000:
      case 0x05000000:
      case 0x06000000:
      case 0x08000000:
      case 0x09000000:
      case 0x0A000000:
      case 0x0B000000:
      case 0x0C000000:
      case 0x0D000000:
        {
        int day = num;
        if (day == 0)
          {
          hc dateHebref = new hc();
          dateHebref.setDate();
          num = day = dateHebref.greg2abs();
          boolean is_parsha = (MyResources.book_info_flag & ~0xFFFFFF) == 0x0B000000;
          is_parsha = is_parsha || (MyResources.book_info_flag & ~0xFFFFFF) == 0x0C000000;
          if (is_parsha)
            {
            num = todays_lesson_parsha (day);
            if (num == 0)
              num = 1;
            }
          }
        is_day_driven = true;
        store[storeResID] = num;
        store[storeFlag] &= ~PREFS_FLAGS_SELECTED_DAY;
        usePos = 0;
        break;
        }
      default:
        {
        if (store[storeResID] <= 0)
          {
          store[storeResID] = 1;
          usePos = 0;
          }
        break;
        }
      }
    return (is_day_driven);
    }

  /**
   * Bit 1 of book_info_flag enables separate Hebrew sizes and bit 2 separate English sizes;
   * without a bit, every slot of that language shares the normal font. The date font is the small
   * Hebrew font when it exists, otherwise the small English font, and otherwise it stays null,
   * which gives ShowDate a height of 0.
   */
  private void initGlyphWidthsAll (AssetManager assetManager)
    {
    fontHebNormal = new MyFont (assetManager, 2);

    boolean hebrewLargeFontExists = ((MyResources.book_info_flag & 1) != 0);
    if (hebrewLargeFontExists)
      {
      fontHebSmall      = new MyFont (assetManager, 1);
      fontHebLarge      = new MyFont (assetManager, 3);
      fontHebBold       = new MyFont (assetManager, 10);
      fontHebLargeBold  = new MyFont (assetManager, 11);
      fontHebDefault    = fontHebNormal; //  this is set to allow fall back
      // A normal Hebrew font with zero height is replaced by the small one.
      if (fontHebNormal == null || fontHebNormal.height == 0)
        fontHebNormal = fontHebSmall;

      fontDate = fontHebSmall;
      }
    else
      {
      if (fontHebNormal == null || fontHebNormal.height == 0)
        fontHebNormal = new MyFont (assetManager, 1);

      fontHebSmall      = fontHebNormal; // just to make sure we can display
      fontHebLarge      = fontHebNormal; // just to make sure we can display
      fontHebBold       = fontHebNormal; // just to make sure we can display
      fontHebLargeBold  = fontHebNormal; // just to make sure we can display
      fontHebDefault    = fontHebNormal; // just to make sure we can display
      }

    fontEngNormal = new MyFont (assetManager, 6);

    boolean englishLargeFontExists = ((MyResources.book_info_flag & 2) != 0);
    if (englishLargeFontExists)
      {
      fontEngSmall      = new MyFont (assetManager, 5);
      fontEngLarge      = new MyFont (assetManager, 7);
      fontEngBold       = new MyFont (assetManager, 14);
      fontEngLargeBold  = new MyFont (assetManager, 15);
      fontEngDefault    = fontEngNormal; //  this is set to allow fall back
      if (fontDate == null)
        fontDate = fontEngSmall;
      }
    else
      {
      fontEngSmall     = fontEngNormal;
      fontEngLarge     = fontEngNormal;
      fontEngBold      = fontEngNormal;
      fontEngLargeBold = fontEngNormal;
      fontEngDefault   = fontEngNormal;
      }

      myFontEngSmall = fontEngSmall;
      myFontHebSmall = fontHebSmall;

    // With the FONT_LARGE preference, the default fonts switch to the large ones after the small
    // fonts have been copied above.
    if (store != null &&
      (store[storeFlag]&PREFS_FLAGS_FONT_LARGE) == PREFS_FLAGS_FONT_LARGE)
      {
      fontEngDefault = fontEngLarge;
      fontHebDefault = fontHebLarge;
      }
    }

  // map a Tehillim day lesson to an absolute date in the current Hebrew month
  private int translateToDayTehillim (int num)
    {
    hc today = new hc();

    today.setDate ();
    int real_day = today.greg2abs ();

    hc dateHeb = new hc();
    dateHeb.abs2hebrew (real_day);

    // The lesson flags are stripped to leave the day number. The month and year come from today,
    // so the result falls in the current Hebrew year.
    dateHeb.dd = num & ~Tehillim.LESSON_IS_MASK;
    if ((dateHeb.dd == 29 || dateHeb.dd == 30) &&
         hc.max_days_in_heb_month (dateHeb.mm, dateHeb.yy) == 29)
      {
      dateHeb.mm = 1;
      }
    else if (dateHeb.dd == Tehillim.DAY_29_AND_30)
      {
      dateHeb.dd = 29;
      if (hc.max_days_in_heb_month (dateHeb.mm, dateHeb.yy) > 29)
        {
        dateHeb.mm = 2;
        }
      }
    return (dateHeb.hebrew2abs());
    }

  // map a Tanya lesson (month, day, leap flag) to an absolute date
  private int translateToDayTanya (int num)
    {
    hc today = new hc();

    today.setDate ();
    int real_day = today.greg2abs ();

    hc dateHeb = new hc();
    dateHeb.abs2hebrew (real_day);

    boolean IsLeap =
      (num & 0x1000) != 0;

    dateHeb.mm = (num >> 8) & 0xF;

    dateHeb.dd = num & 0x1F;
    // Starting from the current Hebrew year, steps back one year at a time until its leap status,
    // as IsTanyaLeapYear judges it for this month and day, matches the lesson's.
    while ((IsTanyaLeapYear (dateHeb)) != IsLeap)
      dateHeb.yy--;
    return (dateHeb.hebrew2abs ());
    }

  /**
   * Turns a selected lesson code into an ID that adjustResource can resolve and sets SELECTED_DAY;
   * nothing is loaded here. Tanya codes always become dates. For Tehillim, non-positive values are
   * ignored, values within number_of_resources are kept, and larger ones must carry LESSON_IS_DAY
   * or are ignored; if they carry it, they are translated to a date.
   */
  public void selectRes (int resID)
    {
    switch (MyResources.book_info_flag & ~0xFFFFFF)
      {
      case 0x04000000:
      case 0x05000000:
      case 0x06000000:
        resID = translateToDayTanya (resID);
        break;
      case 0x08000000:
        if (resID <= 0)
          return;
        if (resID > myResources.number_of_resources)
          {
          if ((resID & Tehillim.LESSON_IS_DAY) == 0)
            return;
          resID = translateToDayTehillim (resID);
          }
        break;
      default:
        break;
      }
    store[storeResID] = resID;
    store[storeFlag] |= PREFS_FLAGS_SELECTED_DAY;
    }

  /**
   * From month 7 up to day 18 of month 9, the previous Hebrew year's leap status is used, and
   * otherwise the current year's; month 9, day 18 checks yy - 1, while day 19 checks yy.
   */
  private boolean IsTanyaLeapYear (hc dateHebref)
    {
    boolean ret_val;
    if (dateHebref.mm <= 9 &&
        dateHebref.mm >= 7 &&
        !(dateHebref.mm == 9 &&
         dateHebref.dd > 18))
      ret_val = hc.LEAP_YR_HEB (dateHebref.yy-1);
    else
      ret_val = hc.LEAP_YR_HEB (dateHebref.yy);
    return (ret_val);
    }

  /**
   * Missing keys default to 0 or false, and a null preferences object gives the same defaults.
   */
  private void readPrefs ()
    {
    final SharedPreferences p = activity.getPreferences(Context.MODE_PRIVATE);
    if (p != null)
      {
      usePos         = p.getInt      ("pos", 0);
      usePosInactive = p.getInt      ("posInactive", 0);
      store[storeResID] = p.getInt   ("ResID", 0);
      store[storeFlag]  = p.getInt   ("Flags", 0);
      backResID      = p.getInt      ("backResID", 0);
      backPos        = p.getInt      ("backPos", 0);
      allowBack      = p.getBoolean  ("backAllow", false);
      }
    else
      {
      usePos = 0;
      usePosInactive = 0;
      store[storeResID] = 0;
      store[storeFlag] = 0;
      backResID = 0;
      backPos = 0;
      allowBack = false;
      }
    }

  /**
   * Does nothing when no fields were built. The editor is cleared so that only these keys remain,
   * and posInactive is written only in split mode. The back-permission flag is taken from the
   * active field, and commit writes synchronously.
   */
  public void savePrefs (int pos, int posInactive)
    {
    if (fld==null)
      return;

    final SharedPreferences p = activity.getPreferences (Context.MODE_PRIVATE);
    if (p != null)
      {
      SharedPreferences.Editor ed = p.edit ();
      ed.clear ();
      ed.putInt       ("pos", pos);
      ed.putInt       ("ResID", store[storeResID]);
      ed.putInt       ("Flags", store[storeFlag]);
      if (fldInactive != null)
        ed.putInt     ("posInactive", posInactive);
      ed.putInt       ("backResID", backResID);
      ed.putInt       ("backPos", backPos);
      ed.putBoolean   ("backAllow", fld.href_allow_back);
      ed.commit       ();
      }
    }

}
