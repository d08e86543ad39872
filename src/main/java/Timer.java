import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A node that shows one animation (a part of a sprite resource) at a time. The position is the
 * point where the part's origin is drawn; the bounds are the current frame's cell.
 */
public class Timer extends Node
{
  /**
   * Cell flip bits: 1 mirrors horizontally, 2 vertically, both turn the cell round.
   */
  private static final int[] FLIPS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };
  
  /**
   * Palette resource used when the sprite is acquired; 0 keeps the sprite's own colours.
   */
  public int skin;  
  public PetSprite sprite;  
  public SpriteSheet anim;  
  public int status;  
  public int frame;  
  public int frameTime;  
  /**
   * Set when the animation has run through: it went back to an earlier frame or holds its last.
   */
  public boolean ended;  
  
  
  public boolean setSprite(int id)
  {
    if (this.sprite != null)
      PetSprite.release(this.sprite);
    // The old sprite is released before the new one is taken.
    this.sprite = PetSprite.acquire(id, this.skin, false, (short) -1);
    this.anim = null;
    selectAnim();
    // False when the sprite has no parts; no animation can then be shown.
    return this.sprite.partCount > 0;
  }
  
  
  /**
   * The animation restarts only when the status changes.
   */
  public void setStatus(int n)
  {
    // The check on anim lets a failed earlier pick be tried again.
    if (n == this.status && this.anim != null)
      return;
    this.status = n;
    selectAnim();
  }
  
  
  private void selectAnim()
  {
    this.anim = null;
    // A status outside the parts leaves no animation, and the bounds fall back to the plain box.
    if (this.sprite != null && this.status >= 0 && this.status < this.sprite.partCount)
      this.anim = this.sprite.parts[this.status];
    this.frame = 0;
    this.frameTime = 0;
    this.ended = false;
    recomputeBounds();
  }
  
  
  public void onUpdate()
  {
    if (this.sprite != null) {
      PetSprite.release(this.sprite);
      this.sprite = null;
      this.anim = null;
    } 
  }
  
  
  /**
   * Each frame lasts frameDurations[frame] ms and is followed by frame frameIndices[frame]. A frame
   * with no time, or whose next frame is itself or no frame at all, is held.
   */
  public void onTick(int tick)
  {
    SpriteSheet s = this.anim;
    // loopStart 0 means no frames, so nothing moves on.
    if (s == null || s.loopStart == 0)
      return;
    int old = this.frame;
    this.frameTime += tick;
    int d;
    // A long tick can pass several frames: 100 ms frames and a 250 ms tick move on two frames with
    // 50 ms left.
    while (this.frameTime >= (d = s.frameDurations[this.frame])) {
      int next = s.frameIndices[this.frame];
      if (d <= 0 || next == this.frame || next < 0 || next >= s.loopStart) {
        // Keeping frameTime at the duration makes the next tick stop here again at once.
        this.frameTime = d;
        this.ended = true;
        break;
      } 
      // A jump back means the animation started over.
      if (next < this.frame)
        this.ended = true;
      this.frameTime -= d;
      this.frame = next;
    } 
    if (this.frame != old)
      recomputeBounds();
  }
  
  
  /**
   * A frame is frameOffsets[frame].length cells of cellWidth x cellHeight, laid over each other:
   * cell n is the n-th cell of the image, row by row, -1 is none, and frameFlips gives its flip
   * bits. frameRects[frame] moves the frame from the origin by x, y.
   */
  public void draw(Graphics g, int x, int y, int w, int h, int cutX, int cutY)
  {
    SpriteSheet s = this.anim;
    if (s == null || s.image == null || s.loopStart == 0)
      return;
    // x, y is the visible corner of the bounds, w, h the visible size and cutX, cutY how much of
    // the bounds was cut off before the corner.
    int[] r = s.frameRects[this.frame];
    // The posX and lastX terms cancel the frame offset that recomputeBounds added, so left is the
    // bounds' left edge; an Entity's lift is handled the same way.
    int left = x - cutX + (this.posX >> 12) - (this.lastX >> 12) + r[0] - s.originX;
    int top = y - cutY + (this.posY >> 12) - (this.lastY >> 12) + r[1] - s.originY;
    int columns = s.image.getWidth() / s.cellWidth;
    int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
    g.setClip(x, y, w, h);
    for (int k = 0; k < s.frameOffsets[this.frame].length; k++) {
      int cell = s.frameOffsets[this.frame][k];
      // Cells are counted row by row: cell 7 on a 3-column image is column 1, row 2.
      if (cell >= 0)
        g.drawRegion(s.image, cell % columns * s.cellWidth, cell / columns * s.cellHeight, s.cellWidth, s.cellHeight,
            FLIPS[s.frameFlips[this.frame][k] & 3], left, top, Graphics.TOP | Graphics.LEFT);
    } 
    g.setClip(cx, cy, cw, ch);
  }
  
  
  /**
   * With an animation the bounds are the current frame's cell, placed by the origin; without one
   * they are the plain box.
   */
  public void recomputeBounds()
  {
    SpriteSheet s = this.anim;
    if (s == null || s.loopStart == 0) {
      super.recomputeBounds();
      return;
    } 
    // The frame offset is in pixels and is shifted into fixed point to match posX.
    this.lastX = this.posX + (s.frameRects[this.frame][0] - s.originX << 12);
    this.lastY = this.posY + (s.frameRects[this.frame][1] - s.originY << 12);
    this.right = this.lastX + (s.cellWidth << 12);
    this.bottom = this.lastY + (s.cellHeight << 12);
  }
}
