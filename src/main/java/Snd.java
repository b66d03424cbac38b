/*
 * Plays numbered sound clips and queues a vibration for them, remembering the last clip so it can
 * be stopped before the next one starts. load must run before playback. sndPlay only records a
 * pending vibration, and sndExecVibra starts it once 200 ms after the last sound start has passed,
 * so sndExecVibra has to be called repeatedly.
 */
import com.samsung.util.AudioClip;
import com.samsung.util.Vibration;

/**
 * A static class for everything that is sound and vibration.
 *
 */
public class Snd
{
   public static boolean bSoundOn       = true;
   public static boolean bVibraOn       = true;

   /**
    * Indexed by sound id, so only sound 1 queues a vibration, of length 500.
    */
   private static final int[] arrVibraLength = {0, 500, 0, 0, 0};

   private static final AudioClip[] sounds = new AudioClip[D.SND_COUNT];

   private static int iLast = -1;
   private static long lSndTime;
   private static int iPendingVibra;

   public static void load()
   {
      for (int i = 0; i < D.SND_COUNT; i++)
      {
         try
         {
            // A clip that fails to load stays null and does not advance the load phase. Playing it
            // later throws, and sndPlay's catch swallows the error.
            sounds[i] = new AudioClip(1, "/" + i + ".mmf");
            Load.nextLoadPhase();
         }
         catch (Exception e)
         {
         }
      }
   }

   public static void reverse()
   {
      bSoundOn = !bSoundOn;
      Snd.sndStop();
   }

   public static void sndExecVibra()
   {
      if (iPendingVibra != 0)
      {
         if (System.currentTimeMillis() > lSndTime)
         {
            try
            {
               Vibration.start(iPendingVibra, 100);
            }
            catch (Exception _e)
            {
            }
            iPendingVibra = 0;
         }
      }
   }

   public static void sndPlay(int _index)
   {
      if (bVibraOn && _index >= 0)
      {
         final int iVibraLength = arrVibraLength[_index];
         if (iVibraLength != 0)
         {
            iPendingVibra = iVibraLength;
         }
      }

      if (bSoundOn)
      {
         Snd.sndStop();
         try
         {
            sounds[_index].play(1, 5);
            // The vibration waits until 200 ms after this start. If sound is off, the old time
            // stays and the vibration fires on the next check.
            lSndTime = System.currentTimeMillis() + 200;
            iLast = _index;
         }
         catch (Exception _e)
         {
         }
      }
   }

   public static void sndStop()
   {
      try
      {
         sounds[iLast].stop();
      }
      catch (Exception _e)
      {
      }
   }
}
