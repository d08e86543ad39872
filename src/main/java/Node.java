/*
 * Draws a rectangular screen element in one of several styles: framed gauges filled in proportion
 * to value, bevelled or rounded panels, outlines, or a plain color fill. Position and size are
 * kept in fixed point with 12 fractional bits, and draw shifts them right by 12 to get pixels.
 * setPosition stores the new position and calls recomputeBounds so the cached right and bottom
 * edges follow it. The hook methods onUpdate, onTick, onPreUpdate, onPostUpdate, reset and
 * setSprite do nothing at this level. setLevel flags the owning container dirty whenever the level
 * actually changes.
 */
import javax.microedition.lcdui.Graphics;

public class Node
{
  public boolean visible = true;  
  public int posX, posY;  
  /**
   * Copy of posX and posY taken at the last recomputeBounds call.
   */
  public int lastX, lastY;  
  public int bottom, anchorX, anchorY;  
  /**
   * Same fixed-point units as posX and posY; right and bottom hold posX + width and posY + height
   * as of the last recomputeBounds.
   */
  public int width, right, height;  
  public ContainerNode world;  
  /**
   * Meaning depends on style: a fixed-point percentage for styles 1 and 3, a segment count for 13,
   * a plain percentage for 7, a fraction with 4096 as full for 4, 10 and 11, and an RGB color for
   * 6, 8 and the plain fill.
   */
  public int value;  
  public int level;  
  /**
   * -1 draws nothing; any style not handled in draw fills the whole rectangle with value as its
   * color.
   */
  public int style = -1;  
  
  
  public final void setPosition(int x, int y)
  {
    this.posX = x;
    this.posY = y;
    recomputeBounds();
  }  
  
  
  /**
   * The container is flagged only on a real change, so setting the same level again leaves its
   * dirty flag untouched.
   */
  public final void setLevel(int n)
  {
    if (this.world != null && this.level != n)
      this.world.dirty = true;
    this.level = n;
  }
  
  
  public boolean setSprite(int id) { return true; }
  
  
  public void onUpdate() {}
  
  
  public void reset() {}
  
  
  public void onTick(int tick) {}
  
  
  public void onPreUpdate() {}
  
  
  public void onPostUpdate() {}
  
  
  /**
   * Each style branch returns after drawing. Framed styles draw a 1-pixel border only when both
   * sides exceed 3 pixels, decrementing w and h first because drawRect covers w + 1 by h + 1
   * pixels, then inset the interior by one pixel.
   */
  public void draw(Graphics g, int offsetX, int offsetY, int anchor, int phase, int clipWidth, int clipHeight)
  {
    // positions and sizes are stored as fixed point with 12 fractional bits
    int x = this.posX >> 12;
    int y = this.posY >> 12;
    int w = this.width >> 12;
    int h = this.height >> 12;
    
    if (this.style == 1) {
      if (w > 3 && h > 3) {
        w--;
        h--;
        g.setColor(0xFFFFFF);
        g.drawLine(x, y + 1, x, y + h - 1);
        g.drawLine(x + 1, y, x + w - 1, y);
        g.drawLine(x + w, y + 1, x + w, y + h - 1);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
        x++;
        y++;
        w--;
        h--;
      } 
      
      int n = this.value;
      // value 204800 (50 << 12) with h 20 gives 204800 * 20 / 100 = 40960, and >> 12 gives 10
      // filled rows counted up from the bottom.
      int filledHeight = n * h / 100 >> 12;
      g.setColor(PetsApp.lookupLevel(n));
      g.fillRect(x, y + h - filledHeight, w, filledHeight); return;
    } 
    if (this.style == 3) {
      if (w > 3 && h > 3) {
        w--;
        h--;
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
        x++;
        y++;
        w--;
        h--;
      } 
      
      int n = this.value;
      int filledHeight = n * h / 100 >> 12;
      // The empty part above the fill gets a fixed color, then the filled part below gets the
      // level color.
      g.setColor(5463451);
      g.fillRect(x, y, w, h - filledHeight);

      
      g.setColor(PetsApp.lookupLevel(n));
      g.fillRect(x, y + h - filledHeight, w, filledHeight); return;
    } 
    if (this.style == 13) {
      if (w > 3 && h > 3) {
        w--;
        h--;
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
        x++;
        y++;
        w--;
        h--;
      } 

      
      g.setColor(3329330);
      // A bar of value segments, each 8% of the inner width, centred horizontally: w 50 gives
      // segment 4, and value 5 gives a 20-pixel bar starting 25 - 10 = 15 pixels in.
      int segment = w * 8 / 100;
      int pos = (w >> 1) - (this.value * segment >> 1);
      g.fillRect(x + pos, y, this.value * segment, h); return;
    } 
    if (this.style == 7) {
      if (w > 3 && h > 3) {
        w--;
        h--;
        g.setColor(4672127);
        g.drawLine(x, y + 1, x, y + h - 1);
        g.drawLine(x + 1, y, x + w - 1, y);
        g.setColor(9935836);
        g.drawLine(x + w, y + 1, x + w, y + h - 1);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
        x++;
        y++;
        w--;
        h--;
      } 
      
      // The plain percentage is shifted into the fixed-point scale that style 1 passes to
      // lookupLevel, while filledWidth uses it unscaled: value 50 with w 40 fills 20 pixels from
      // the left.
      int n = this.value << 12;
      int filledWidth = this.value * w / 100;
      g.setColor(5925821);
      g.fillRect(x + filledWidth, y, w - filledWidth, h);
      g.setColor(PetsApp.lookupLevel(n));
      g.fillRect(x, y, filledWidth, h); return;
    } 
    if (this.style == 4) {
      if (w > 3 && h > 3) {
        w--;
        h--;
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
        x++;
        y++;
        w--;
        h--;
      } 
      
      int absVal = PetsApp.abs(this.value);
      // absVal * h >> 12 treats 4096 as a full gauge, so 2048 fills half the height from the
      // bottom.
      int filledHeight = absVal * h >> 12;
      g.setColor(5463451);
      g.fillRect(x, y, w, h - filledHeight);

      
      // The color runs from green toward red as absVal grows: 0 gives (75, 255, 0), 2048 gives
      // (164, 164, 37) and 4096 gives (255, 75, 75).
      g.setColor(((absVal * 255 >> 12) + ((4096 - absVal) * 75 >> 12) << 16) + (((4096 - absVal) * 255 >> 12) + (absVal * 75 >> 12) << 8) + (absVal * 75 >> 12));
      
      g.fillRect(x, y + h - filledHeight, w, filledHeight); return;
    } 
    if (this.style == 5) {
      if (w > 3 && h > 3) {
        w--;
        h--;
        g.setColor(12369640);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x + 1, y, x + w - 1, y);
        g.setColor(1645101);
        g.drawLine(x + w, y, x + w, y + h);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
        x++;
        y++;
        w--;
        h--;
      } 
      // A second, inner frame whose two edge colors are those of styles 6 and 7 swapped, applied
      // only while the rectangle is still larger than 3 pixels.
      if (w > 3 && h > 3) {
        w--;
        h--;
        g.setColor(9935836);
        g.drawLine(x, y, x, y + h);
        g.drawLine(x + 1, y, x + w - 1, y);
        g.setColor(4672127);
        g.drawLine(x + w, y, x + w, y + h);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
        x++;
        y++;
        w--;
        h--;
      } 
      
      g.setColor(5463451);
      g.fillRect(x, y, w, h); return;
    } 
    if (this.style == 6) {
      if (w > 3 && h > 3) {
        w--;
        h--;
        g.setColor(4672127);
        g.drawLine(x, y + 1, x, y + h - 1);
        g.drawLine(x + 1, y, x + w - 1, y);
        g.setColor(9935836);
        g.drawLine(x + w, y + 1, x + w, y + h - 1);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
        x++;
        y++;
        w--;
        h--;
      } 
      
      g.setColor(this.value);
      g.fillRect(x, y, w, h); return;
    } 
    if (this.style == 8) {
      // Two concentric outlines in the value color; the first is drawn without the size check the
      // other framed styles use.
      g.setColor(this.value);
      w--;
      h--;
      g.drawRect(x, y, w, h);
      x++;
      y++;
      w--;
      h--;
      if (w > 3 && h > 3) {
        w--;
        h--;
        g.drawRect(x, y, w, h);
      }
      
      return;
    } 
    if (this.style == 9) {
      g.setColor(0xFFFFFF);
      // A filled box with 5-pixel corner arcs, outlined in a second color.
      g.fillRoundRect(x, y, w, h, 5, 5);

      
      g.setColor(5005719);
      g.drawRoundRect(x, y, w, h, 5, 5);
      
      return;
    } 
    if (this.style == 10) {
      if (w > 3 && h > 3) {
        w--;
        h--;
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
        x++;
        y++;
        w--;
        h--;
      } 
      
      int absVal = PetsApp.abs(this.value);
      int filledHeight = absVal * h >> 12;
      g.setColor(5463451);
      g.fillRect(x, y, w, h - filledHeight);

      
      g.setColor(((absVal * 255 >> 12) + ((4096 - absVal) * 75 >> 12) << 16) + (((4096 - absVal) * 255 >> 12) + (absVal * 75 >> 12) << 8) + (absVal * 75 >> 12));
      
      g.fillRect(x, y + h - filledHeight, w, filledHeight); return;
    } 
    if (this.style == 11) {
      if (w > 3 && h > 3) {
        w--;
        h--;
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w, h);
        x++;
        y++;
        w--;
        h--;
      } 
      
      int absVal = PetsApp.abs(this.value);
      int filledWidth = absVal * w >> 12;
      g.setColor(5463451);
      g.fillRect(x, y, w - filledWidth, h);

      
      // Inverting absVal reverses the color ramp, so a full value gives (75, 255, 0) and an empty
      // one (255, 75, 75); this gauge fills from the right edge.
      absVal = 4096 - absVal;
      g.setColor(((absVal * 255 >> 12) + ((4096 - absVal) * 75 >> 12) << 16) + (((4096 - absVal) * 255 >> 12) + (absVal * 75 >> 12) << 8) + (absVal * 75 >> 12));
      
      g.fillRect(x + w - filledWidth, y, filledWidth, h); return;
    } 
    if (this.style == 12) {
      // Here posX and posY mark the centre, so the box is shifted by half its size before its
      // edges, inner ring and bottom-left to top-right diagonal are drawn.
      x -= w >> 1;
      y -= h >> 1;
      w--;
      h--;
      g.setColor(16777215);
      g.drawLine(x, y, x + w, y);
      g.drawLine(x, y, x, y + h);
      g.setColor(16776960);
      g.drawLine(x, y + h, x + w, y);
      g.drawLine(x + 1, y + 1, x + w - 1, y + 1);
      g.drawLine(x + 1, y + 1, x + 1, y + h - 1);
      g.setColor(12632064);
      g.drawLine(x + 2, y + h - 1, x + w - 1, y + h - 1);
      g.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 1);
      g.setColor(8421376);
      g.drawLine(x + 1, y + h, x + w, y + h);
      g.drawLine(x + w, y + 1, x + w, y + h);
      
      return;
    } 
    if (this.style != -1) {
      g.setColor(this.value);
      g.fillRect(x, y, w, h);
    } 
  }

  
  /**
   * right and bottom are cached, not derived on use, so this must run after any change to position
   * or size; setPosition calls it, but direct field writes do not.
   */
  public void recomputeBounds() {
    this.lastX = this.posX;
    this.lastY = this.posY;
    this.right = this.posX + this.width;
    this.bottom = this.posY + this.height;
  }
}
