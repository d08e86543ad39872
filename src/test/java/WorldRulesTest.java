import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game scene's world rests on, checked on the real world of a new game
 * with the frame loop held, so that only the world's own pass moves its bodies.
 */
public class WorldRulesTest extends Phone {
  static ContainerNode world;
  static PetAi pet;
  static int[] box;
  static int midX, midY;

  @BeforeClass
  public static void run() throws Exception {
    newGame();
    ContainerNode scene = (ContainerNode) app.screenStack.elementAt(0);
    // The room's size stays zero until the scene is laid out, so wait for that and for any screen
    // change to end.
    waitFor(() -> app.transitionScreen == null && app.pendingScreens.size() == 0 && scene.parentNode != null
        && scene.parentNode.playArea[2] != 0);
    world = scene.parentNode;
    pet = world.petAi;
    box = world.playArea;
    // The + binds tighter than >>, so this halves the sum: sides at 0 and 40960 give 20480.
    midX = box[0] + box[2] >> 1;
    midY = box[1] + box[3] >> 1;
  }

  @Before
  public void hold() throws Exception {
    // Stopping the frame loop keeps it from moving bodies, and the pause lets it see the flag
    // first.
    app.started = false;
    sleep(100);
  }

  @After
  public void release() {
    app.started = true;
  }

  /** The world's bounds and collision pass, as each frame runs it. */
  static void resolve() throws Exception {
    Method m = ContainerNode.class.getDeclaredMethod("resolveCollisions");
    // The pass is private, so reflection has to open it.
    m.setAccessible(true);
    m.invoke(world);
  }

  @Test
  public void bodiesOutOfTheRoomAreBroughtBack() throws Exception {
    Pet ball = world.findPet(1);
    ball.setWorldPosition(box[0] - 3 * 4096, midY, 0);
    ball.velocity[0] = -40960;
    pet.setWorldPosition(midX, box[3] + 8192, 0);
    assertTrue(ball.isOutOfBounds(box) && pet.isOutOfBounds(box));
    resolve();
    // The ball sits one unit inside and rolls back at three quarters of its speed.
    assertEquals(box[0] + 1, ball.minX);
    // A velocity of -40960, reversed at three quarters, gives 30720.
    assertEquals(30720, ball.velocity[0]);
    assertEquals(box[3] - 4096, pet.maxY);
    assertFalse(ball.isOutOfBounds(box) || pet.isOutOfBounds(box));
    // With ignoreBounds set, the pass leaves the pet outside the room.
    pet.ignoreBounds = true;
    pet.setWorldPosition(midX, box[3] + 8192, 0);
    resolve();
    assertEquals(box[3] + 8192, pet.worldY);
    // Every test shares the one world, so the flag must be put back.
    pet.ignoreBounds = false;
  }

  @Test
  public void thePetTouchingItsObjectReachesItsTouchHandler() throws Exception {
    Pet ball = world.findPet(1), other = world.findPet(2);
    ball.setWorldPosition(midX, midY, 0);
    other.setWorldPosition(midX + 8192, midY, 0);
    pet.startAction(0, 0, ball);
    pet.setPhase(3);
    pet.setWorldPosition(midX, midY, 0);
    pet.launch(4096, 0, 0, 8192);
    // A hidden body is not in the room.
    ball.visible = false;
    resolve();
    assertFalse(ball.isReady());
    assertNotEquals(0, pet.currentMode);
    ball.visible = true;
    resolve();
    assertTrue(ball.isReady());
    // The ball's use starts the pet's play (mode 0).
    assertEquals(0, pet.currentMode);
    assertFalse(pet.isMoving());
    // Objects have no collision targets: object 2 and the ball overlap and stay put.
    assertEquals(midX, ball.worldX);
    assertEquals(midX + 8192, other.worldX);
    pet.startAction(1, 0, null);
    assertFalse(ball.isReady());
  }

  @Test
  public void actionsOfferedAreThoseTheBodyCanPerformNow() throws Exception {
    ContainerNode list = new ContainerNode(2, 35, 35, null);
    world.findPet(3).reportItems(list);
    assertArrayEquals(new int[] { 24, 220 }, java.util.Arrays.copyOf(list.slotValues, list.slotCount));
    assertArrayEquals(new int[] { 1100, 1000 }, java.util.Arrays.copyOf(list.slotStates, 2));
    // The pet offers its items (4..12) only at object 2; 1 and 2 only while busy, 3 never.
    pet.startAction(1, 0, null);
    // With the cooldown cleared the pet is not busy, and only action 0 is offered.
    pet.cooldownTimer = 0;
    list = new ContainerNode(2, 35, 35, null);
    pet.reportItems(list);
    assertArrayEquals(new int[] { 0 }, java.util.Arrays.copyOf(list.slotStates, list.slotCount));
    pet.startAction(0, 0, world.findPet(2));
    list = new ContainerNode(2, 35, 35, null);
    pet.reportItems(list);
    assertArrayEquals(new int[] { 0, 4, 5, 11, 6, 9, 10, 7, 12, 8 },
        java.util.Arrays.copyOf(list.slotStates, list.slotCount));
    assertEquals(114, list.slotValues[0]);
    // A task that can start sets the timer; none starts while the pet is busy.
    pet.timer = 0;
    // A cooldown above zero keeps the task from starting.
    pet.cooldownTimer = 5000;
    pet.selectTask(0);
    assertEquals(0, pet.timer);
    pet.cooldownTimer = 0;
    pet.selectTask(0);
    assertEquals(pet.defaultTimer, pet.timer);
  }
}
