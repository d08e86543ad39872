import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sound prompt (no; yes with a pet), the main menu with a pet (Continue; quitting saves), a
 * later run, and pause and resume on one path: a new pet, vibration off, quit, then a fresh
 * PetsApp the host starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends Phone {
  /**
   * The quitting instance, kept to compare with what the next run loads.
   */
  static PetsApp first;

  /** Closes the notices until the game scene has stayed on top for 2 s. */
  static void toTheScene() throws Exception {
    // Counts consecutive 200 ms checks with the scene on top. Ten make 2 s, and it gives up after
    // 200 checks.
    for (int calm = 0, i = 0; calm < 10 && i < 200; i++) {
      sleep(200);
      ContainerNode top = top();
      calm = top != null && top.stateId == 28 ? calm + 1 : 0;
      if (top != null && top.menuType == 2000)
        press(FIRE);
    }
    assertEquals(28, top().stateId);
  }

  @Test
  public void a_soundNoThenPetThenQuitFromMainMenuSaves() throws Exception {
    newGame();
    assertFalse(app.hasFlag(1));
    toTheScene();
    press(RIGHT_SOFT);
    dialog(35);
    choose(2);
    dialog(2);
    choose(7);
    press(RIGHT_SOFT);
    dialog(35);
    choose(1);
    dialog(1);
    assertArrayEquals(new int[] { 265, 266, 2, 8, 11 }, Arrays.copyOf(top().slotValues, top().slotCount));
    press(RIGHT_SOFT);
    dialog(37);
    press(DOWN);
    app.keyPressed(FIRE);
    // Quitting clears the instance, and the save is read only after that.
    waitFor(() -> PetsApp.instance == null);
    assertEquals(1, saved()[9]);
    first = app;
  }

  @Test
  public void b_laterRunAsksForSoundWithTheSaveLoadedThenGoesToThePet() throws Exception {
    // A fresh MIDlet, started by hand in the same JVM, reads the record store the first run wrote.
    app = new PetsApp();
    app.startApp();
    dialog(209);
    assertEquals(first.getLanguage(), app.getLanguage());
    // Sound and vibration stay off, as the first run saved them.
    assertFalse(app.hasFlag(1) || app.hasFlag(2));
    assertEquals(new String(first.getPlayerName()), new String(app.getPlayerName()));
    assertEquals(first.getCoins(), app.getCoins());
    assertTrue(app.hasPet()); // save byte 9: a pet exists
    for (int i = 0; i < 5; i++)
      assertEquals(first.getSavedStat(i), app.getSavedStat(i));
    choose(38);
    waitFor(() -> top() != null && ((ContainerNode) app.screenStack.elementAt(0)).stateId == 28);
    assertTrue(app.hasFlag(1));
  }

  @Test
  public void c_pauseAndResumeShowTheInGameMenu() throws Exception {
    toTheScene();
    GameCanvas canvas = (GameCanvas) Display.getDisplay(app).getCurrent();
    // Acts as when the host hides the canvas; showing it again resumes into the in-game menu.
    canvas.hideNotify();
    assertTrue(app.paused);
    canvas.showNotify();
    assertFalse(app.paused);
    dialog(35);
  }
}
