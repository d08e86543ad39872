import static org.junit.Assert.*;

import org.junit.Test;

/** Over a saved pet New game asks first; the three setup choices make the new pet. */
public class NewGameTest extends Phone {
  /** Waits for the game scene to stay on top, closing with fire the notices it opens. */
  static ContainerNode scene() throws Exception {
    for (;;) {
      waitFor(() -> top() != null && (top().stateId == 28 || top().menuType == 2000)
          && app.pendingScreens.size() == 0 && app.discardedScreens.size() == 0
          && app.transitionScreen == null);
      ContainerNode s = top();
      // Anything on top other than the scene is a notice here, so close it.
      if (s.stateId != 28)
        press(FIRE);
      else {
        // Checked again after 400 ms, so a notice opening just behind the scene does not count as
        // settled.
        sleep(400);
        if (top() == s && app.pendingScreens.size() == 0)
          return s; 
      } 
    } 
  }

  /** From the scene through the in-game menu to the main menu. */
  static void mainMenu() throws Exception {
    scene();
    press(RIGHT_SOFT);
    dialog(35);
    choose(1);
    dialog(1);
  }

  @Test
  public void newGameOverASavedPetAsksThenTakesTheChoices() throws Exception {
    newGame();
    mainMenu();
    choose(265);
    // A pet is already saved, so New game asks first, before the setup choices.
    dialog(362);
    choose(38);
    dialog(243);
    choose(106);
    dialog(151);
    choose(PetTables.layerTable[1][0][1]);
    dialog(299);
    choose(PetTables.layerTable[1][3][1]);
    ContainerNode s = scene();
    assertEquals(1, app.screenStack.size());
    assertEquals(1, app.getGender());
    assertEquals(1, app.getSpecies());
    assertEquals(2, app.getVariant());
    assertEquals(PetTables.layerTable[1][3][0], s.parentNode.petAi.skin);
    byte[] sp = saved();
    assertEquals(1, sp[9]);
    assertEquals(1, sp[10]);
    assertEquals(1, sp[20]);
    assertEquals(2, sp[21]);
  }
}
