import static org.junit.Assert.*;

import org.junit.Test;

/** Calling the pet, teaching it a trick (praise), scolding an accident, the brushing
 * arrows scored into cleanliness, and the frisbee's throw gauge. */
public class PetGamesTest extends Phone {
  /** Enters the arrows the scene shows, as a player reads them. */
  static void arrows() throws Exception {
    int[] ids = (int[]) InGameMenuTest.field("choiceIds");
    int[] keys = { UP, RIGHT, DOWN, LEFT };
    // Arrow ids 0..3 stand for up, right, down and left. There are at most five, and a negative id
    // ends them early.
    for (int i = 0; i < 5 && ids[i] >= 0; i++)
      key(keys[ids[i]]);
  }

  static ContainerNode scene() { return InGameMenuTest.scene(); }

  static int phase() throws Exception { return InGameMenuTest.phase(); }

  static void key(int code) throws Exception { InGameMenuTest.key(code); }

  /** Waits up to 60 s for the scene to reach a state, closing the notices it opens meanwhile. */
  static void until(Check c) throws Exception {
    for (int i = 0; !c.ok(); i++) {
      // 600 tries of 100 ms make the 60 s limit.
      assertTrue(i < 600);
      // Fire is pressed only when no screen is coming, so it cannot land on one that is still
      // opening.
      if (top().menuType == 2000 && app.pendingScreens.size() == 0)
        press(FIRE);
      sleep(100);
    }
  }

  /** Waits until the scene takes the actions key again, then opens the item grid. */
  static void items() throws Exception {
    until(() -> phase() == 0 && scene().specialA != null);
    key(LEFT_SOFT);
    key(FIRE);
  }

  @Test
  public void callTrainPraiseScoldBrushAndThrow() throws Exception {
    newGame();
    key(FIRE); // call the pet: it comes, then the stroke / train buttons
    // Kept for the rest of the indoor part, since the scene is replaced when the room changes.
    PetAi pet = scene().pet;
    assertEquals(8, phase());
    until(() -> phase() == 11);
    key(RIGHT);
    key(FIRE);
    assertEquals(12, phase());
    key(FIRE); // Sit: the owner says it, then its arrows
    until(() -> phase() == 7);
    arrows();
    // A running cooldown shows that the pet has made its attempt.
    until(() -> pet.cooldownTimer > 0);
    assertEquals(4, pet.currentItem); // the pet tried it: praise is the right choice
    key(RIGHT);
    key(FIRE);
    assertEquals(10, phase());
    until(() -> pet.itemValues[4] > 0);
    // Indoors the pet soon has an accident; this play mode wants it scolded (the left choice).
    until(() -> pet.cooldownTimer > 0 && pet.currentItem == 13);
    key(LEFT);
    key(FIRE);
    until(() -> pet.itemValues[13] > 0);
    until(() -> phase() == 0 && scene().specialA != null);
    key(FIRE); // the spot it used lets go of it again, so the pet still comes when called
    until(() -> phase() == 11);
    key(RIGHT_SOFT);
    items(); // the brush: arrows scored into stat 4 (a quarter of 81920 a step)
    for (int i = 0; i < 7; i++)
      key(DOWN);
    key(FIRE);
    assertEquals(6, phase());
    // Brushing sets pending mode 2 until the arrows are entered.
    assertEquals(2, pet.pendingMode);
    int clean = pet.stats[4];
    arrows();
    assertEquals(0, pet.pendingMode);
    // Capped at 409600, which is five steps of 81920.
    assertEquals(Math.min(409600, clean + 81920), pet.stats[4]);
    ContainerNode indoors = scene();
    until(() -> phase() == 0 && scene().specialA != null);
    key(LEFT_SOFT);
    key(LEFT);
    key(FIRE);
    until(() -> app.screenStack.size() > 0 && scene() != indoors && scene().pet != null);
    items(); // outdoors: the frisbee
    key(DOWN);
    key(DOWN);
    key(FIRE);
    Pet frisbee = scene().parentNode.findPet(0);
    assertTrue(frisbee.visible);
    key(FIRE);
    assertEquals(4, phase());
    assertTrue(scene().gauge.visible);
    // Taken before the throw, so a change in worldY afterwards shows the frisbee moving.
    int from = frisbee.worldY;
    key(FIRE); // thrown towards the pet
    assertEquals(0, phase());
    assertFalse(scene().gauge.visible);
    until(() -> frisbee.worldY != from);
  }
}
