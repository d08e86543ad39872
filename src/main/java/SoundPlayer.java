/*
 * Loads a numbered resource into a media Player: ids 38 to 47 are opened as AMR, 48 as MIDI, and
 * other ids create no player. Exceptions are swallowed, so any failure returns false with player
 * null.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
  public int soundId;
  public Player player;
  
  public final boolean loadSound(int id) {
    this.soundId = id;
    this.player = null;
    try {
      byte[] data = PetsApp.readResource(id);
      
      if (38 <= id && id <= 47)
      { this.player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/AMR"); }
      else if (48 <= id && id <= 48)
      { this.player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi"); }
    
    }
    catch (Exception e) {}
    
    if (this.player != null)
      return true; 
    return false;
  }
}
