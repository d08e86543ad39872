import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A node that shows text inside its box: a string of the string table or given bytes. alignH
 * places each line left, centred or right (0..2), alignV the block of lines top, centred or at
 * the bottom. Wrapped text breaks at spaces to fit the box width; a newline always breaks.
 */
public class IconSprite extends Node
{
  public int textColor = 0xFFFFFF;  
  public int alignH, alignV;  
  /**
   * String table id of the text, or -1 when the text was given as bytes.
   */
  private int textId = -1;  
  private byte[] text;  
  /**
   * The text as characters, and where the page shown starts in it.
   */
  private String chars;  
  private int start;  
  
  
  /**
   * -1 (or an id the table does not hold) shows nothing.
   */
  public void setInt(int id)
  {
    this.textId = id;
    this.text = null;
    refresh();
  }
  
  
  /**
   * Every text wraps to its box, whichever way a caller sets the flag.
   */
  public void setText(byte[] bytes, boolean wrap)
  {
    this.textId = -1;
    this.text = bytes;
    refresh();
  }
  
  
  public void setNumber(int n, boolean wrap)
  {
    setText(PetsApp.intToBytes(n), wrap);
  }
  
  
  /**
   * Takes the text again from the string table (when it came from there) and shows it from the
   * start.
   */
  public void refresh()
  {
    if (this.textId >= 0)
      this.text = PetsApp.getUpperResource(this.textId);
    // Only the first stringLength bytes become text, decoded with the platform's default encoding.
    this.chars = (this.text == null) ? null : new String(this.text, 0, PetsApp.stringLength(this.text));
    this.start = 0;
  }
  
  
  /**
   * The string table was changed (another language): the text is taken again.
   */
  public void reset()
  {
    refresh();
  }
  
  
  /**
   * Stores where each page starts, as many pages as the text needs and pages can hold, and
   * answers their count. A page is as many lines as fit the box height, at least one.
   */
  public int fillFrames(int[] pages)
  {
    if (this.chars == null)
      return 0;
    int rows = rowsPerPage();
    int n = 0;
    int p = 0;
    do {
      pages[n++] = p;
      // Each line moves p on by at least one character, so the loop ends.
      for (int i = 0; i < rows && p < this.chars.length(); i++)
        p = nextLine(lineEnd(p));
    } while (p < this.chars.length() && n < pages.length);
    return n;
  }
  
  
  /**
   * Shows the text from page start p, a value fillFrames stored.
   */
  public void setFrame(int p)
  {
    this.start = p;
  }
  
  
  private int rowsPerPage()
  {
    // Height is fixed point, so it is shifted to pixels before dividing by the font's line height.
    int rows = (this.height >> 12) / Font.getDefaultFont().getHeight();
    return (rows < 1) ? 1 : rows;
  }
  
  
  /**
   * End of the line that starts at p: a newline, the end of the text, or the last
   * space before the box width is passed (inside a word when it has none).
   */
  private int lineEnd(int p)
  {
    Font font = Font.getDefaultFont();
    int space = -1;
    int end;
    for (end = p; end < this.chars.length() && this.chars.charAt(end) != '\n'; end++) {
      // This is the width of characters p..end, the next character included.
      if (font.substringWidth(this.chars, p, end + 1 - p) > (this.width >> 12)) {
        // A space at the line start is not used as a break, so no empty line is made.
        if (space > p)
          return space;
        // A first character wider than the box still takes a line of its own, so the text moves
        // on.
        return (end > p) ? end : end + 1;
      } 
      if (this.chars.charAt(end) == ' ')
        space = end;
    } 
    return end;
  }
  
  
  /**
   * Start of the line after a line ending at end: the space or newline it broke at is skipped.
   */
  private int nextLine(int end)
  {
    if (end < this.chars.length() && (this.chars.charAt(end) == ' ' || this.chars.charAt(end) == '\n'))
      end++;
    return end;
  }
  
  
  public void draw(Graphics g, int x, int y, int w, int h, int cutX, int cutY)
  {
    if (this.chars == null)
      return;
    // x, y is the visible corner of the box, w, h the visible size and cutX, cutY how much of
    // the box was cut off before the corner.
    Font font = Font.getDefaultFont();
    int left = x - cutX;
    int top = y - cutY;
    int boxWidth = this.width >> 12;
    int rows = rowsPerPage();
    int lines = 0;
    for (int p = this.start; p < this.chars.length() && lines < rows; lines++)
      p = nextLine(lineEnd(p));
    // alignV 0, 1 or 2 adds none, half or all of the free height: 60 px with three 15 px lines and
    // alignV 1 moves the text down 7.
    top += ((this.height >> 12) - lines * font.getHeight()) * this.alignV / 2;
    
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    // Drawing is cut to the visible part of the box; the caller's clip is put back after.
    g.setClip(x, y, w, h);
    g.setFont(font);
    g.setColor(this.textColor);
    int p = this.start;
    for (int i = 0; i < lines; i++) {
      int end = lineEnd(p);
      int lineWidth = font.substringWidth(this.chars, p, end - p);
      // alignH shares the free width of each line in the same way.
      g.drawSubstring(this.chars, p, end - p, left + (boxWidth - lineWidth) * this.alignH / 2, top, Graphics.TOP | Graphics.LEFT);
      top += font.getHeight();
      p = nextLine(end);
    } 
    g.setClip(cx, cy, cw, ch);
  }
}
