/*
 * Plays one MIDI resource at a time through a shared MMAPI Player. play waits for any start thread
 * still running and returns early if the same path object is already playing. Otherwise it stops
 * the current player, records the path and loop count, and starts run on a new thread, but only
 * once GameCanvas.started is set and volume is above 0. run creates, prepares and starts the
 * player. stop releases the player so the next play builds a fresh one.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements Runnable {

   private static MidiPlayer instance;
   private Thread playThread;
   private Player player;
   private VolumeControl volumeControl;
   private static int volume;
   public boolean looping = false;
   public String resourcePath;
   private int loopCount;

   private MidiPlayer() {
      volume = 70;
   }

   public static MidiPlayer getInstance() {
      if(instance == null) {
         instance = new MidiPlayer();
      }

      return instance;
   }

   public final boolean isPlaying() {
      if(this.player == null) {
         return false;
      } else {
         return this.player.getState() == Player.STARTED;
      }
   }

   public final void play(String path, int loops) {
      // wait until a previous start request has finished
      while(this.playThread != null) {
         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }
      }

      try {
         // Paths are compared with ==, so only the same String object counts as already playing.
         if(this.player != null && this.player.getState() == Player.STARTED && this.resourcePath == path) {
            return;
         }

         if(this.player != null) {
            this.stop();
         }

         this.resourcePath = path;
         // A loop count of 0 means loop forever, so it becomes -1, the MMAPI value for indefinite
         // looping; Player.setLoopCount rejects 0.
         this.loopCount = loops == 0?-1:loops;
         this.looping = this.loopCount < 0;
         if(GameCanvas.started) {
            if(volume > 0) {
               this.playThread = new Thread(this);
               this.playThread.start();
            }

         }
      } catch (Exception e) {
      }

   }

   /**
    * Realizes from UNREALIZED (100) and prefetches from REALIZED (200) before starting. playThread
    * is cleared even after an error, so play() stops waiting.
    */
   public final void run() {
      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.resourcePath), "audio/midi");
         if(this.player.getState() == Player.UNREALIZED) {
            this.player.realize();
         }

         if(this.player.getState() == Player.REALIZED) {
            this.player.prefetch();
         }

         this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
         // VolumeControl takes a level from 0 to 100, and the constructor sets 70.
         this.volumeControl.setLevel(volume);
         this.player.setLoopCount(this.loopCount);
         this.player.start();
      } catch (MediaException e) {
      } catch (IOException e) {
      } finally {
         this.playThread = null;
      }
   }

   /**
    * Stops the player, frees prefetched resources and closes it. Dropping the reference makes
    * isPlaying report false. Errors are swallowed.
    */
   public final void stop() {
      try {
         if(this.player != null) {
            if(this.player.getState() == Player.STARTED) {
               this.player.stop();
            }

            if(this.player.getState() == Player.PREFETCHED) {
               this.player.deallocate();
            }

            this.player.close();
            this.player = null;
            this.volumeControl = null;
         }
      } catch (Exception e) {
      }

   }
}
