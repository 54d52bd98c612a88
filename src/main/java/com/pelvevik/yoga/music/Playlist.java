/*
 * Loads the device's MediaStore audio playlists and plays one as an endless loop, starting from a
 * millisecond offset into the whole list. getPlaylists builds instances from the playlist table.
 * play fills songUris from the playlist's members, walks track durations to find the starting
 * track and offset, then seeks and starts. Each completion hands off to playNext, which replaces
 * mediaPlayer with the following track and wraps to the first, reusing the stored volume;
 * stopAndRelease ends playback and frees the single player.
 */
package com.pelvevik.yoga.music;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Playlist {
    private static final String TAG = Playlist.class.getSimpleName();

    private final long id;
    private final String name;
    /**
     * File paths of the member tracks in playlist order; null until loadSongUris runs, never
     * reloaded after that, and empty when loading found nothing or failed.
     */
    private String[] songUris;
    private MediaPlayer mediaPlayer;
    /**
     * Last value passed to setVolume and applied to each track started by playNext; 0 until
     * setVolume is called.
     */
    private float volume;

    /**
     * Returns null instead of throwing when there is no resolver or the provider throws
     * UnsupportedOperationException, so callers must check for null.
     */
    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            c = resolver == null ? null : resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ignore) {
        }

        return c;
    }

    public static List<Playlist> getPlaylists(Context context) {
        ArrayList<Playlist> result = new ArrayList<>();

        try {
            String selection = MediaStore.Audio.Playlists.NAME + " != ''";
            Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            String[] columns = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
            Cursor cursor = query(context, uri, columns, selection, null, MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER);

            if (cursor != null) {
                try {
                    // On an empty cursor moveToFirst leaves it after the last row, so the loop
                    // adds nothing.
                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        result.add(new Playlist(cursor.getLong(0), cursor.getString(1)));
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // A failure is logged and the playlists read so far are still returned.
            Log.e(TAG, "Error getting playlists", e);
        }

        return result;
    }

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    private void loadSongUris(Context context) {
        if (songUris == null) {
            try {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
                String[] deprecatedColumns = new String[]{"_data"};
                Cursor cursor = resolver.query(uri, deprecatedColumns, null, null, null);

                try {
                    if (cursor == null || cursor.getCount() == 0) {
                        songUris = new String[]{};
                    } else {
                        cursor.moveToFirst();
                        songUris = new String[cursor.getCount()];

                        for (int i = 0; i < cursor.getCount(); i++) {
                            songUris[i] = cursor.getString(0);
                            cursor.moveToNext();
                        }
                    }
                } finally {
                    if (cursor != null) cursor.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "Error getting song URIs", e);
                // An empty array here makes play return early and stops later calls from querying
                // again.
                songUris = new String[]{};
            }
        }
    }

    /**
     * position is in milliseconds over the playlist played end to end, and offsets past the total
     * wrap around. With durations 3000 and 5000 and position 9000, the first pass subtracts both
     * and leaves 1000, so a second pass starts track 0 at 1000 ms. Returns without playing if
     * there are no tracks or a track cannot be opened.
     */
    public void play(final Context context, int position) {
        loadSongUris(context);

        if (songUris == null || songUris.length == 0)
            return;

        // find the track to play at the given position
        boolean done = false;
        int index = 0;
        int playPosition = position;
        int startPosition = position;

        // Each pass creates a player per track just to read its duration, and releases every
        // player whose track does not contain the offset.
        while (!done) {
            for (int i = 0; i < songUris.length; i++) {
                mediaPlayer = MediaPlayer.create(context, Uri.parse(songUris[i]));

                if (mediaPlayer == null)
                    return;

                int length = mediaPlayer.getDuration();

                if (playPosition < length) { // song found
                    done = true;
                    index = i;
                    break;
                } else {
                    playPosition -= length;
                    stopAndRelease();
                }
            }

            // a full pass that consumed no time means the playlist has no length, so stop
            if (!done && playPosition == startPosition) {
                stopAndRelease();
                return;
            }
        }

        final int nextIndex = (index + 1) % songUris.length;

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The first track starts muted and becomes audible only when setVolume is called; tracks
        // after it use the stored volume.
        mediaPlayer.setVolume(0f, 0f);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playNext(context, nextIndex);
            }
        });
        // Playback starts only once the seek has finished; the listener removes itself so a later
        // seek does not call start again.
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mp.setOnSeekCompleteListener(null);
                mp.start();
            }
        });
        mediaPlayer.seekTo(playPosition);
    }

    /**
     * Plays the track at index from its beginning and registers the following index, so the
     * playlist repeats until stopAndRelease. If the player cannot be created, mediaPlayer stays
     * null and the chain ends.
     */
    private void playNext(final Context context, int index) {
        final int nextIndex = (index + 1) % songUris.length;

        stopAndRelease();

        mediaPlayer = MediaPlayer.create(context, Uri.parse(songUris[index]));

        if (mediaPlayer != null) {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setVolume(volume, volume);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playNext(context, nextIndex);
                }
            });
            mediaPlayer.start();
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;

        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void stopAndRelease() {
        if (mediaPlayer != null) {
            // stop can throw IllegalStateException in some player states; it is ignored so that
            // release still runs.
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ignore) {
            }

            mediaPlayer.release();
            // Nulling the field makes repeated calls and setVolume no-ops until play runs again.
            mediaPlayer = null;
        }
    }
}
