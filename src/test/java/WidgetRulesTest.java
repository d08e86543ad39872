import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The widget rules the screens rely on (text pages, alignment, animation step). */
public class WidgetRulesTest extends Phone {
  static int fh;

  @BeforeClass
  public static void run() throws Exception {
    start();
    fh = Font.getDefaultFont().getHeight();
  }

  static IconSprite text(String s, int w, int h) {
    IconSprite t = new IconSprite();
    // Sizes are in 12-bit fixed point: 100 px is 409600.
    t.width = w << 12;
    t.height = h << 12;
    t.setText((s + "\0").getBytes(), true);
    return t;
  }

  /** The widget drawn alone into a w x h image, as ARGB pixels. */
  static int[] render(IconSprite t, int w, int h) {
    Image img = Image.createImage(w, h);
    t.draw(img.getGraphics(), 0, 0, w, h, 0, 0);
    int[] px = new int[w * h];
    img.getRGB(px, 0, w, 0, 0, w, h);
    return px;
  }

  /** {left, top, right, bottom} of the pixels the text coloured. */
  static int[] ink(int[] px, int w) {
    // The box starts inverted, so the first inked pixel sets every side. With no ink, right and
    // bottom stay -1.
    int[] b = { w, px.length, -1, -1 };
    for (int i = 0; i < px.length; i++)
      if ((px[i] & 0xFFFFFF) != 0xFFFFFF) {
        b[0] = Math.min(b[0], i % w); b[1] = Math.min(b[1], i / w);
        b[2] = Math.max(b[2], i % w); b[3] = Math.max(b[3], i / w);
      }
    return b;
  }

  @Test
  public void pagesHoldWhatFitsTheBoxAndSetFrameShowsOne() throws Exception {
    int[] pages = new int[16];
    // Two rows a page; newlines always break.
    IconSprite t = text("A\nB\nC\nD\nE", 100, 2 * fh + fh - 1);
    assertEquals(3, t.fillFrames(pages));
    // Page starts are byte offsets: "A\nB\n" is 4 bytes, so pages begin at 0, 4 and 8.
    assertArrayEquals(new int[] { 0, 4, 8 }, java.util.Arrays.copyOf(pages, 3));
    t.textColor = 0;
    t.setFrame(pages[1]);
    IconSprite page = text("C\nD", 100, 3 * fh - 1);
    page.textColor = 0;
    assertArrayEquals(render(page, 100, 3 * fh), render(t, 100, 3 * fh));
    // One row a page, wrapped at the spaces where a word would pass the width.
    Font f = Font.getDefaultFont();
    // The width fits "AAAA B" but not "AAAA BBBB", so each word wraps. "AAAA " is 5 bytes, giving
    // 0, 5 and 10.
    IconSprite w = text("AAAA BBBB CCCC", f.stringWidth("AAAA B"), fh);
    assertEquals(3, w.fillFrames(pages));
    assertArrayEquals(new int[] { 0, 5, 10 }, java.util.Arrays.copyOf(pages, 3));
    // No more pages are counted than the array has room for.
    assertEquals(2, w.fillFrames(new int[2]));
  }

  @Test
  public void alignmentPlacesTheTextInItsBox() throws Exception {
    int bw = 100, bh = 3 * fh;
    int[][] at = new int[3][];
    for (int a = 0; a < 3; a++) {
      IconSprite t = new IconSprite();
      t.width = bw << 12;
      t.height = bh << 12;
      t.textColor = 0;
      t.setNumber(88, false);
      t.alignH = a;
      t.alignV = a;
      at[a] = ink(render(t, bw, bh), bw);
    }
    // The free space beside and under the text. Centring takes half of it, e.g. 86 px of slack
    // gives 43.
    int slackW = bw - Font.getDefaultFont().stringWidth("88"), slackH = bh - fh;
    assertTrue(at[0][0] < 3 && at[0][1] < fh);
    assertEquals(slackW, at[2][0] - at[0][0]);
    assertEquals(slackW / 2, at[1][0] - at[0][0]);
    assertEquals(slackH, at[2][1] - at[0][1]);
    assertEquals(slackH / 2, at[1][1] - at[0][1]);
  }

  @Test
  public void animationStepsWithTimeAndLoopsOrHoldsPerItsData() throws Exception {
    // The pet sprite's animations are two 300 ms frames, 0 -> 1 -> 0.
    Timer t = new Timer();
    assertTrue(t.setSprite(2));
    t.setStatus(5);
    SpriteSheet s = t.anim;
    assertSame(t.sprite.parts[5], s);
    // One ms short of the first frame's time keeps frame 0.
    t.onTick(s.frameDurations[0] - 1);
    assertEquals(0, t.frame);
    t.onTick(1);
    assertEquals(1, t.frame);
    assertFalse(t.ended);
    // Past the end, this sprite's data holds the last frame and sets ended rather than looping.
    t.onTick(s.frameDurations[1] + s.frameDurations[0] + 50);
    assertEquals(1, t.frame);
    assertTrue(t.ended);
    // Setting the same status keeps the frame, while another status restarts at 0.
    t.setStatus(5);
    assertEquals(1, t.frame);
    t.setStatus(6);
    assertEquals(0, t.frame);
    t.onUpdate();
    assertNull(t.sprite);
    // A frame with no time holds: the icon sprite's animations are one still frame.
    Timer icon = new Timer();
    assertTrue(icon.setSprite(12));
    icon.setStatus(3);
    icon.onTick(5000);
    assertEquals(0, icon.frame);
    assertTrue(icon.ended);
    icon.onUpdate();
  }

  @Test
  public void colourVariantsOfOneSpriteAreCachedApart() throws Exception {
    // The pet's sprite in its own colours and in a colour variant; releasing the first keeps the
    // second cached for the next acquire.
    int sprite = PetTables.layerTable[0][0][0];
    Timer variant = new Timer();
    variant.skin = PetTables.layerTable[0][2][0];
    assertTrue(variant.setSprite(sprite));
    Timer plain = new Timer();
    assertTrue(plain.setSprite(sprite));
    assertNotSame(variant.sprite, plain.sprite);
    plain.onUpdate();
    Timer again = new Timer();
    again.skin = variant.skin;
    assertTrue(again.setSprite(sprite));
    // The same sprite and colours reuse the cached object, even after a different one was
    // released.
    assertSame(variant.sprite, again.sprite);
    variant.onUpdate();
    again.onUpdate();
  }
}
