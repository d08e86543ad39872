/*
 * Plays one emulated first run through the main menu, with every test sharing the app started once
 * in the class setup. Name order makes a_ answer the sound prompt first, and
 * soundOptionGatesPlayEvent sorts last. Each later test starts on the main menu (menu id 1), and
 * the after-hook returns there.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sound prompt, the main menu, Options, Help, About and the sound option on one first run
 * without a pet; each test ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends Phone {
  /**
   * Starts the app and passes the splash (layout 31) with fire, leaving dialog 209 open for a_ to
   * answer.
   */
  @BeforeClass
  public static void toTheSoundPrompt() throws Exception {
    start();
    screen(31);
    press(FIRE);
    dialog(209);
  }

  /** A failing test leaves its screens: back out of them so the next one starts on the main menu. */
  @After
  public void backToTheMainMenu() throws Exception {
    // At most five right-soft presses, stopping once the top screen's menu id is 1, so a passing
    // test costs no press.
    for (int i = 0; i < 5 && top().menuType != 1; i++)
      press(RIGHT_SOFT);
  }

  /**
   * Finds fields declared on the object's own class only, not inherited ones.
   */
  static Object get(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /**
   * Keeps only the first slotCount entries, the live part of slotValues.
   */
  static int[] slots() { return Arrays.copyOf(top().slotValues, top().slotCount); }

  @Test
  public void a_soundPromptYesTurnsSoundOnThenMainMenu() throws Exception {
    choose(38);
    dialog(1);
    assertTrue(app.hasFlag(1));
  }

  @Test
  public void b_mainMenuWithoutPetOrMoreGamesAndBackAsksToQuit() throws Exception {
    assertArrayEquals(new int[] { 265, 2, 8, 11 }, slots());
    press(RIGHT_SOFT);
    dialog(37);
    choose(39);
    dialog(1);
  }

  @Test
  public void c_optionsVibrationAndLanguageAreSavedOnClose() throws Exception {
    choose(2);
    dialog(2);
    choose(7);
    assertFalse(app.hasFlag(2));
    assertEquals(17, get(((Object[]) get(top(), "buttons"))[1], "textId"));
    choose(353);
    screen(31);
    press(FIRE);
    dialog(2);
    press(RIGHT_SOFT);
    dialog(1);
    // After vibration is turned off and the screen is closed, bit 2 of save byte 7 is clear and
    // byte 8 still holds language 1.
    assertEquals(0, saved()[7] & 2);
    assertEquals(1, saved()[8]);
  }

  static int page() throws Exception { return (Integer) get(top(), "animIndex"); }

  @Test
  public void d_helpPagesForwardAndBackAndHelpScreen() throws Exception {
    choose(8);
    dialog(8);
    for (int entry : new int[] { 123, 10 }) {
      choose(entry);
      screen(30);
      int pages = (Integer) get(top(), "animCount");
      assertTrue(pages > 1 || entry == 10);
      // Two DOWN presses from page 0 reach page 2, or the last page if there are fewer; with 2
      // pages, last is 1 and UP returns to 0.
      int last = Math.min(2, pages - 1);
      press(DOWN);
      press(DOWN);
      assertEquals(last, page());
      press(UP);
      assertEquals(Math.max(0, last - 1), page());
      press(RIGHT_SOFT);
      dialog(8);
    }
    choose(124);
    screen(32);
    press(RIGHT_SOFT);
    dialog(8);
    press(RIGHT_SOFT);
    dialog(1);
  }

  @Test
  public void e_aboutShowsTheMidletVersion() throws Exception {
    choose(11);
    screen(30);
    assertTrue(((String) get(get(top(), "animSprite"), "chars")).contains("VERSION 1.0.0."));
    press(RIGHT_SOFT);
    dialog(1);
  }

  @Test
  public void soundOptionGatesPlayEvent() throws Exception {
    // Sound 48's player, which must be playing and started before sound is turned off.
    Player music = ((SoundPlayer[]) get(app.soundPlayer, "sounds"))[48].player;
    waitFor(() -> get(app.soundPlayer, "playing") == music && music.getState() == Player.STARTED);
    choose(2);
    dialog(2);
    choose(6);
    assertFalse(app.hasFlag(1));
    // With flag 1 cleared, this call leaves nothing playing.
    app.playMusic();
    sleep(200);
    assertNull(get(app.soundPlayer, "playing"));
    assertNotEquals(Player.STARTED, music.getState());
    press(FIRE);
    assertTrue(app.hasFlag(1));
    waitFor(() -> get(app.soundPlayer, "playing") == music && music.getState() == Player.STARTED);
    press(RIGHT_SOFT);
    dialog(1);
  }
}
