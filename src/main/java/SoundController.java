import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

/**
 * Plays the game's sound events: one SoundPlayer per sound resource (38..47 AMR, 48 the looping
 * MIDI music), one sound at a time, and vibration through the MIDlet's Display.
 */
public final class SoundController
{
  /**
   * One slot for each sound id from 0 to 48.
   */
  private SoundPlayer[] sounds = new SoundPlayer[49];
  private Player playing;
  private int pendingId = -1;

  /** Prepares sound id once; a sound the host cannot play leaves no player. */
  public final void loadEvent(int id)
  {
    if (this.sounds[id] == null) {
      SoundPlayer sound = new SoundPlayer();
      if (sound.loadSound(id)) {
        try {
          sound.player.realize();
          // A loop count of -1 repeats the music until it is stopped.
          if (id == 48)
            sound.player.setLoopCount(-1); 
        } catch (Exception e) {}
        this.sounds[id] = sound;
      } 
    } 
  }

  /** The sound starts on the next update, replacing the one that plays. */
  public final void playEvent(int id)
  {
    // An id that was never loaded is ignored.
    if (this.sounds[id] != null)
      this.pendingId = id; 
  }

  /** Stops what plays and what waits to play. */
  public final void pause()
  {
    this.pendingId = -1;
    if (this.playing != null) {
      try {
        this.playing.stop();
      } catch (Exception e) {}
      this.playing = null;
    } 
  }

  /** Frees the players' resources; a later playEvent fetches them again. */
  public final void release()
  {
    for (int i = 0; i < this.sounds.length; i++) {
      if (this.sounds[i] != null)
        this.sounds[i].player.deallocate(); 
    } 
    this.playing = null;
  }

  public final void update(int dt)
  {
    if (this.pendingId >= 0) {
      // The player is taken before pause, because pause clears pendingId.
      Player next = this.sounds[this.pendingId].player;
      this.pendingId = -1;
      pause();
      try {
        // Rewound, so a sound played again starts from the beginning.
        next.setMediaTime(0L);
        next.start();
        this.playing = next;
      } catch (Exception e) {}
    } 
  }

  public final void vibrateFor(int ms)
  {
    Display.getDisplay(PetsApp.instance).vibrate(ms);
  }
}
