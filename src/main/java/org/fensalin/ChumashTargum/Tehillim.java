/*
 * Builds the text for a Tehillim lesson. A resource ID without LESSON_IS_DAY is decompressed
 * directly. A day lesson lists that day's resources from tehillim_numbers, adds three more for the
 * Elul or Tishrei flags, decompresses each one, appends a randomly chosen entry of lezchus_list,
 * and joins everything into one buffer. lesson_count is shared state: tehillim_get_list sets it,
 * the Elul step raises it, and the list and buffer sizing read it, so these calls must run in that
 * order.
 */
package org.fensalin.ChumashTargum;

import android.content.res.AssetManager;

import java.util.Random;

// helper for reading in the tehillim list of lessons

public class Tehillim
{
  public static final int    LESSON_IS_DAY = 0x100;
  public static final int    LESSON_IS_ELUL = 0x200;
  public static final int    LESSON_IS_TISHREI = 0x400;

  public static final int    LESSON_IS_MASK = (LESSON_IS_DAY |
                                                 LESSON_IS_ELUL |
                                                 LESSON_IS_TISHREI );
  public static final int    DAY_29_AND_30 = 32;

  private int    lesson_count;
  private byte[][] list;

  private static final char CUSTOM_FIELD_LINES_END_OF_PARAGRAPH = 0x80;

  private static final int CustomFldStr_flag  = 0;
  private static final int RESOURCES_FOR_AD = 1;
  private static final int LEZCHUS_COUNT = 13;

  // first resource of each day of the month (119 is two resources, days 25 and 26), the end,
  // then the first resource and the end of DAY_29_AND_30
  private static final int[] tehillim_numbers = {
    1, 10, 18, 23, 29, 35, 39, 44, 49, 55, 60, 66, 69, 72, 77, 79, 83, 88, 90, 97,
    104, 106, 108, 113, 119, 120, 121, 136, 141, 146, 152,
    141, 152
  };

  // dedication texts; one is appended at random after the lessons
  private static final byte[][] lezchus_list = {
    {},
    {},
    {},
    {},
    {},
    {},
    {},
    {},
    {},
    {},
    {},
    {},
    {}
  };

  /**
   * The Tishrei flag applies only to days below 10, which are shifted by 29; the Elul flag maps
   * DAY_29_AND_30 to 29; without either, the input is returned as is. Three consecutive chapters
   * starting at (day - 1) * 3 + 1 are appended before the zero terminator, so Elul day 2 adds 4, 5
   * and 6, and Tishrei day 3 becomes day 32 and adds 94, 95 and 96.
   */
  private int[]
  tehillim_get_list_elul (int resID, int[] input)
    {
    int day = (resID & ~LESSON_IS_MASK);
    if ((resID & LESSON_IS_TISHREI) != 0 && day < 10)
      day += 29;
    else if ((resID & LESSON_IS_ELUL) != 0)
      {
      if (day == DAY_29_AND_30)
        day = 29;
      }
    else
      return (input);

    int elul_chapter = (day - 1) *3 + 1;

    final int newArrayLen = (lesson_count = lesson_count + 3);
    int i;
    int array[] = new int[newArrayLen + 1];
    for (i = 0; i < newArrayLen - 3; i++)
      array[i] = input[i];
    for (int j = 0; j < 3; j++)
      {
      array[i] = elul_chapter;
      i++;
      elul_chapter++;
      }
    array[i] = 0;
    return (array);
    }

  /**
   * Day d takes resources from tehillim_numbers[d - 1] up to, but not including,
   * tehillim_numbers[d], ending with a zero terminator. For example, day 1 gives 1 through 9 with
   * lesson_count 9, and day 32 gives 141 through 151.
   */
  private int[] tehillim_get_list (int resID)
    {
    int[] arr = null;

    int day = resID & ~LESSON_IS_MASK;

    int i = tehillim_numbers[day - 1];
    int count = tehillim_numbers[day];
    lesson_count = count - i;
    arr = new int[lesson_count+1];
    if (arr != null)
      {
      int j = 0;
      while (i < count)
        {
        arr[j] = i++;
        j++;
        }
      arr[j] = 0;
      arr = tehillim_get_list_elul (resID, arr);
      }
    return (arr);
    }

  /**
   * Sizes the buffer as one extra byte plus the StrLen of each entry up to the null terminator,
   * then copies the entries back to back; the value copy returns becomes the next write offset.
   * The paragraph-end bit is set on the first byte of each marked entry.
   */
  private byte[] my_strdup_CustomFldBufferList ()
    {
    byte[] new_res = null;
    int count = lesson_count;
    int total_length = RESOURCES_FOR_AD;

    // count the total length of the bytes
    for (int i = 0; list[i] != null; i++)
      total_length += CustomField.StrLen (list[i], CustomFldStr_flag);
    new_res = new byte[total_length];
    util.bzero (new_res, total_length);
    int res_cur = 0;
    for (int i = 0; list[i] != null; i++)
      {
      int s1_len = CustomField.copy (new_res, res_cur, list[i]);
      // mark a paragraph end on all entries but the last two
      if (--count >= RESOURCES_FOR_AD)
        new_res[res_cur] |= CUSTOM_FIELD_LINES_END_OF_PARAGRAPH;
      res_cur = s1_len;
      }
    return (new_res);
    }

  /**
   * Returns null when any lesson resource fails to decompress. The list holds every lesson, one
   * dedication entry and a null terminator that my_strdup_CustomFldBufferList stops at.
   */
  public byte[] UnCompressStrFromResourceWithAd
                                        (AssetManager assetManager,
                                         UnCompress UnCompressedData,
                                         int resID)
    {
    byte[] res = null;
    if ((resID & LESSON_IS_DAY) == 0)
      res = UnCompressedData.UnCompressStrFromResource (assetManager, resID);
    else
      {
      int[] lessons = tehillim_get_list (resID);
      if (lessons != null)
        {
        int k = 0;
        list = new byte[lesson_count+RESOURCES_FOR_AD+1][];
        if (list != null)
          {
          {
          int j = 0;
          for (; lessons[j] != 0; j++)
            {
            if ((list[k] =
                 UnCompressedData.UnCompressStrFromResource (assetManager, lessons[j])) == null)
              return (null);
            k++;
            }
          Random rnd = new Random();
          // The mask keeps the value non-negative, so the index falls in 0..LEZCHUS_COUNT - 1.
          int randomNumber = (rnd.nextInt () & Integer.MAX_VALUE) % LEZCHUS_COUNT;
          list[k++] = lezchus_list[randomNumber];
          }
          list[k] = null;
            res = my_strdup_CustomFldBufferList ();
          }
        }
      }
    return (res);
    }
}
