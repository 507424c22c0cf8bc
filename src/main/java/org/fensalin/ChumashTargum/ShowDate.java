/*
 * Draws a one-line Hebrew date bar across the bottom of the screen. Its height is the font's
 * height, or 0 without a font. makeVisible converts an absolute date to text and centres it, and
 * paint draws a filled strip with the text on it only while visible and a font exists.
 */
package org.fensalin.ChumashTargum;

import android.graphics.Canvas;

class ShowDate
{
  private String strDate;
  private boolean hebrewLetters;
  private int x;
  private int y;
  public int height;
  private int width;
  private MyFont font;
  private boolean visible = false;

  ShowDate ( final MyFont font
            ,int width
            ,int bottomY)
    {
    this.font = font;

    hebrewLetters = (MyResources.book_info_flag & 1) != 0;
    height = (this.font != null) ? this.font.height : 0;
    this.width = width;
    // The bar's top edge is bottomY minus its height, so it hugs the bottom edge.
    y = bottomY - height;
    }

  public void sizeChanged (int sizex, int sizey)
    {
    width = sizex;
    y = sizey - height;
    }

  public void makeVisible (boolean newVisible, int absDate)
    {
    visible = newVisible;
    if (visible && font != null)
      {
      hc dateHeb = new hc();
      dateHeb.abs2hebrew (absDate);
      strDate = dateHeb.hebrewDateToStr (hebrewLetters);
      font.hebGetAdvance
                           (strDate.toCharArray (),
                            0,
                            strDate.length (),
                            width);
      // The advance width measured by hebGetAdvance centres the text; for example, a 100-pixel
      // string on a 480-pixel screen starts at x = 190.
      x = (width - font.advanceWidth) / 2;
      }
    }

  public void paint (Canvas g)
    {
    if (visible && font != null)
      {
      font.setColor (0xFF87CEFA);
      g.drawRect (0f, y, width, y + height, font);
      font.setColor (0xFF0000FF);
      font.drawTextHeb
                           (x,
                            y,
                            strDate.toCharArray (),
                            0,
                            strDate.length (),
                            g);
      }
    }
}
