import static org.junit.Assert.*;

import org.junit.Test;

/** The first run shows the splash, then the language menu; choosing one saves it. */
public class StartTest extends Phone {
  @Test
  public void firstRunAsksForTheLanguageAndSavesIt() throws Exception {
    start();
    screen(31);
    press(FIRE);
    dialog(209);
    assertEquals(1, app.getLanguage());
    // Byte 8 of the save record holds the language as soon as it is chosen.
    assertEquals(1, saved()[8]);
  }
}
