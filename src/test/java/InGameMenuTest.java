import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** The scene's actions menu (tricks, items, the other room, progress) and its app menu. */
public class InGameMenuTest extends Phone {
  static ContainerNode scene() { return (ContainerNode) app.screenStack.elementAt(0); }

  /** A private field of the scene, as the screen shows it. */
  static Object field(String name) throws Exception {
    Field f = ContainerNode.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(scene());
  }

  static int phase() throws Exception { return (Integer) field("subState"); }

  /** Closes the notices the scene opens, then presses the key on the scene. */
  static void key(int code) throws Exception {
    // A notice (menu 2000) can open right after another, so keep closing them until the scene
    // itself is on top.
    for (;;) {
      waitFor(() -> app.pendingScreens.size() == 0 && app.discardedScreens.size() == 0
          && app.transitionScreen == null);
      // Gives a notice that is just opening time to reach the top before it is checked.
      sleep(150);
      if (top().menuType != 2000)
        break;
      press(FIRE);
    }
    press(code);
  }

  @Test
  public void actionsMenuAndAppMenu() throws Exception {
    newGame();
    key(LEFT_SOFT);
    assertEquals(1, phase());
    // Entries: tricks, the other room, items (selected first), progress.
    key(LEFT);
    key(LEFT);
    key(FIRE);
    assertEquals(3, phase());
    assertEquals(9, field("gridEntryCount"));
    key(RIGHT_SOFT);
    key(RIGHT);
    key(RIGHT);
    key(FIRE);
    assertEquals(2, phase());
    key(FIRE); // the biscuit, 5 of the 25 coins
    assertEquals(0, phase());
    // 25 coins less the biscuit's 5.
    assertEquals(20, app.getCoins());
    key(LEFT_SOFT);
    key(FIRE);
    for (int i = 0; i < 5; i++)
      key(DOWN);
    key(FIRE); // the steak, 25 coins
    // With 20 coins left the steak costs too much, so dialog 94 opens and the coins stay at 20.
    dialog(94);
    assertEquals(20, app.getCoins());
    press(FIRE);
    key(RIGHT_SOFT);
    assertEquals(1, phase());
    key(RIGHT);
    key(FIRE);
    screen(30);
    press(RIGHT_SOFT);
    key(LEFT);
    key(LEFT);
    ContainerNode indoors = scene();
    key(FIRE);
    // The other room is a new scene object, ready once its pet exists.
    waitFor(() -> app.screenStack.size() > 0 && scene() != indoors && scene().pet != null);
    assertEquals(1, app.getRoom());
    key(RIGHT_SOFT);
    dialog(35);
    assertArrayEquals(new int[] { 36, 2, 8, 1 }, java.util.Arrays.copyOf(top().slotValues, 4));
    choose(2);
    dialog(2);
    press(RIGHT_SOFT);
    dialog(35);
    choose(8);
    dialog(8);
    press(RIGHT_SOFT);
    dialog(35);
    choose(36);
    screen(28);
    // Only the scene is left on the stack once the menu closes.
    assertEquals(1, app.screenStack.size());
    key(RIGHT_SOFT);
    dialog(35);
    choose(1);
    dialog(1);
    assertEquals(1, app.screenStack.size());
  }
}
