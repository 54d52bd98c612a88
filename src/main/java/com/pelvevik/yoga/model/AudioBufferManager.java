/*
 * Loads AudioBuffer resources into one SoundPool and plays them. Sound ids are cached per resource
 * id, and loading happens on demand from load or play. The ids of the last four streams started
 * sit in a small ring, which pause, resume and resumeAndSetVolume act on. Streams started here can
 * also be stopped one by one with stop. unload and unloadAll free sounds, and close releases the
 * pool.
 */
package com.pelvevik.yoga.model;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public class AudioBufferManager {
    private static final int MAX_STREAMS = 4;
    private final Context context;
    private final SoundPool soundPool;
    /**
     * Maps a resource id to its SoundPool sound id. Only nonzero sound ids are stored.
     */
    private final HashMap<Integer, Integer> loadedAudio = new HashMap<>();
    /**
     * Ring of the most recently started stream ids. A 0 marks a slot that was never filled.
     */
    private final int[] playingStreams = new int[MAX_STREAMS];
    /**
     * Next slot to overwrite, always in the range 0 to MAX_STREAMS - 1.
     */
    private int playingStreamsIndex;

    public AudioBufferManager(Context context) {
        this.context = context;
        //noinspection deprecation
        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Pauses every stream id recorded in the ring, not only the ones still playing.
     */
    public void pause() {
        for (int i = 0; i < MAX_STREAMS; i++) {
            int streamId = playingStreams[i];
            if (streamId != 0)
                soundPool.pause(streamId);
        }
    }

    public void resume() {
        for (int i = 0; i < MAX_STREAMS; i++) {
            int streamId = playingStreams[i];
            if (streamId != 0)
                soundPool.resume(streamId);
        }
    }

    /** Resume all streams with the given volume */
    public void resumeAndSetVolume(float volume) {
        for (int i = 0; i < MAX_STREAMS; i++) {
            int streamId = playingStreams[i];
            if (streamId != 0) {
                soundPool.setVolume(streamId, volume, volume);
                soundPool.resume(streamId);
            }
        }
    }

    public void load(AudioBuffer audio) {
        if (audio != null)
            getSoundId(audio.getResourceId(), true);
    }

    /**
     * Returns the cached sound id, or 0 for resource id 0. A cache miss loads the sound only when
     * load is true. A failed load (0) is not cached, so the next call tries again.
     */
    private int getSoundId(int resId, boolean load) {
        int soundId = 0;
        if (resId != 0) {
            Integer cachedSoundId = loadedAudio.get(resId);
            soundId = cachedSoundId == null ? 0 : cachedSoundId;
            if (soundId == 0 && load) {
                soundId = soundPool.load(context, resId, 1);
                if (soundId != 0) {
                    loadedAudio.put(resId, soundId);
                }
            }
        }
        return soundId;
    }

    public int play(AudioBuffer audio) {
        return play(audio, 1f, 0);
    }

    public int loop(AudioBuffer audio) {
        // A loop count of -1 makes SoundPool repeat the sound until it is stopped.
        return play(audio, 1f, -1);
    }

    public int play(AudioBuffer audio, float volume) {
        return play(audio, volume, 0);
    }

    public int play(AudioBuffer audio, float volume, int loops) {
        return play(audio, volume, loops, 10);
    }

    /**
     * If SoundPool returns stream 0, the call sleeps 100 ms and recurses, up to 10 more tries, so
     * it can block the caller for about a second. After that it logs and returns 0.
     */
    private int play(AudioBuffer audio, float volume, int loops, int reeattempts) {
        if (audio != null) {
            int soundId = getSoundId(audio.getResourceId(), true);
            if (soundId != 0) {
                int streamId = soundPool.play(soundId, volume, volume, 1, loops, 1f);
                if (streamId == 0) {
                    if (reeattempts > 0) {
                        // try play a bit later
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                        streamId = play(audio, volume, loops, reeattempts - 1);
                        return streamId;
                    } else {
                        Log.w("AudioBufferManager", "sample " + soundId + " FAILED");
                    }
                } else {
                    // The fifth play overwrites the oldest slot: after slot 3 the index wraps to
                    // 0, so that stream is no longer paused or resumed here.
                    playingStreams[playingStreamsIndex] = streamId;
                    playingStreamsIndex = (playingStreamsIndex + 1) % MAX_STREAMS;
                    return streamId;
                }
            }
        }
        return 0;
    }

    public void stop(int streamId) {
        if (streamId != 0)
            soundPool.stop(streamId);
    }

    public void unload(AudioBuffer audio) {
        if (audio != null)
            unload(audio.getResourceId());
    }

    private void unload(int resId) {
        // load is false here, so unloading a sound that was never loaded does nothing.
        int soundId = getSoundId(resId, false);
        if (soundId != 0) {
            soundPool.unload(soundId);
            loadedAudio.remove(resId);
        }
    }

    public void unloadAll() {
        for (int resId : loadedAudio.keySet()) {
            int soundId = getSoundId(resId, false);
            if (soundId != 0)
                soundPool.unload(soundId);
        }
        // The map is cleared after the loop. Removing keys inside the keySet loop would throw
        // ConcurrentModificationException.
        loadedAudio.clear();
    }

    public void close() {
        soundPool.release();
    }
}
