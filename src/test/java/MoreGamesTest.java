import static org.junit.Assert.*;

import org.junit.Test;

/** With MoreGames_Impl static: the main menu's More games entry opens the static screen. */
public class MoreGamesTest extends Phone {
  @Test
  public void staticMoreGamesOpensItsScreen() throws Exception {
    // Without a MoreGames_Impl line the main menu has no entry 360.
    firstStart("MoreGames_Impl: static");
    choose(360);
    screen(30);
    press(RIGHT_SOFT);
    dialog(1);
  }
}
