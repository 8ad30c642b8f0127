/*
 * Keeps one process-wide SoundPool with a connect sound and a disconnect sound, created lazily by
 * getInstance from the first context given; later contexts are ignored. BTService calls playIn and
 * playOut on connection changes.
 */
package org.velrolia.twister.core;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

public class SoundHelper {

  private static SoundHelper INSTANCE;

  SoundPool soundPool;
  int inSoundId;
  int outSoundId;

  public static SoundHelper getInstance(Context ctx){
    if(INSTANCE == null){
      INSTANCE = new SoundHelper(ctx);
    }
    return INSTANCE;
  }

  private SoundHelper(Context ctx) {
    initSounds(ctx);
  }

  private void initSounds(Context ctx) {
    AudioAttributes attributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
    soundPool = new SoundPool.Builder()
        .setAudioAttributes(attributes)
        .build();
    // SoundPool loads asynchronously, so a play before loading finishes may be silent.
    inSoundId = soundPool.load(ctx, R.raw.b2, 1);
    outSoundId = soundPool.load(ctx, R.raw.b1, 1);
  }

  public void playOut() {
    playId(outSoundId);
  }

  public void playIn() {
    playId(inSoundId);
  }

  private void playId(int id){
    // Full volume on both channels, priority 1, no loop, normal playback rate.
    soundPool.play(id, 1, 1, 1, 0, 1f);
  }
}
