import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts PetsApp in MicroEmulator's headless launcher (display, record store and resources are
 * the host's) and plays it with the key codes the device description sends.
 */
public class Phone {
  /**
   * These must match the key codes the device description sends.
   */
  public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, CLEAR = -8;
  public static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

  public static PetsApp app;

  /** Starts the MIDlet once per JVM; extra lines are added to the JAD's properties. */
  public static PetsApp start(String... jadLines) throws Exception {
    // A temporary copy lets the extra lines reach the MIDlet without touching the built JAD.
    File jad = File.createTempFile("pets", ".jad");
    jad.deleteOnExit();
    FileWriter out = new FileWriter(jad);
    out.write(new String(Files.readAllBytes(Paths.get("target/pets.jad")), "UTF-8"));
    for (String line : jadLines)
      out.write(line + "\n"); 
    out.close();
    // The system class loader lets the test see the same PetsApp class, and so the same static
    // instance, as the emulator does.
    Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(),
        "--device", "org/microemu/device/default/pets.xml", "PetsApp" });
    waitFor(() -> PetsApp.instance != null && PetsApp.instance.started);
    app = PetsApp.instance;
    return app;
  }

  public interface Check { boolean ok() throws Exception; }

  /** Waits up to 20 s for a condition; fails the test if it never holds. */
  public static void waitFor(Check check) throws Exception {
    // 1000 tries of 20 ms make the 20 s limit.
    for (int i = 0; i < 1000; i++) {
      if (check.ok())
        return; 
      Thread.sleep(20);
    }
    throw new AssertionError("condition never held");
  }

  public static void sleep(int ms) throws Exception { Thread.sleep(ms); }

  /** One key press as a player makes it, through the canvas. */
  public static void press(int code) throws Exception {
    GameCanvas canvas = (GameCanvas) javax.microedition.lcdui.Display.getDisplay(app).getCurrent();
    canvas.keyPressed(code);
    // The hold and the gap give the game time to see the press and then the release.
    Thread.sleep(80);
    canvas.keyReleased(code);
    Thread.sleep(120);
  }

  public static ContainerNode top() { return app.topScreen(); }

  /** Waits for a screen of that layout to be on top with no screen coming or going. */
  public static ContainerNode screen(int stateId) throws Exception {
    return screen(stateId, -1);
  }

  /** The same for a slot dialog (layout 29) of that menu id. */
  public static ContainerNode dialog(int menuType) throws Exception {
    return screen(29, menuType);
  }

  static ContainerNode screen(int stateId, int menuType) throws Exception {
    // Keys go only to a settled screen: none queued, none being removed, and no transition
    // running.
    waitFor(() -> top() != null && top().stateId == stateId && app.pendingScreens.size() == 0
        && app.discardedScreens.size() == 0 && app.transitionScreen == null
        && (menuType < 0 || top().menuType == menuType));
    sleep(100);
    return top();
  }

  /** Moves the highlight to the slot whose text id is given and selects it with fire. */
  public static void choose(int textId) throws Exception {
    ContainerNode d = top();
    int target = -1;
    for (int i = 0; i < d.slotCount; i++)
      if (d.slotValues[i] == textId) target = i; 
    if (target < 0)
      throw new AssertionError("no slot " + textId); 
    // At most 16 moves. Fire is pressed even if the highlight never reached the target.
    for (int n = 0; n < 16 && d.selected != d.slotSprites[target]; n++)
      press(DOWN); 
    press(FIRE);
  }

  /** From a first start: English, sound off, to the main menu. */
  public static void firstStart(String... jadLines) throws Exception {
    start(jadLines);
    screen(31);
    press(FIRE);
    dialog(209);
    choose(39);
    dialog(1);
  }

  /** From a first start to the main menu, then New game and the three setup choices. */
  public static void newGame() throws Exception {
    firstStart();
    choose(265);
    dialog(243);
    // Fire takes whichever choice is highlighted at each setup step.
    press(FIRE);
    dialog(151);
    press(FIRE);
    dialog(299);
    press(FIRE);
    waitFor(() -> app.screenStack.size() > 0
        && ((ContainerNode) app.screenStack.elementAt(0)).stateId == 28);
  }

  /** The save record "sp" as the record store holds it. */
  public static byte[] saved() throws Exception {
    // With false, the store must already exist or the call throws. The save is record 1.
    RecordStore rs = RecordStore.openRecordStore("sp", false);
    byte[] data = rs.getRecord(1);
    rs.closeRecordStore();
    return data;
  }
}
