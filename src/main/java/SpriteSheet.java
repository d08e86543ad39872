/*
 * Holds one sprite image with its cell size, origin and spacing, and per-frame timing, source
 * rectangles, offsets, flips, loop range and box tables; it has no behaviour of its own.
 */
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  public Image image;
  public short cellWidth;
  public short cellHeight;
  public short originX;
  public short originY;
  public short spacingX;
  public short spacingY;
  public int totalFrames;

  
  public int[] frameDurations;

  
  public int[] frameIndices;

  
  public int[][] frameRects;

  
  public int[][] frameOffsets;

  
  public int[][] frameFlips;

  
  public int loopStart;

  
  public int loopEnd;

  
  public int[][] hitboxes;

  
  public int[][] attackBoxes;

  
  public int[][] collisionBoxes;
}
