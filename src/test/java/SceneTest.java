import static org.junit.Assert.*;

import java.util.HashSet;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game scene loads its room, drains the pet's stats, walks it to an object, and
 * shows the meters and the coin counter. */
public class SceneTest extends Phone {
  /** The colour drawn at the floor point x, y of the world (fixed point), or -1 off the view. */
  static int floorColour(ContainerNode w, int x, int y) {
    int[] v = w.rotateVector(x, y);
    // Subtraction binds before the shift, so this is (world - view) >> 12, e.g. (143360 - 102400)
    // >> 12 = 10 px.
    int sx = v[0] - w.posX >> 12, sy = v[1] - w.posY >> 12;
    // Points outside the 176-wide view or its rows 24..197 give -1, so the floor check fails
    // there.
    if (sx < 0 || sx >= 176 || sy < 24 || sy >= 198)
      return -1; 
    Image img = Image.createImage(176, 220);
    app.paintScreens(img.getGraphics());
    int[] rgb = new int[1];
    img.getRGB(rgb, 0, 1, sx, sy, 1, 1);
    // Alpha is dropped so that only the RGB is compared.
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void sceneDrainsStatsAndWalksThePetToAnObject() throws Exception {
    newGame();
    dialog(2000);
    ContainerNode w = ((ContainerNode) app.screenStack.elementAt(0)).parentNode;
    // Under the first notice the room stands still: every body is in it once, each inside the
    // play area (left, top, right, bottom).
    assertEquals(w.children.size(), new HashSet<Object>(w.children).size());
    for (Object o : w.children)
      if (o instanceof Pet && ((Pet) o).mode != 7) {
        Entity e = (Entity) o;
        assertTrue("mode " + ((Pet) o).mode, w.playArea[0] < e.worldX && e.worldX < w.playArea[2]
            && w.playArea[1] < e.worldY && e.worldY < w.playArea[3]);
      } 
    ContainerNode s = NewGameTest.scene();
    PetAi pet = w.petAi;
    waitFor(() -> w.posY != 0);
    // Just in front of the pet and by the near corner of the play area the floor tile is drawn.
    int[] floor = new int[1];
    w.tileImage.getRGB(floor, 0, 1, 8, 8, 1, 1);
    // 20 px in fixed point is 81920.
    int inset = 20 << 12;
    assertEquals(floor[0] & 0xFFFFFF, floorColour(w, pet.worldX - inset, pet.worldY + inset));
    assertEquals(floor[0] & 0xFFFFFF, floorColour(w, w.playArea[0] + inset, w.playArea[3] - inset));

    int[] before = pet.stats.clone();
    waitFor(() -> pet.petTarget != null && pet.isMoving());
    Entity target = pet.petTarget;
    // Within 20 px, counting the x and y distances together.
    waitFor(() -> Math.abs(target.worldX - pet.worldX) + Math.abs(target.worldY - pet.worldY) < 20 << 12);
    for (int i = 0; i < 4; i++)
      assertTrue("stat " + i, pet.stats[i] < before[i]); 

    int meters = 0;
    for (Object o : s.children) {
      Node n = (Node) o;
      if (4001 <= n.anchorX && n.anchorX <= 4005 && n.visible
          && Math.abs(n.value - pet.stats[n.anchorX - 4001]) < 4096)
        meters++; 
    } 
    assertEquals(5, meters);
    assertEquals(app.getCoins(), s.titleSprite.anchorY);
  }
}
