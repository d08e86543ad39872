import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each kind of data file read through its own reader in a new game. */
public class DataFilesTest extends Phone {
  static ContainerNode scene, world;

  @BeforeClass
  public static void run() throws Exception {
    newGame();
    scene = (ContainerNode) app.screenStack.elementAt(0);
    // The world exists only once every transition has ended and its play area has been read, so
    // playArea[2] is no longer zero.
    waitFor(() -> app.transitionScreen == null && app.pendingScreens.size() == 0 && scene.parentNode != null
        && scene.parentNode.playArea[2] != 0);
    world = scene.parentNode;
  }

  @Test
  public void stringTableHoldsEveryTextUppercased() throws Exception {
    byte[] raw = PetsApp.readResource(33);
    // The first two bytes are a little-endian count: bytes 0x2C, 0x01 give 300. The table holds
    // one entry more than that.
    int count = raw[0] & 0xFF | (raw[1] & 0xFF) << 8;
    assertEquals(count + 1, app.stringTable.length);
    assertTrue(app.stringTable[count].length > 1);
    assertArrayEquals("NEW GAME\0".getBytes(), PetsApp.getUpperResource(265));
    // An id past the end of the table gives null rather than text.
    assertNull(PetsApp.getUpperResource(count + 1));
    // The titles and choices of the way to a new game, and the pet's action labels.
    int[] ids = { 1, 209, 39, 265, 243, 151, 299, 14, 35 };
    for (int id : ids)
      assertTrue("text " + id, PetsApp.stringLength(PetsApp.getUpperResource(id)) > 0);
    for (int[][] table : new int[][][] { PetTables.eventTable, PetTables.moodTable })
      for (int i = 0; table[i][0] >= 0; i++)
        assertTrue("label " + table[i][1], PetsApp.stringLength(PetsApp.getUpperResource(table[i][1])) > 0);
  }

  @Test
  public void sceneLayoutGivesEveryRecordItsRole() throws Exception {
    // Byte 4 of resource 28 is the record count, and each child with a nonzero anchorX must come
    // from one record.
    int records = PetsApp.readResource(28)[4] & 0xFF, built = 0;
    for (int i = 0; i < scene.children.size(); i++) {
      Node n = (Node) scene.children.elementAt(i);
      if (n.anchorX == 0)
        continue; // the world, the owner icon and the action cards are added by the scene
      built++;
      if (n instanceof Timer)
        assertNotNull("sprite of anchor " + n.anchorX, ((Timer) n).anim);
    }
    assertEquals(records, built);
    Node[] roles = { scene.timer, scene.anchorNode, scene.hintBox, scene.hintSprite, scene.titleSprite,
        scene.iconA, scene.iconTimer, scene.pollTimer, scene.pendingA, scene.gauge, scene.gaugeFill,
        scene.sideB, scene.panel, scene.panelTimer, scene.panelSprite, scene.sliderTimer, scene.sliderSprite,
        scene.specialA, scene.specialB };
    for (int i = 0; i < roles.length; i++)
      assertNotNull("role " + i, roles[i]);
    // The clip width is the screen width in 12-bit fixed point: 176 px gives 720896.
    assertEquals(app.screenWidth << 12, scene.clipW);
  }

  @Test
  public void tileMapGivesTheRoomItsTilesRegionsAndObjects() throws Exception {
    assertNotNull(world.tileImage);
    assertTrue(world.width > 0 && world.height > 0);
    // Corner markers 1/2 (the play box), 101/102 and 201/202; objects from markers 9, 8, 3, 4.
    for (int[] r : new int[][] { world.playArea, world.regionB, world.regionC })
      assertTrue(r[0] < r[2] && r[1] < r[3]);
    for (int mode : new int[] { 0, 3, 4, 5 })
      assertNotNull("object " + mode, world.findPet(mode));
  }

  @Test
  public void spritesLoadTheirCellsUnderEveryPalette() throws Exception {
    for (int id = 2; id <= 23; id++) {
      if (id >= 4 && id <= 9)
        continue; // palettes
      check(id, 0);
    }
    // The pet sprites under each variant's palette, with an animation for every state.
    for (int[][] species : PetTables.layerTable)
      for (int v = 1; v < species.length; v++)
        assertTrue(check(species[0][0], species[v][0]) >= PetTables.skillTable.length);
  }

  /** Loads sprite id through a Timer and checks that every frame's cells lie on its image. */
  static int check(int id, int palette) {
    Timer t = new Timer();
    t.skin = palette;
    assertTrue("sprite " + id, t.setSprite(id));
    for (SpriteSheet s : t.sprite.parts) {
      assertNotNull("image of " + id + "/" + palette, s.image);
      // Cells count whole columns times whole rows: a 64 x 32 image of 16 x 16 cells holds 8, so
      // offsets must stay within 0..7.
      int cells = (s.image.getWidth() / s.cellWidth) * (s.image.getHeight() / s.cellHeight);
      for (int[] frame : s.frameOffsets)
        for (int cell : frame)
          assertTrue("cell of " + id, cell < cells);
    }
    // Read before onUpdate, which releases the sprite.
    int parts = t.sprite.partCount;
    t.onUpdate();
    return parts;
  }

  @Test
  public void everyResourceReadIsPresentWithinItsSize() throws Exception {
    // 34..37 are the tables of languages that do not ship; the language menu does not offer them.
    for (int id = 0; id <= 48; id++) {
      if (id >= 34 && id <= 37)
        continue;
      InputStream in = PetsApp.class.getResourceAsStream("/" + id);
      assertNotNull("resource " + id, in);
      int size = 0;
      while (in.read() >= 0)
        size++;
      // Each resource, read byte by byte, must be non-empty and fit its entry in the size table.
      assertTrue("size of " + id, size > 0 && size <= ValueTable.resourceSizes[id]);
    }
    assertNotNull(PetsApp.loadImage(0));
    assertNotNull(PetsApp.loadImage(1));
  }
}
