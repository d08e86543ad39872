import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** With MoreGames_Impl wap: More games asks, then hands MoreGames_WAP_URI to the host. */
public class MoreGamesLinkTest extends Phone {
  @Test
  public void wapMoreGamesAsksThenRequestsTheLink() throws Exception {
    Vector<String> host = new Vector<>();
    // Collects the text of every message the host shows. The link must appear in one of them after
    // the yes.
    Message.addListener((level, title, text, e) -> host.add(text));
    firstStart("MoreGames_Impl: wap", "MoreGames_WAP_URI: http://localhost/games");
    choose(360);
    dialog(379);
    choose(38);
    waitFor(() -> host.toString().contains("http://localhost/games"));
  }
}
