package com.pelvevik.yoga.model;

import android.content.Context;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.types.Breath;
import com.pelvevik.yoga.model.types.DynamicState;
import com.pelvevik.yoga.model.types.HoldPhrase;
import com.pelvevik.yoga.model.types.Side;
import com.pelvevik.yoga.music.Playlist;
import com.pelvevik.yoga.util.Objects;
import com.pelvevik.yoga.util.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a session: advances the session time, shows the pose images and plays the voice lines and
 * music that belong to the current position.
 */
public class SessionPlayer {
    /**
     * Matches the value the session returns for a time with no music period.
     */
    private static final int INVALID_MUSIC_PERIOD = -1;
    private static final float POSE_VIEW_OFFSET_Y = 15;
    private static final float MUSIC_VOLUME_FACTOR = 0.75f;
    private static final float TRANSITION_FADE_TIME = 1.0f;
    private static final float JUMP_TO_PREV_TIME_THRESHOLD = 1.5f;
    private static final long UPDATE_DELAY_MILLIS = 33L;

    private boolean isWaitingOnLoaderThread = false;

    private final Context context;
    /** This interface should be updated (set) when the activity is created or re-created */
    private Listener listener;

    // Time keeping. Note that this is different from total elapsed time. Session current time can be
    // updated in the middle of a session.
    private float sessionElapsedTime = 0f; // total time elapsed in this session
    private long lastStartedTime = 0;      // timestamp when last started (0 when not playing)

    // Update timer
    private final Handler handler = new Handler();
    private final Runnable message = new Runnable() {
        @Override
        public void run() {
            updateSession();
        }
    };
    private boolean timerRunning;
    private long lastUpdateTime; // time keeping for update

    /* Internal session playing states */
    private SessionState sessionState;
    private float sessionTotalTime;
    private float sessionCurTime;
    private int requestedSessionPositionIndex;
    private int curSessionPositionIndex;
    private VoiceLine voiceLine;
    private float currMusicVolume;
    private int curMusicPeriod;
    private TransitionState transitionState;
    private float transitionTime;

    private AudioBuffer voiceAudioBuffer;
    private int voiceAudioBufferStreamId;

    /**
     * We only allow a single music player (or playlist) at a time. Built-in music is resumed after a
     * seek to the current music period time.
     */
    private MediaPlayer musicPlayer;
    private Playlist playlist;

    /** This manager takes care of loading the audio buffers and playing them */
    private final AudioBufferManager audioBufferManager;

    private Session session;
    private SessionDescription sessionDescription;

    private boolean viewIsVisible;

    public SessionPlayer(Context context, Listener listener) {
        this.listener = listener;
        this.context = context;

        // Initialize playing session
        currMusicVolume = -1f; // invalid volume to indicate do not compare with volume
        sessionState = SessionState.PAUSED;
        sessionTotalTime = 0;
        sessionCurTime = 0;
        requestedSessionPositionIndex = -1;
        curSessionPositionIndex = -1;
        transitionState = TransitionState.FADING_IN;
        transitionTime = 0;

        /*
         * Create an audio buffer manager. This loads the audio buffers for inhale, exhale, hold, rest,
         * soften and going silent, which are common to all moves.
         */
        audioBufferManager = new AudioBufferManager(context);
        // These voice buffers are shared by all positions, so they are loaded once, when the
        // player is created.
        PoseManager poseManager = PoseManager.getInstance(context);
        audioBufferManager.load(poseManager.getInhaleAudio());
        audioBufferManager.load(poseManager.getExhaleAudio());
        audioBufferManager.load(poseManager.getHoldAudio());
        audioBufferManager.load(poseManager.getRestAudio());
        audioBufferManager.load(poseManager.getSoftenAudio());
        audioBufferManager.load(poseManager.getDynamicStateGoingSilentAudio());

        viewIsVisible = false;
    }

    public Listener getListener() {
        return listener;
    }

    public void setLisenter(Listener listener) {
        this.listener = listener;
    }

    public SessionDescription getSessionDescription() {
        return sessionDescription;
    }

    public void setSessionDescription(SessionDescription sessionDescription) {
        this.sessionDescription = sessionDescription;
    }

    public VoiceLine getVoiceLine() {
        return voiceLine;
    }

    public void setVoiceLine(VoiceLine voiceLine) {
        this.voiceLine = voiceLine;
    }

    public SessionState getSessionState() {
        return sessionState;
    }

    public float getSessionCurTime() {
        return sessionCurTime;
    }

    public TransitionState getTransitionState() {
        return transitionState;
    }

    public void viewWillAppear() {
        // Make sure the background image is set
        PoseManager poseManager = PoseManager.getInstance(context);
        String bgName = session.getBackgroundName();
        String bgImageName = poseManager.getBackground(bgName).getBackgroundImageName();

        // Get the drawable resource ID
        int bgImageResId = Resources.getResourceId(context, "drawable", "bg_" + bgImageName);
        // A background whose drawable is missing falls back to the ocean image.
        if (bgImageResId == 0) {
            bgImageResId = R.drawable.bg_l2_ocean;
        }
        listener.setBackgroundImage(bgImageResId);

        // Initialize the image and camera
        int curPositionIndex = session.getPositionIndexAtTime(sessionCurTime);
        if (curPositionIndex != -1) {
            SessionMove curPosition = session.getMoves().get(curPositionIndex);
            float offsetX;
            // A pose uses its own offset; a move uses the offset of the pose it leads to.
            if (curPosition.isPose()) {
                offsetX = curPosition.getPose().getOffset();
            } else {
                Move move = curPosition.getMove();
                Pose toPose = move.getToPose();
                offsetX = toPose.getOffset();
            }

            listener.setCameraPanOffset(new PointF(offsetX, POSE_VIEW_OFFSET_Y));
        }

        startTimer();
        startLoaderThread();
        lastUpdateTime = System.nanoTime();

        // Resetting these forces the next update to reload the pose image and voice line, restart
        // the one-second fade-in and pick the music again.
        curSessionPositionIndex = -1; // anything but what requested
        transitionState = TransitionState.FADING_IN;
        transitionTime = 0;
        curMusicPeriod = INVALID_MUSIC_PERIOD;

        viewIsVisible = true;
    }

    public void viewDidDisappear() {
        // This view can potentially disappear outside a pause state.
        // Make sure the pause state is persistently saved.
        if (sessionState == SessionState.PLAYING) {
            pause();
        }

        stopAllSound();
        stopTimer();
        stopLoaderThread();
        voiceLine = null;

        viewIsVisible = false;
    }

    public void didBecomeActive() {
        // Do nothing
    }

    public void willResignActive() {
        // If paused, stop all sound
        if (sessionState == SessionState.PAUSED) {
            stopAllSound();
        }
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session newSession) {
        if (session != newSession) {
            String curSessionBgName = "";
            if (viewIsVisible && session != null) {
                curSessionBgName = session.getBackgroundName();
            }
            session = newSession;
            if (session != null) {
                sessionTotalTime = session.getDurationSeconds();
            }
            if (viewIsVisible && session != null) {
            	String bgName = session.getBackgroundName();
            	// The background is only replaced when the background name actually changes.
            	if (!Objects.equal(curSessionBgName, bgName)) {
                    PoseManager poseManager = PoseManager.getInstance(context);
	                String bgImageName = poseManager.getBackground(bgName).getBackgroundImageName();

	                // Get the drawable resource ID
	                int bgImageResId = Resources.getResourceId(context, "drawable", "bg_" + bgImageName);
	                if (bgImageResId == 0) {
	                    bgImageResId = R.drawable.bg_l2_ocean;
	                }
	                listener.setBackgroundImage(bgImageResId);
            	}
            }
            // This forces the next update to load the position from the new session.
            curSessionPositionIndex = -1;
        }
    }

    // Session controlling methods
    public void play() {
        // Calling play() while already playing does nothing. Coming from PAUSED, pause() has
        // already released the music objects.
        if (sessionState != SessionState.PLAYING) {
            lastStartedTime = System.currentTimeMillis();

            PoseManager poseManager = PoseManager.getInstance(context);

            if (poseManager.isMasterVoiceOn()) {
                audioBufferManager.resumeAndSetVolume(poseManager.getMasterVoiceVolume());
            } else {
                audioBufferManager.resumeAndSetVolume(0f);
            }

            if (poseManager.isMasterMusicOn()) {
                this.playlist = null;
                this.musicPlayer = null;
                // The music period is worked out again from sessionCurTime, because the time may
                // have been moved while paused.
                currMusicVolume = -1f; // force it to change volume

                // See if we have to set a new music period and new music to play
                int newMusicPeriod = session.getMusicPeriodAtTime(sessionCurTime);
                if (newMusicPeriod != INVALID_MUSIC_PERIOD) {
                    MusicEntry newMusicEntry = session.getMusicEntryForMusicPeriod(poseManager, newMusicPeriod);
                    switch (newMusicEntry.getType()) {
                        case CUSTOM:
                        	startPlaylist(poseManager, newMusicEntry.getCustomPlaylistId());
                            break;

                        case BUILTIN:
                        	startMusic(poseManager, newMusicPeriod);
                            break;

                        default:

                    }
                }
                curMusicPeriod = newMusicPeriod;
            }

            sessionState = SessionState.PLAYING;
            listener.setKeepScreenOn(true);
        }
    }

    public void pause() {
        if (sessionState != SessionState.PAUSED) {
            // lastStartedTime is 0 whenever playback is not running, so only a running segment is
            // added. For example, 90,000 ms adds 90 s.
            if (lastStartedTime != 0) {
                long deltaT = System.currentTimeMillis() - lastStartedTime;
                sessionElapsedTime += (((float) deltaT) / 1e3f);
                lastStartedTime = 0;
            }

            // Save the in-progress session states
            PoseManager poseManager = PoseManager.getInstance(context);
            poseManager.setInProgressSessionCurrentTime(sessionCurTime);
            poseManager.setInProgressSessionElapsedTime(sessionElapsedTime);
            // Progress is persisted on every pause so that it survives the view going away.
            poseManager.saveUserDefaults(context);

            audioBufferManager.pause();

            // Music is released rather than paused; play() creates it again and seeks to the
            // current music period time.
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.release();
                musicPlayer = null;
            }
            if (playlist != null) {
                playlist.stopAndRelease();
                playlist = null;
            }
            currMusicVolume = -1f; // force it to change volume
            sessionState = SessionState.PAUSED;
            listener.setKeepScreenOn(false);
        }
    }

    public void jumpToNext() {
        // Jump to the next pose part index
        int nextSessionPositionIndex = curSessionPositionIndex + 1;

        // Set the current time to the start of that next pose
        sessionCurTime = session.getStartTimeForPoseIndex(nextSessionPositionIndex);
        PoseManager poseManager = PoseManager.getInstance(context);
        if (poseManager.isMasterVoiceOn()) {
            audioBufferManager.stop(voiceAudioBufferStreamId);
        }
        // Jumping past the last position ends the session instead of leaving the time beyond the
        // total.
        if (sessionCurTime >= sessionTotalTime) {
            endSession();
        }
    }

    public void jumpToPrev() {
        // If we exceed a threshold time from current pose start time, then reset to the beginning
        // of the current pose. Otherwise, we move to the previous pose index.
        PoseManager poseManager = PoseManager.getInstance(context);
        float curPoseStartTime = session.getStartTimeForPoseIndex(curSessionPositionIndex);
        // Within 1.5 s of the current position's start, this goes to the previous position.
        // Otherwise it restarts the current one. For a position starting at 60 s, 60.8 s jumps
        // back to the previous start and 65 s returns to 60 s.
        if (sessionCurTime - curPoseStartTime < JUMP_TO_PREV_TIME_THRESHOLD) {
            sessionCurTime = session.getStartTimeForPoseIndex(curSessionPositionIndex - 1);
        } else {
            sessionCurTime = curPoseStartTime;
        }
        if (poseManager.isMasterVoiceOn()) {
            audioBufferManager.stop(voiceAudioBufferStreamId);
        }
    }

    /**
     * Sets the session time in seconds. Times outside the session duration are ignored.
     */
    public void setSessionTime(float time) {
        // Both bounds are inclusive: 0 and the full duration are accepted.
        if (time >= 0 && time <= session.getDurationSeconds()) {
            sessionCurTime = time;
        }
    }

    /** @return total time in seconds that this session has been played */
    public float getTotalSessionElapsedTime() {
        float dur = sessionElapsedTime;
        // This includes the running segment, so the value is current while playing, not just as of
        // the last pause.
        if (lastStartedTime != 0) {
            long deltaT = System.currentTimeMillis() - lastStartedTime;
            dur += (((float) deltaT) / 1e3f);
        }
        return dur;
    }

    public void setSessionElapsedTime(float time) {
        sessionElapsedTime = time;
    }
    
    public void setSessionTimeNormalized(float time) {
        if (time >= 0 && time <= 1) {
            // For example, 0.25 of a 1200 s session sets 300 s.
            sessionCurTime = session.getDurationSeconds() * time;
        }
    }

    public boolean isPlaying() {
        return sessionState == SessionState.PLAYING;
    }

    // ----------------------------------------
    // Private methods
    // ----------------------------------------
    private void startPlaylist(PoseManager poseManager, String playlistId) {
		long id;
		// The playlist id must parse as a long; otherwise no playlist is started and playlist
		// stays null.
		try {
			id = Long.parseLong(playlistId);
		} catch (NumberFormatException nfe) {
			return;
		}
		playlist = new Playlist(id, "No Name");
		currMusicVolume = -1f;
		float musicTime = session.getMusicPeriodTimeAtTime(sessionCurTime);
		// The cast applies before the multiplication, so whole seconds are used. For example, 12.7
		// s becomes 12000 ms.
		playlist.play(context, (int)musicTime * 1000);
	}
    
	private void startMusic(PoseManager poseManager, int musicPeriod) {
		if (musicPeriod != INVALID_MUSIC_PERIOD) {
		    musicPlayer = MediaPlayer.create(context, getMusicResId(musicPeriod));
            currMusicVolume = -1f; // force it to change volume

		    // MediaPlayer.create returns null when the player cannot be created; no music plays in
		    // that case.
		    if (musicPlayer != null) {
		        float musicTime = session.getMusicPeriodTimeAtTime(sessionCurTime);
		        float duration = (float) musicPlayer.getDuration() / 1000f;
		        // Built-in tracks loop, so the music period time is wrapped into the track length.
		        // For example, 200 s into a period with a 180 s track seeks to 20 s.
		        float curTime = musicTime % duration;

                musicPlayer.setLooping(true);
                musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // The track starts silent; updateSession raises the volume on the next update
                // through the currMusicVolume check.
                musicPlayer.setVolume(0, 0); // when starting the song, start volume from 0
                musicPlayer.seekTo((int) (curTime * 1e3f));
                // Playback starts only after the seek completes, so the track does not first sound
                // from its beginning. The listener removes itself so that later seeks do not call
                // start() again.
                musicPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        mp.setOnSeekCompleteListener(null);
                        mp.start();
                    }
                });
            }
		}
	}

	private int getMusicResId(int musicPeriod) {
		int musicId;
		// Periods 0 to 3 map to the four built-in tracks; any other period falls back to the first
		// track.
		switch (musicPeriod) {
			case 1:
				musicId = R.raw.default_2;
				break;

			case 2:
				musicId = R.raw.default_3;
				break;

			case 3:
				musicId = R.raw.default_4;
				break;

			case 0:
			default:
				musicId = R.raw.default_1;
				break;

		}	
		return musicId;
	}
	
    private void stopAllSound() {
        PoseManager poseManager = PoseManager.getInstance(context);
        if (poseManager.isMasterVoiceOn()) {
            audioBufferManager.stop(voiceAudioBufferStreamId);
        }

        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
        if (playlist != null) {
            playlist.stopAndRelease();
            playlist = null;
        }
        currMusicVolume = -1f; // force it to change volume
    }

    // ----------------------------------------
    // Handle session updates and sound timing
    // ----------------------------------------
    /**
     * Runs one session update and, while the timer is running, schedules the next one.
     */
    private void updateSession() {
        // Run the update first, then reschedule only if the timer is still running
        long currentNanos = System.nanoTime();
        // The elapsed time is measured with System.nanoTime() between updates, so it is
        // independent of wall-clock changes; for example, a 33,000,000 ns gap gives 0.033 s of
        // session time.
        float elapseTime = ((float) (currentNanos - lastUpdateTime)) / 1e9f;
        lastUpdateTime = currentNanos;
        updateSession(elapseTime);
        if (timerRunning) {
            // The time this update took is subtracted from the 33 ms period so that updates start
            // about 33 ms apart. An update taking 10 ms posts the next one after 23 ms, and one
            // taking 40 ms posts it at once (clamped to 0).
            long turnaroundTime = (System.nanoTime() - currentNanos) / 1000000L;
            // Any pending post is removed first so that only one update message is ever queued on
            // the handler.
            handler.removeCallbacks(message);
            handler.postDelayed(message, Math.max(0L, UPDATE_DELAY_MILLIS - turnaroundTime));
        }
    }

    /**
     * Advances the session by elapseTime seconds and updates the pose image, voice line and music.
     */
    private void updateSession(float elapseTime) {
        // An ended session no longer updates anything, including the time shown by the listener.
        if (sessionState != SessionState.ENDED) {
            PoseManager poseManager = PoseManager.getInstance(context);

            /* Update transition and session time */
            switch (transitionState) {
                case FADING_IN:
                    transitionTime += elapseTime;
                    if (transitionTime >= TRANSITION_FADE_TIME) {
                        transitionState = TransitionState.IN;
                        transitionTime = TRANSITION_FADE_TIME;
                    }
                    break;

                case FADING_OUT:
                    transitionTime -= elapseTime;
                    if (transitionTime <= 0) {
                        transitionState = TransitionState.OUT;
                        transitionTime = 0;
                    }
                    break;

                case IN:
                    break;

                case OUT:
                    break;
            }

            // Update the session time. Test to see if we're done
            if (sessionState == SessionState.PLAYING) {
                sessionCurTime += elapseTime;
                if (sessionCurTime >= sessionTotalTime) {
                    endSession();
                    // Returning here skips the remaining updates after the session has ended.
                    return;
                }
            }

            /*
             * Check if we are at the same position as previous update. If so, then proceed to continue
             * playing the voice line.
             */
            int newSessionPositionIndex = session.getPositionIndexAtTime(sessionCurTime);
            if (newSessionPositionIndex != requestedSessionPositionIndex) {
                requestedSessionPositionIndex = newSessionPositionIndex;
            }

            // A time that falls on no position (-1) leaves the current image and voice line in
            // place.
            if (curSessionPositionIndex != newSessionPositionIndex && newSessionPositionIndex != -1) {
                // New position encountered; update image and voice line. The position could be a move
                SessionMove position = session.getMoves().get(newSessionPositionIndex);
                Move curMove = null;
                Pose curPose;
                if (!position.isPose()) {
                    curMove = position.getMove();
                    curPose = curMove.getToPose();
                } else {
                    curPose = position.getPose();
                }

                // Get loader packet for the item: negative tags are poses, positive tags are moves
                int newItemTag = position.isPose() ? (position.getPose().getIndex() + 1) * -1 : position
                        .getMove().getIndex() + 1;
                LoaderPacket loaderPacket = newItem(newItemTag);

                if (loaderPacket != null) {
                    if (isWaitingOnLoaderThread) {
                        listener.showPoseImage();
                        isWaitingOnLoaderThread = false;
                    }

                    // Get the image
                    int imageResId;
                    if (curPose.isTwoSided()) {
                        Side side = position.getSide();
                        // For two-sided poses, any side other than RIGHT uses the left image.
                        if (side == Side.RIGHT) {
                            imageResId = loaderPacket.getImageR();
                        } else {
                            imageResId = loaderPacket.getImageL();
                        }
                    } else {
                        imageResId = loaderPacket.getImageR();
                    }

                    PointF nextOffset;
                    // A pose is shown at its own x offset; a move pans to the pose it leads to.
                    if (curMove == null) {
                        nextOffset = new PointF(curPose.getOffset(), POSE_VIEW_OFFSET_Y);
                    } else {
                        nextOffset = new PointF(curMove.getToPose().getOffset(), POSE_VIEW_OFFSET_Y);
                    }
                    // A missing drawable (resource id 0) shows the not-found image.
                    if (imageResId != 0) {
                        listener.setPoseImage(imageResId, nextOffset);
                    } else {
                        listener.setPoseImage(R.drawable.notfound, nextOffset);
                    }
                    listener.moveCameraPanOffset(nextOffset);

                    /*
                     * Get the necessary sound bites: the name of pose (before holding the pose), and sound
                     * instructions.
                     */
                    AudioBuffer name = loaderPacket.getPoseAudio();
                    List<SoundLine> instructions = loaderPacket.getPoseInstructionAudioArray();
                    List<SoundLine> moveNames = loaderPacket.getMoveAudioArray();
                    Breath breath = (curMove != null) ? curMove.getBreath() : Breath.NONE;
                    HoldPhrase holdPhraseType = position.getHoldPhrase();
                    boolean audibleCount = position.isAudibleCount();
                    DynamicState dynamicState = position.getDynamicState();
                    boolean dynamicStateHasChanged = false;
                    // The first position never counts as a dynamic state change because it has no
                    // previous position.
                    if (newSessionPositionIndex > 0) {
                        SessionMove prevPosition = session.getMoves().get(newSessionPositionIndex - 1);
                        if (position.getDynamicState() != prevPosition.getDynamicState()) {
                            dynamicStateHasChanged = true;
                        }
                    }
                	
                    voiceLine = new VoiceLine(context, name, moveNames, instructions, breath,
                            holdPhraseType, audibleCount, position.getDurationSeconds(), position.getSide(),
                            dynamicState, dynamicStateHasChanged,
                            curPose.getIndex());

                    // Wait for an audio buffer and image to be set before marking this as successful
                    curSessionPositionIndex = newSessionPositionIndex;
                } else {
                    // The image is hidden only on the first miss and shown again only on the first
                    // success, so the listener gets one call per change.
                    if (!isWaitingOnLoaderThread) {
                        listener.hidePoseImage();
                    }
                    isWaitingOnLoaderThread = true;
                }

                // There might be a next pose. If so, then load the next pose.
                int nextPositionIndex = newSessionPositionIndex + 1;
                if (nextPositionIndex < session.getMoves().size()) {
                    SessionMove nextPosition = session.getMoves().get(nextPositionIndex);
                    int nextTag = (nextPosition.isPose()) ? (nextPosition.getPose().getIndex() + 1) * -1
                            : nextPosition.getMove().getIndex() + 1;
                    // This preloads the audio buffers for the following position ahead of time;
                    // the returned packet is not kept.
                    newItem(nextTag);
                }
            }

            // If playing, update voice line voice and music
            if (sessionState == SessionState.PLAYING) {
                // Update voice line
                float startStopVolume = transitionTime / TRANSITION_FADE_TIME;
                if (poseManager.isMasterVoiceOn()) {
                    float voiceVolume = startStopVolume * poseManager.getMasterVoiceVolume();
                    // Voice timing is relative to the start of the current position, not to the
                    // session.
                    float curPoseTime = sessionCurTime - session.getStartTimeForPoseIndex(curSessionPositionIndex);
                    float[] playTime = new float[1];
                    playTime[0] = 0;
                    AudioBuffer voiceBuffer = (voiceLine != null) ? voiceLine.getAudioAtTime(curPoseTime, playTime) : null;

                    // A voice buffer is only started when it differs from the last one. While
                    // getAudioAtTime keeps returning the same buffer, it is not restarted on every
                    // update.
                    if (voiceBuffer != voiceAudioBuffer) {
                        // Start playing the new voice buffer when it differs from the current one
                        voiceAudioBuffer = voiceBuffer;
                        if (voiceAudioBuffer != null) {
                            // The stream id is kept so that jumps and stopAllSound can cut off the
                            // voice line that is playing.
                            voiceAudioBufferStreamId = audioBufferManager.play(voiceAudioBuffer, voiceVolume);
                        }
                    }
                }

                // Update music. See if the current index playing music is the same as what it needs to be
                if (poseManager.isMasterMusicOn()) {
                    int newMusicPeriod = session.getMusicPeriodAtTime(sessionCurTime);
                    if (curMusicPeriod != newMusicPeriod) {
                        // If both the previous and the new music entry are the same custom playlist,
                        // then do not restart the music
                        MusicEntry curMusicEntry = session.getMusicEntryForMusicPeriod(poseManager, curMusicPeriod);
                        MusicEntry newMusicEntry = session.getMusicEntryForMusicPeriod(poseManager, newMusicPeriod);
                        // Moving between two periods that use the same custom playlist leaves that
                        // playlist playing. Any other change stops and releases the current music
                        // before starting the new entry.
                        if (curMusicEntry == null || curMusicEntry.getType() != MusicEntry.Type.CUSTOM || newMusicEntry == null || newMusicEntry.getType() != MusicEntry.Type.CUSTOM || !Objects.equal(curMusicEntry.getCustomPlaylistId(), newMusicEntry.getCustomPlaylistId())) {
                        	if (playlist != null) {
	                            playlist.stopAndRelease();
	                            playlist = null;
                        	}
                        	if (musicPlayer != null) {
	                            musicPlayer.stop();
	                            musicPlayer.release();
	                            musicPlayer = null;
                        	}
                            currMusicVolume = -1f; // force it to change volume
                            
                        	if (newMusicEntry != null) {
	                            switch (newMusicEntry.getType()) {
	                                case CUSTOM:
	                                	startPlaylist(poseManager, newMusicEntry.getCustomPlaylistId());
	                                    break;
	
	                                case BUILTIN:
	                                	startMusic(poseManager, newMusicPeriod);
	                                    break;
	
	                                default:
	
	                            }
                        	}
                        }
                        // The period is recorded even when the music was kept or no entry exists,
                        // so this branch runs only once per period change.
                        curMusicPeriod = newMusicPeriod;
                    }

                    // Set the music volume
                    float volume = session.getMusicVolumeAtTime(sessionCurTime);
                    // For example, 0.75 factor × 0.5 fade × 1.0 session volume × 0.8 master gives
                    // 0.3.
                    float musicVolume = MUSIC_VOLUME_FACTOR * startStopVolume * volume * poseManager
                            .getMasterMusicVolume();
                    // currMusicVolume of -1 marks the volume as unknown, so the first update after
                    // music starts always applies a volume.
                    if (currMusicVolume != musicVolume) {
                        currMusicVolume = musicVolume;
                        if (musicPlayer != null) {
                            musicPlayer.setVolume(musicVolume, musicVolume);
                        }
                        if (playlist != null) {
                            playlist.setVolume(musicVolume);
                        }
                    }
                }
            }

            // Update the time remaining to the UI
            listener.setSessionTotalTime(sessionTotalTime, sessionCurTime);
        }
    }

    private void endSession() {
        sessionState = SessionState.ENDED;
        listener.sessionHasEnded(session);
        listener.setKeepScreenOn(false);
    }

    // ----------------------------------------
    // Timers and threads
    // ----------------------------------------
    private void startTimer() {
        // Start the timer as soon as view appears
        handler.removeCallbacks(message);
        handler.postDelayed(message, UPDATE_DELAY_MILLIS);
        timerRunning = true;
    }

    private void stopTimer() {
        handler.removeCallbacks(message);
        timerRunning = false;
    }

    private void startLoaderThread() {
        // Items are loaded synchronously in newItem
    }

    private void stopLoaderThread() {
        // Items are loaded synchronously in newItem
    }

    // ----------------------------------------
    // Private methods
    // ----------------------------------------
    private LoaderPacket newItem(int itemToLoad) {
        // itemToLoad is a 1-based indexing (so that it can represent negative values for pose index).
        // Obtain the pose or move that we should load
        PoseManager poseManager = PoseManager.getInstance(context);
        Move curMove = null;
        Pose curPose;
        // A positive tag is a move at index tag - 1, and a non-positive tag is a pose at index
        // -tag - 1. For example, tag -3 is pose 2 and tag 3 is move 2.
        if (itemToLoad > 0) {
            curMove = poseManager.getMoveAtIndex(itemToLoad - 1);
            curPose = curMove.getToPose();
        } else {
            curPose = poseManager.getPoseAtIndex(itemToLoad * -1 - 1);
        }

        // Get the image reference resource
        int imageR;
        int imageL;
        // One-sided poses use the same drawable for both sides. Two-sided poses use the "_l" and
        // "_r" variants.
        if (!curPose.isTwoSided()) {
            int imageResId = Resources.getResourceId(context, "drawable", "pose_" + curPose.getBaseName());
            imageL = imageR = imageResId;
        } else {
            imageL = Resources.getResourceId(context, "drawable", "pose_" + curPose.getBaseName() + "_l");
            imageR = Resources.getResourceId(context, "drawable", "pose_" + curPose.getBaseName() + "_r");
        }

        /* Get the audio reference (voice) name of the pose, so that we can mix the hold phrase with it */
        AudioBuffer curPoseAudioBuffer = null;
        // Pose-name audio is only loaded for poses with a base name that are not excluded from the
        // timeline. A missing resource uses the not-found audio.
        if (curPose.getBaseName() != null && !curPose.isExcludeFromTimeline()) {
            int poseNameId = Resources.getResourceId(context, "raw", "pose_names_py_" + curPose.getBaseName(), 0);
            if (poseNameId != 0) {
                curPoseAudioBuffer = new AudioBuffer(poseNameId);
            } else {
                curPoseAudioBuffer = poseManager.getNotFoundAudio();
            }
            audioBufferManager.load(curPoseAudioBuffer);
        }

        ArrayList<SoundLine> sounds = new ArrayList<>();
        for (SoundDescriptor sound : curPose.getSoundInstructionNames()) {
            AudioBuffer soundL = null;
            AudioBuffer soundR;

            // One-sided sounds load only the right buffer and leave the left one null.
            if (!curPose.isTwoSided()) {
                soundR = new AudioBuffer(sound.getSoundIdR());
                audioBufferManager.load(soundR);
            } else {
                soundL = new AudioBuffer(sound.getSoundIdL());
                soundR = new AudioBuffer(sound.getSoundIdR());
                audioBufferManager.load(soundL);
                audioBufferManager.load(soundR);
            }

            SoundLine soundLine = new SoundLine(soundR, soundL, curPose.isTwoSided());
            sounds.add(soundLine);
        }

        ArrayList<SoundLine> moveNames = new ArrayList<>();
        if (curMove != null) {
            for (SoundDescriptor sound : curMove.getSoundDescriptorArray()) {
                AudioBuffer soundL = null;
                AudioBuffer soundR;

                // Whether a move name has left and right versions depends on the target pose being
                // two-sided.
                if (!curPose.isTwoSided()) {
                    soundR = new AudioBuffer(sound.getSoundIdR());
                    audioBufferManager.load(soundR);
                } else {
                    soundL = new AudioBuffer(sound.getSoundIdL());
                    soundR = new AudioBuffer(sound.getSoundIdR());
                    audioBufferManager.load(soundL);
                    audioBufferManager.load(soundR);
                }

                SoundLine soundLine = new SoundLine(soundR, soundL, curPose.isTwoSided());
                moveNames.add(soundLine);
            }
        }

        return new LoaderPacket(imageR, imageL, curPoseAudioBuffer, sounds, moveNames);
    }

    public interface Listener {
        /*
         * The following are triggered by the view controller so you can update the UI for the progress
         * bar.
         */
        void setSessionTotalTime(float totalTime, float curTime);

        /*
         * The following are triggered by the view controller so you can update the UI for the background,
         * and needs to switch the background properly. It might make sense to add some fade to this.
         */
        void setBackgroundImage(int drawableId); // background

        void setPoseImage(int drawableId, PointF offset); // pose

        void setCameraPanOffset(PointF offset); // camera

        void moveCameraPanOffset(PointF offset); // camera motion

        void hidePoseImage(); // hide pose image while changing

        void showPoseImage(); // show pose image after changing

        /* Prevent screen from going to sleep */
        void setKeepScreenOn(boolean keep);

        /**
         * Indicate that the session has ended playing
         */
        void sessionHasEnded(Session session);
    }

    enum TransitionState {
        OUT,
        FADING_IN,
        IN,
        FADING_OUT
    }

    enum SessionState {
        PAUSED,
        PLAYING,
        ENDED
    }
}
