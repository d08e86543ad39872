import static org.junit.Assert.*;

import org.junit.Test;

/** Continue in the main menu brings the saved pet back into the game scene. */
public class ContinueTest extends Phone {
  @Test
  public void continueShowsTheSavedPet() throws Exception {
    newGame();
    ContainerNode first = NewGameTest.scene();
    sleep(1000);
    NewGameTest.mainMenu();
    int hunger = app.getSavedStat(0);
    assertTrue(hunger < 327680);
    choose(266);
    ContainerNode s = NewGameTest.scene();
    assertNotSame(first, s);
    int now = s.parentNode.petAi.stats[0];
    // The restored pet keeps draining from its saved value, but by less than 40960 before the
    // scene settles.
    assertTrue(now + " after " + hunger, now <= hunger && now > hunger - 40960);
  }
}
