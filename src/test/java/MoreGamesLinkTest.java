import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 10 with MoreGames_Impl wap: More games asks, then hands MoreGames_WAP_URI to the host. */
public class MoreGamesLinkTest extends Phone {
  @Test
  public void wapMoreGamesAsksThenRequestsTheLink() throws Exception {
    Vector<String> host = new Vector<>();
    Message.addListener((level, title, text, e) -> host.add(text));
    start("MoreGames_Impl: wap", "MoreGames_WAP_URI: http://localhost/games");
    screen(31);
    press(FIRE);
    dialog(209);
    choose(39);
    dialog(1);
    choose(360);
    dialog(379);
    choose(38);
    waitFor(() -> host.toString().contains("http://localhost/games"));
  }
}
