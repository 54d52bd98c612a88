/*
 * Loads the yoga content from XML assets (backgrounds, poses, moves and practices) into ordered
 * lists plus name-keyed maps, links each pose to its outgoing transition moves, and holds the
 * user's state: audio settings, music per period, in-progress session, history, karma, and the
 * locked, new and downloaded flags. The constructor's order matters. Moves resolve their poses by
 * name, so poses must be parsed first. loadUserDefaults sets flags on practices and backgrounds
 * that are found by name, so it runs after all parsing. getInstance builds the single instance
 * once and then reads each practice's session definition head. saveUserDefaults writes the same
 * preference keys that loadUserDefaults reads back. Pose thumbnails are loaded lazily on the first
 * thumbnail request and dropped by unloadPoseThumbnailImages.
 */
package com.pelvevik.yoga.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.types.Breath;
import com.pelvevik.yoga.model.types.CategoryType;
import com.pelvevik.yoga.model.types.DifficultyType;
import com.pelvevik.yoga.model.types.DurationType;
import com.pelvevik.yoga.model.types.KarmaAction;
import com.pelvevik.yoga.model.types.MusicPeriod;
import com.pelvevik.yoga.model.types.ProgramType;
import com.pelvevik.yoga.model.types.Side;
import com.pelvevik.yoga.model.types.SubCategoryType;
import com.pelvevik.yoga.util.Objects;
import com.pelvevik.yoga.util.Parse;
import com.pelvevik.yoga.util.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The pose manager is a singleton instance that is the model for all the yoga data - session defs, poses, moves,
 * practices.  It binds to all the resources in the XML files and exposes notable data to players of the game.
 */
public class PoseManager {

	/**
	 * Written under the "version" key by saveUserDefaults; on load, a saved value of 1 or lower
	 * (with no saved karma) triggers the one-time karma grant.
	 */
	private static final int CURRENT_VERSION_NUMBER = 2;
    /**
     * Stays null until the first getInstance call, which creates it; every later call returns this
     * same object.
     */
    private static PoseManager INSTANCE = null; // a singleton instance
    /**
     * Practices in file order; parsePractices fills this list and practicesDictionary together, so
     * a later duplicate name replaces the earlier entry in the map but both stay in the list.
     */
    private final ArrayList<Practice> practices = new ArrayList<Practice>();
    private final HashMap<String, Practice> practicesDictionary = new HashMap<String, Practice>();
    /**
     * Keyed by practice name and filled only by readSessionDefinitions, so lookups return null
     * until that has run.
     */
    private final HashMap<String, SessionDefinitionHead> sessionDefinitionHeads = new HashMap<String, SessionDefinitionHead>();
    /**
     * Backgrounds in file order; getBackground falls back to element 0 of this list for unknown
     * names.
     */
    private final ArrayList<Background> backgrounds = new ArrayList<Background>();
    private final HashMap<String, Background> backgroundsDictionary = new HashMap<String, Background>();
    /**
     * List position equals the index passed to each Pose's constructor, so getPoseAtIndex(i),
     * instructionPlayCounts[i] and the thumbnail arrays all refer to the same pose.
     */
    private final ArrayList<Pose> poses = new ArrayList<Pose>();
    private final HashMap<String, Pose> posesDictionary = new HashMap<String, Pose>();
    /**
     * Holds only moves that passed the checks in parseMoves; their indices count accepted moves
     * only, so positions here match Move indices.
     */
    private final ArrayList<Move> moves = new ArrayList<Move>();
    private final HashMap<String, Move> movesDictionary = new HashMap<String, Move>();
    /**
     * Fixed voice prompts, each bound to a raw audio resource id when the manager is constructed.
     */
    private final AudioBuffer inhaleAudio = new AudioBuffer(R.raw.general_inhale);
    private final AudioBuffer exhaleAudio = new AudioBuffer(R.raw.general_exhale);
    private final AudioBuffer inhaleSoundAudio = new AudioBuffer(R.raw.general_inhale_sound);
    private final AudioBuffer exhaleSoundAudio = new AudioBuffer(R.raw.general_exhale_sound);
    private final AudioBuffer holdAudio = new AudioBuffer(R.raw.general_hold);
    private final AudioBuffer restAudio = new AudioBuffer(R.raw.general_rest);
    private final AudioBuffer softenAudio = new AudioBuffer(R.raw.general_soften);
    private final AudioBuffer forAudio = new AudioBuffer(R.raw.general_for);
    private final AudioBuffer dynamicStateGoingSilentAudio = new AudioBuffer(R.raw.general_dynamic_state_going_silent);
    private final AudioBuffer notFoundAudio = new AudioBuffer(R.raw.general_not_found);
    /**
     * Spoken digits 1 to 9, stored at index digit - 1 for getAudioForNumber.
     */
    private final AudioBuffer[] numbersDigitsAudio = new AudioBuffer[]{
		    new AudioBuffer(R.raw.numbers_number_1), new AudioBuffer(R.raw.numbers_number_2),
		    new AudioBuffer(R.raw.numbers_number_3), new AudioBuffer(R.raw.numbers_number_4),
		    new AudioBuffer(R.raw.numbers_number_5), new AudioBuffer(R.raw.numbers_number_6),
		    new AudioBuffer(R.raw.numbers_number_7), new AudioBuffer(R.raw.numbers_number_8),
		    new AudioBuffer(R.raw.numbers_number_9)};
	/**
	 * Spoken decades 10 to 100, stored at index (number / 10) - 1, so 100 sits at index 9.
	 */
	private final AudioBuffer[] numbersDecadesAudio = new AudioBuffer[]{
			new AudioBuffer(R.raw.numbers_number_10), new AudioBuffer(R.raw.numbers_number_20),
			new AudioBuffer(R.raw.numbers_number_30), new AudioBuffer(R.raw.numbers_number_40),
			new AudioBuffer(R.raw.numbers_number_50), new AudioBuffer(R.raw.numbers_number_60),
			new AudioBuffer(R.raw.numbers_number_70), new AudioBuffer(R.raw.numbers_number_80),
			new AudioBuffer(R.raw.numbers_number_90), new AudioBuffer(R.raw.numbers_number_100)};
	/**
	 * These initial values are replaced in loadUserDefaults, which uses the same values as
	 * defaults when nothing was saved.
	 */
	private boolean masterVoiceOn = true;
    private float masterVoiceVolume = 0.5f;
    private boolean masterMusicOn = true;
    private float masterMusicVolume = 0.5f;
	private final MusicSetting[] musicSettingPerMusicPeriod = new MusicSetting[MusicPeriod.values().length]; // one entry per MusicPeriod value
    /**
     * getCompletedPracticeSettings depends on this order because it scans from the end;
     * loadUserDefaults replaces the list object rather than clearing it.
     */
    private ArrayList<HistoryEntry> historyEntries = new ArrayList<HistoryEntry>(); // ordered in time from oldest to newest
    private boolean isLicenseAgreementAgreed = false;
    /**
     * Cached by getNotFoundImage on first use; it also stands in for thumbnails that cannot be
     * resolved.
     */
    private Drawable notFoundImage;
    /**
     * Parallel to poses, one drawable per pose index; null means not loaded, and
     * loadPoseThumbnailImages fills both arrays together.
     */
    private ArrayList<Drawable> poseThumbnailImageRightArray;
    private ArrayList<Drawable> poseThumbnailImageLeftArray;
    private long inProgressSessionCreationDate = 0; // used to determine if saved sessions are out of date and should be discarded
    /**
     * -1.0f is the cleared value set by clearInProgressSessionDescription; the constructor's
     * staleness check compares against exactly that value.
     */
    private float inProgressSessionCurrentTime = -1.0f; // if positive, indicates that a session is in progress but has been saved
    private float inProgressSessionElapsedTime = -1.0f; // if positive, indicates that a session is in progress but has been saved
    private SessionDescription inProgressSessionDescription = null;
    /**
     * Raised by grantKarmaPoints, lowered by chargeKarmaPoints and always written on save.
     */
    private int karmaPoints = 0;
    private final EnumSet<KarmaAction> karmaActionsPerformed = EnumSet.noneOf(KarmaAction.class); // used to prevent user from double-earning karma
    /**
     * Saved with the key prefix "historyEntry", while completed history entries use an empty
     * prefix, so the two sets do not collide in preferences.
     */
    private final HashMap<String, HistoryEntry> startedPracticeHistoryEntries =
		    new HashMap<String, HistoryEntry>(); // started practice settings keyed by practice name
	/**
	 * Set to true in the constructor; when false, the getter reports 255 for every pose and
	 * increments are ignored.
	 */
	private boolean instructionPlayCountsEnabled;
	private int[] instructionPlayCounts; // one play count per pose index

	/**
	 * The first call constructs the manager, which parses all XML and loads preferences, and then
	 * reads session definitions, which needs the practices list already filled. Later calls ignore
	 * the context argument and return the cached instance.
	 */
	public static PoseManager getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new PoseManager(context);
			INSTANCE.readSessionDefinitions(context);
		}
		return INSTANCE;
	}

	/**
	 * The parse order is required: parseMoves looks poses up by name, and loadUserDefaults looks
	 * practices and backgrounds up by name to restore their flags.
	 */
	private PoseManager(Context context) {
		parseBackgrounds(context);
		parsePoses(context);
		parseMoves(context);
		parsePractices(context);
		// For each pose, gathers the moves whose fromPose is that exact object, keyed by
		// destination pose name. Identity comparison works because parseMoves took both poses from
		// the same posesDictionary. If two moves share a source and destination, the later one in
		// the moves list wins the map slot. The cost is poses times moves.
		for (Pose pose : poses) {
			HashMap<String, Move> movesForPose = null;
			for (Move move : moves) { // add to poses transition moves if they exist
				if (pose == move.getFromPose()) {
					if (movesForPose == null) { // create on demand
						movesForPose = new HashMap<String, Move>();
					}
					Pose toPose = move.getToPose();
					String name = toPose.getName();
					movesForPose.put(name, move);
				}
			}
			// Poses with no outgoing move never get a map, which is why
			// getMoveFromPoseNameToPoseName checks for a null moves map.
			if (movesForPose != null && movesForPose.isEmpty() == false) {
				// we found transitions for this pose, update pose with the map
				pose.setMoves(movesForPose);
			}
		}

		// Defaults for the first four music periods; loadUserDefaults then rebuilds every entry
		// from saved preferences, with DEFAULT as the fallback type.
		musicSettingPerMusicPeriod[0] =
				new MusicSetting(MusicSetting.Type.DEFAULT, null);
		musicSettingPerMusicPeriod[1] =
				new MusicSetting(MusicSetting.Type.DEFAULT, null);
		musicSettingPerMusicPeriod[2] =
				new MusicSetting(MusicSetting.Type.DEFAULT, null);
		musicSettingPerMusicPeriod[3] =
				new MusicSetting(MusicSetting.Type.DEFAULT, null);
		instructionPlayCountsEnabled = true;
		// Sized after parsing so that each pose index has a counter; if pose parsing failed, the
		// array has length zero.
		instructionPlayCounts = new int[poses.size()];
		// Besides practices, the backgrounds must also be parsed by now, because their unlocked
		// and new flags are restored here by name.
		loadUserDefaults(context); // Practices list needs to be loaded first

		// validate the session in progress is not in the far past (12 hours)
		if (inProgressSessionCurrentTime != -1.0f && inProgressSessionDescription != null) {
			long timeNow = System.currentTimeMillis();
			float elapsedTimeInHours =
					((float)(timeNow - inProgressSessionCreationDate)) / 1000.0f / 60.0f / 60.0f;
			float MAX_NUM_HOURS_TO_WAIT = 12.0f;
			if (elapsedTimeInHours > MAX_NUM_HOURS_TO_WAIT) {

				// just discard this, it's not current anymore
				inProgressSessionDescription = null;
			}
		}

		// Reports how many items each parse produced; a count of zero points to a missing or
		// unparseable asset file.
		Log.i("PoseManager", "Number of backgrounds: " + backgrounds.size());
		Log.i("PoseManager", "Number of practices: " + practices.size());
		Log.i("PoseManager", "Number of poses: " + poses.size());
		Log.i("PoseManager", "Number of moves: " + moves.size());
    }

	/**
	 * Returns the internal list itself, so any change a caller makes alters the manager's pose
	 * order and indices.
	 */
	public List<Pose> getPoses() {
		return poses;
	}

	public ArrayList<Practice> getPractices() {
		return practices;
	}

	public float getInProgressSessionCurrentTime() {
        return inProgressSessionCurrentTime;
    }

	public void setInProgressSessionCurrentTime(float inProgressSessionCurrentTime) {
        this.inProgressSessionCurrentTime = inProgressSessionCurrentTime;
    }

	public float getInProgressSessionElapsedTime() {
        return inProgressSessionElapsedTime;
    }

	public void setInProgressSessionElapsedTime(float inProgressSessionElapsedTime) {
        this.inProgressSessionElapsedTime = inProgressSessionElapsedTime;
    }

	public SessionDescription getInProgressSessionDescription() {
        return inProgressSessionDescription;
    }

	/**
	 * Returns the live list; additions made through addHistoryEntry show up in it directly.
	 */
	public List<HistoryEntry> getHistoryEntries() {
        return historyEntries;
    }

	public boolean isMasterVoiceOn() {
        return masterVoiceOn;
    }

	public void setMasterVoiceOn(boolean masterVoiceOn) {
        this.masterVoiceOn = masterVoiceOn;
    }

	public float getMasterVoiceVolume() {
        return masterVoiceVolume;
    }

	public void setMasterVoiceVolume(float masterVoiceVolume) {
        this.masterVoiceVolume = masterVoiceVolume;
    }

	public boolean isMasterMusicOn() {
        return masterMusicOn;
    }

	public void setMasterMusicOn(boolean masterMusicOn) {
        this.masterMusicOn = masterMusicOn;
    }

	public float getMasterMusicVolume() {
        return masterMusicVolume;
    }

	public void setMasterMusicVolume(float masterMusicVolume) {
        this.masterMusicVolume = masterMusicVolume;
    }

	public AudioBuffer getInhaleAudio() {
        return inhaleAudio;
    }

	public AudioBuffer getExhaleAudio() {
        return exhaleAudio;
    }

	public AudioBuffer getInhaleSoundAudio() {
		return inhaleSoundAudio;
	}

	public AudioBuffer getExhaleSoundAudio() {
		return exhaleSoundAudio;
	}

	public AudioBuffer getHoldAudio() {
        return holdAudio;
    }

	public AudioBuffer getRestAudio() {
        return restAudio;
    }

	public AudioBuffer getSoftenAudio() {
        return softenAudio;
    }

	public AudioBuffer getForAudio() {
        return forAudio;
    }

	public AudioBuffer getDynamicStateGoingSilentAudio() {
		return dynamicStateGoingSilentAudio;
	}

	public AudioBuffer getNotFoundAudio() {
        return notFoundAudio;
    }

	/**
	 * Loaded once from R.drawable.notfound using the first caller's context and reused afterwards.
	 */
	public Drawable getNotFoundImage(Context context) {
        if (notFoundImage == null) {
			notFoundImage = context.getResources().getDrawable(R.drawable.notfound);
        }
        return notFoundImage;
    }


    public int getKarmaPoints() {
        return karmaPoints;
    }


    /**
     * Reads the session definitions and caches information parsed from files.  In particular, reads the
     * session definition head information of each practice.
     */
    public void readSessionDefinitions(Context context) {
		// Loads "<practiceName>.session" for each practice (for example "ocean" gives
		// "ocean.session") and keeps only its head, keyed by practice name. Calling this again
		// overwrites the existing entries.
		for (Practice practice : practices) {
			SessionDefinition def = SessionDefinition.loadXML(context, practice.getName() + ".session", false);
			sessionDefinitionHeads.put(practice.getName(), def.getHead());
		}
	}


    /**
     * Returns null for an unknown practice name, or if readSessionDefinitions has not run yet.
     */
    public SessionDefinitionHead getSessionDefinitionHead(final String practiceName) {
        return sessionDefinitionHeads.get(practiceName);
    }

	// very fast, consider using this everywhere you can
	public Pose getPoseAtIndex(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to poses.size() - 1.
		return poses.get(index);
	}
	public Move getMoveAtIndex(int index) {
		return moves.get(index);
	}

	/**
	 * Looks the pose up by its name attribute; returns null when no parsed pose has that name.
	 */
	public Pose getPose(String name) {
        return posesDictionary.get(name);
    }

	public Move getMove(String name) {
        return movesDictionary.get(name);
    }

	public Practice getPractice(String name) {
        return practicesDictionary.get(name);
    }

	/**
	 * Compares case-insensitively against each practice's product id in file order and returns the
	 * first match; returns null for a null id or when nothing matches.
	 */
	public Practice getPracticeForProductIdentifier(String productIdentifier) {
        Practice result = null;
        if (productIdentifier != null) {
			for (Practice practice : practices) {
                if (productIdentifier.equalsIgnoreCase(practice.getProductID())) {
                    result = practice;
                    break;
                }
            }
        }
        return result;
    }

	public Background getBackground(String name) {
        // An unknown name such as "Missing" gives backgrounds.get(0); the result is null only if
        // no backgrounds were parsed.
        Background background = backgroundsDictionary.get(name);
        if (background == null && backgrounds.size() > 0) {
            background = backgrounds.get(0); // background not found, use first available background
        }
        return background;
    }

	/**
	 * Utility method to get a move from a poseNameA to a poseNameB by looking up the matching pose
	 * in the moves map of the pose.
	 *
	 * @param fromPoseName source pose
	 * @param toPoseName target pose
	 * @return the move, or null if there is none
	 */
	public Move getMoveFromPoseNameToPoseName(String fromPoseName, String toPoseName) {
		// Uses the per-pose move map built in the constructor, so the result is null when the
		// source pose is unknown, has no outgoing moves, or has no move to that target.
		Move result = null;
		Pose pose = getPose(fromPoseName);
		if (pose != null) {
			Map<String, Move> moves = pose.getMoves();
			if (moves != null) {
				result = moves.get(toPoseName);
			}
		}
		return result;
	}

	public void loadInProgressSessionDescription(SessionDescription newSessionDescription) {
        // Set the in-progress session to the description parameter, if not already set
        if (inProgressSessionDescription != newSessionDescription) {
            inProgressSessionDescription = newSessionDescription;

            // save off the creation date
            inProgressSessionCreationDate = System.currentTimeMillis();
            inProgressSessionCurrentTime = 0.0f;
            inProgressSessionElapsedTime = 0.0f;
        }
    }


	/**
	 * Returns every in-progress field to its "no session" value: a null description, a zero
	 * creation date and -1.0f times.
	 */
	public void clearInProgressSessionDescription() {
        inProgressSessionDescription = null;
        inProgressSessionCreationDate = 0;
        inProgressSessionCurrentTime = -1.0f;
        inProgressSessionElapsedTime = -1.0f;
    }

	/**
	 * Checks only the description, which the constructor's 12-hour staleness check may already
	 * have cleared.
	 */
	public boolean hasSession() {
        return inProgressSessionDescription != null;
    }

	public MusicSetting getMusicSettingForMusicPeriod(int musicPeriodIndex) {
		// Any out-of-range index, such as -1 or the array length, falls back to the setting for
		// period 0.
		if (musicPeriodIndex >= 0 && musicPeriodIndex < musicSettingPerMusicPeriod.length) {
			return musicSettingPerMusicPeriod[musicPeriodIndex];
		} else {
			return musicSettingPerMusicPeriod[0];
		}
	}

	public AudioBuffer getAudioForNumber(int numToSpeak) {
		AudioBuffer audio = null;
		// Returns one clip per call and null outside 1 to 100. For example, 7 gives digit 7 and
		// index 6 (number_7); 30 gives digit 0, then 30 / 10 = 3 and index 2 (number_30); 100
		// gives 10 and index 9; 25 gives digit 5 and only the number_5 clip.
		if (numToSpeak > 0 && numToSpeak <= 100) {
			int digit = numToSpeak % 10;
			if (digit != 0) { // number digits 1 - 9
				audio = numbersDigitsAudio[digit - 1]; // digit may be 1, 2, 3 ... 9
			} else { // number is decade, like 10, 20, ... 100
				digit = numToSpeak / 10;
				audio = numbersDecadesAudio[digit - 1]; // may be 1 to 10 decades 10, 20, ... 100
			}
		}
		return audio;
	}

	public boolean isLicenseAgreementAgreed() {
		return isLicenseAgreementAgreed;
	}

	public void setLicenseAgreementAgreed(boolean licenseAgreementAgreed) {
		isLicenseAgreementAgreed = licenseAgreementAgreed;
	}

	/**
	 * Appends at the end, which keeps the list ordered from oldest to newest.
	 */
	public void addHistoryEntry(HistoryEntry historyEntry) {
        historyEntries.add(historyEntry);
    }

	/**
	 * Saves a string list as a size entry plus one entry per index.
	 * Read back with loadUserDefaultsStringList.
	 *
	 * @param prefs
	 * @param name
	 * @param list
	 */
	private void saveUserDefaultsStringList(SharedPreferences.Editor prefs,
		     String name, List<String> list) {
		// For example, ["a", "b"] under "unlockedPracticeNames" writes unlockedPracticeNames_size
		// = 2, unlockedPracticeNames0 = "a" and unlockedPracticeNames1 = "b". Higher-numbered keys
		// left over from a longer earlier list are not removed, but they are ignored because
		// reading stops at the stored size.
		prefs.putInt(name + "_size", list.size());
		int index = 0;
		for (String s : list) {
			prefs.putString(name + index, s);
			index++;
		}
	}

	private List<String> loadUserDefaultsStringList(SharedPreferences prefs,
		     String name) {
		// A missing size key reads as 0 and gives an empty list; a missing element reads as "",
		// which then matches no practice or background name.
		int size = prefs.getInt(name + "_size", 0);
		List<String> list = new ArrayList<String>(size);
		for (int i = 0; i < size; ++i) {
			list.add(prefs.getString(name + i, ""));
		}
		return list;
	}

	private void loadUserDefaults(Context context) {
        // Reads from the application's default SharedPreferences, the same store that
        // saveUserDefaults writes to.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// saved user version
		int version = prefs.getInt("version", -1);

        // license agreement
        isLicenseAgreementAgreed = prefs.getBoolean("licenseAgreementAgreed", false);

        // audio settings
        masterVoiceOn = prefs.getBoolean("voiceOn", true);
        masterMusicOn = prefs.getBoolean("musicOn", true);
        masterVoiceVolume = prefs.getFloat("voiceVolume", 0.5f);
        masterMusicVolume = prefs.getFloat("musicVolume", 0.5f);

        int numMusicPeriods = MusicPeriod.values().length;
        for (int i = 0; i < numMusicPeriods; ++i) {
            // Each period is rebuilt from its own indexed keys, with MusicSetting.Type.DEFAULT
            // given to Parse.valueOf as the fallback and a null playlist URI when none was saved.
            MusicSetting.Type type = Parse.valueOf(MusicSetting.Type.class, prefs.getString("musicEntryType" + i, null), MusicSetting.Type.DEFAULT);
            String customPlaylistUri = prefs.getString("musicEntryCustomPlaylistUri" + i, null);
            musicSettingPerMusicPeriod[i] = new MusicSetting(type, customPlaylistUri);
        }

        // in-progress session
        if (prefs.getBoolean("sessionInProgress", false)) {
			inProgressSessionDescription = new SessionDescription();
            inProgressSessionCreationDate = prefs.getLong("sessionCreationDate", 0);
            inProgressSessionCurrentTime = prefs.getFloat("sessionCurrentTime", 0.0f);
            inProgressSessionElapsedTime = prefs.getFloat("sessionElapsedTime", 0.0f);

			String practiceName = prefs.getString("sessionPracticeName", null);
			if (practiceName == null) { // no practice name saved, derive it from the saved program option
				// Older saves stored a ProgramType rather than a practice name; when that is also
				// absent, OCEAN is used and its getName supplies the practice name.
				ProgramType programType =
						Parse.valueOf(ProgramType.class, prefs.getString("sessionProgramOption", null), ProgramType.OCEAN);
				practiceName = programType.getName();
			}

            DurationType durationType = Parse.valueOf(DurationType.class, prefs.getString("sessionTimeOption", null), DurationType.SHORT);
            DifficultyType difficultyType = Parse.valueOf(DifficultyType.class, prefs.getString("sessionDifficultyOption", null), DifficultyType.BEGINNER);
            // An absent background falls back to "Ocean", and an absent repetition count to -1.
            String backgroundName = prefs.getString("sessionBackgroundName", "Ocean");
			int repetitionCount = prefs.getInt("sessionRepetitionOption", -1);

            inProgressSessionDescription.setPracticeName(practiceName);
            inProgressSessionDescription.setTimeOption(durationType);
            inProgressSessionDescription.setDifficultyOption(difficultyType);
            inProgressSessionDescription.setBackgroundName(backgroundName);
			inProgressSessionDescription.setRepetitionOption(repetitionCount);
        }

        // loop over the number of history entries, reading each in turn

        int len = prefs.getInt("historyEntries", 0);
        historyEntries = new ArrayList<HistoryEntry>(len);
        for (int i = 0; i < len; ++i) {
            HistoryEntry historyEntry = new HistoryEntry(context, prefs, "", i);
            historyEntries.add(historyEntry);
        }

        // load up each of the practices that were in the started state when we were saved off
		len = prefs.getInt("startedPractice_historyEntries", 0);
		startedPracticeHistoryEntries.clear();
		for (int i = 0; i < len; ++i) {
			String practiceName = prefs.getString("startedPractice_historyEntryPracticeName" + i, null);
			if (practiceName != null) {
				HistoryEntry historyEntry = new
						HistoryEntry(context, prefs, "historyEntry", i);
				startedPracticeHistoryEntries.put(practiceName, historyEntry);
			}
		}

        // karma points
        if (prefs.contains("karmaPoints")) {
            karmaPoints = prefs.getInt("karmaPoints", 0);
		} else if (version != -1 && version <= 1) { // one-time grant for data saved by version 1 or earlier
			if (karmaPoints == 0) { // this will be zero when the karmaPoints were not saved
				karmaPoints = 9;
			}
        }

        // unlocked practices
        for (String practiceName : this.loadUserDefaultsStringList(prefs,
			     "unlockedPracticeNames")) {
            Practice practice = getPractice(practiceName);
            if (practice != null) {
                practice.setLocked(false);
            }
        }

		// downloaded practice sessions
		for (String practiceName : this.loadUserDefaultsStringList(prefs,
			     "downloadedPracticeNames")) {
			Practice practice = getPractice(practiceName);
			if (practice != null) {
				practice.setDownloaded(true);
			}
		}

		// practices that have been marked this way
		for (String practiceName : this.loadUserDefaultsStringList(prefs,
			     "newPracticeNames")) {
			Practice practice = getPractice(practiceName);
			if (practice != null) {
				practice.setNew(true);
			}
		}

        // unlocked backgrounds
        for (String backgroundName : this.loadUserDefaultsStringList(prefs, "unlockedBackgroundNames")) {
            Background background = backgroundsDictionary.get(backgroundName);
            if (background != null) {
                background.setLocked(false);
            }
        }

		// backgrounds that have been marked this way
		for (String backgroundName : this.loadUserDefaultsStringList(prefs, "newBackgroundNames")) {
			Background background = backgroundsDictionary.get(backgroundName);
			if (background != null) {
				background.setNew(true);
			}
		}

        // karma actions, gracefully fail if we can't parse something back into an action
		for (String actionStr : loadUserDefaultsStringList(prefs, "performedKaramaActionsNames")) {
            try {
                KarmaAction karmaAction = Parse.valueOf(KarmaAction.class, actionStr);
                if (karmaAction != null) {
                    karmaActionsPerformed.add(karmaAction);
                }
            }
            catch (IllegalArgumentException ex) {
                Log.e("PoseManager", "No such KarmaAction", ex);
            }
        }
    }

	public void saveUserDefaults(Context context) {
        // Writes every key that loadUserDefaults reads, in one editor that is committed at the
        // end.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

		prefs.putInt("version", CURRENT_VERSION_NUMBER); // current version

        // license agreement
        prefs.putBoolean("licenseAgreementAgreed", isLicenseAgreementAgreed);

        // audio settings
        prefs.putBoolean("voiceOn", masterVoiceOn);
        prefs.putBoolean("musicOn", masterMusicOn);
        prefs.putFloat("voiceVolume", masterVoiceVolume);
        prefs.putFloat("musicVolume", masterMusicVolume);

        int numMusicPeriods = MusicPeriod.values().length;
        for (int i = 0; i < numMusicPeriods; ++i) {
            MusicSetting musicSetting = musicSettingPerMusicPeriod[i];
            // A null setting is stored as a null type and URI; loading then falls back to the
            // DEFAULT type.
            prefs.putString("musicEntryType" + i, musicSetting == null ? null : musicSetting.getType().toString());
            prefs.putString("musicEntryCustomPlaylistUri" + i, musicSetting == null ? null : musicSetting.getCustomPlaylistId());
        }

        // in-progress session state
        if (inProgressSessionDescription != null) {
            prefs.putBoolean("sessionInProgress", true);
            prefs.putLong("sessionCreationDate", inProgressSessionCreationDate);
            prefs.putFloat("sessionCurrentTime", inProgressSessionCurrentTime);
            prefs.putFloat("sessionElapsedTime", inProgressSessionElapsedTime);
            prefs.putString("sessionPracticeName", inProgressSessionDescription.getPracticeName());
            // The duration and difficulty are stored as their toString text and read back through
            // Parse.valueOf with the matching enum class.
            prefs.putString("sessionTimeOption", inProgressSessionDescription.getTimeOption().toString());
			prefs.putInt("sessionRepetitionOption", inProgressSessionDescription.getRepetitionOption());
			prefs.putString("sessionDifficultyOption", inProgressSessionDescription.getDifficultyOption().toString());
            prefs.putString("sessionBackgroundName", inProgressSessionDescription.getBackgroundName());
        } else {
            prefs.putBoolean("sessionInProgress", false);
        }

        // loop over history entries and save off each one
        prefs.putInt("historyEntries", historyEntries.size());
		for (int i = 0; i < historyEntries.size(); ++i) {
            HistoryEntry historyEntry = historyEntries.get(i);
			historyEntry.save(prefs, "", i); // put history entries with prefix empty
        }

		// save all the started performance settings for each of the sessions
		// note that sessions are stored by .name
		int numSessions = startedPracticeHistoryEntries.size();
		prefs.putInt("startedPractice_historyEntries", numSessions);
		int index = 0;
		// The key order follows HashMap iteration, so the stored indices may differ from one save
		// to the next; loading does not depend on them because entries are keyed by practice name.
		Set<String> keys = startedPracticeHistoryEntries.keySet();
		for (String practiceName : keys) {
			prefs.putString("startedPractice_historyEntryPracticeName" + index, practiceName);

			HistoryEntry historyEntry = startedPracticeHistoryEntries.get(practiceName);
			historyEntry.save(prefs, "historyEntry", index);

			index++;
		}

        // karma points
        prefs.putInt("karmaPoints", karmaPoints);

        // unlocked practices
        List<String> unlockedPracticeElements = new ArrayList<String>();
		for (Practice practice : practices) {
            if (practice.isLocked() == false) {
                unlockedPracticeElements.add(practice.getName());
            }
        }
        saveUserDefaultsStringList(prefs, "unlockedPracticeNames", unlockedPracticeElements);

		// downloaded practice sessions
		List<String> downloadedElements = new ArrayList<String>();
		for (Practice practice : practices) {
			if (practice.isDownloaded()) {
				downloadedElements.add(practice.getName());
			}
		}
		saveUserDefaultsStringList(prefs, "downloadedPracticeNames", downloadedElements);

		// new practices that have not yet been marked
		List<String> newPracticeElements = new ArrayList<String>();
		for (Practice practice : practices) {
			if (practice.isNew()) {
				newPracticeElements.add(practice.getName());
			}
		}
		saveUserDefaultsStringList(prefs, "newPracticeNames", newPracticeElements);

		// unlocked backgrounds
		List<String> unlockedBackgroundElements = new ArrayList<String>();
		for (Background background : backgrounds) {
			if (background.isLocked() == false) {
				unlockedBackgroundElements.add(background.getName());
			}
		}
		saveUserDefaultsStringList(prefs, "unlockedBackgroundNames", unlockedBackgroundElements);

		// backgrounds that have not yet been marked
		List<String> newBackgroundElements = new ArrayList<String>();
		for (Background background : backgrounds) {
			if (background.isNew()) {
				newBackgroundElements.add(background.getName());
			}
		}
		saveUserDefaultsStringList(prefs, "newBackgroundNames", newBackgroundElements);

        // karma actions
		List<String> karmaElements = new ArrayList<String>();
        for (KarmaAction action : karmaActionsPerformed) {
			karmaElements.add(action.toString());
        }
        // The key spelling must stay identical to the one read in loadUserDefaults.
        saveUserDefaultsStringList(prefs, "performedKaramaActionsNames", karmaElements);

        prefs.apply(); // asynchronous write
    }


    //==============================================================================================
    // Localization Methods
	public static String getLocalizedNameForPractice(Context context, Practice practice) {
		// Reads the string resource "<practiceName>_name"; for example, practice "ocean" uses
		// "ocean_name".
		return getLocalizedStringForPractice(context, practice.getName(), "name");
	}

	public static String getLocalizedNameForPracticeName(Context context, String practiceName) {
		return getLocalizedStringForPractice(context, practiceName, "name");
	}

	/**
	 * Same lookup as getLocalizedNameForPractice, but returns the resource id instead of the text.
	 */
	public static int getLocalizedNameIdForPractice(Context context, Practice practice) {
		return getLocalizedIdForPractice(context, practice.getName(), "name");
	}
	public static String getLocalizedTitleForPractice(Context context, Practice practice) {
		return getLocalizedStringForPractice(context, practice.getName(), "title");
	}
	public static int getLocalizedTitleIdForPractice(Context context, Practice practice) {
		return getLocalizedIdForPractice(context, practice.getName(), "title");
	}
	public static String getLocalizedDescriptionForPractice(Context context, Practice practice) {
		return getLocalizedStringForPractice(context, practice.getName(), "description");
	}

	public static int getLocalizedDescriptionIdForPractice(Context context, Practice practice) {
		return getLocalizedIdForPractice(context, practice.getName(), "description");
	}

	private static int getLocalizedIdForPractice(Context context, String practiceName, String localizedString) {
		// Builds the resource name "<practiceName>_<suffix>" and resolves it through
		// Resources.getResourceId with resource type "string".
		return Resources.getResourceId(context, "string", practiceName + "_" + localizedString);
	}

	private static String getLocalizedStringForPractice(Context context, String practiceName,
	                                                    String localizedString) {
		// Resolves the id first and then loads the text in the context's current locale.
		return context.getResources().getString(getLocalizedIdForPractice(context, practiceName,
			           localizedString));
	}

	public static String getLocalizedStringForDurationType(Context context, DurationType durationType) {
		// Performs no resource lookup and ignores the context; the text is the enum's own
		// toString.
		return durationType.toString();
	}

	public void clearInstructionPlayCounts() {
		// Resets every pose's counter to zero; the array length stays equal to the pose count.
		Arrays.fill(instructionPlayCounts, 0);
	}

	public int getInstructionPlayCountForPoseIndex(int poseIndex) {
		int result;
		if (instructionPlayCountsEnabled == false) {
			// 255 is returned whenever counting is disabled, regardless of the pose index, so no
			// index check is made on that path.
			result = 255; // some arbitrarily high number that guarantees we can never and will
			// never attempt to play the name of this pose
		} else {
			result = instructionPlayCounts[poseIndex];
		}
		return result;
	}

	/**
	 * Counts only while counting is enabled; an index outside the pose range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void incrementInstructionPlayCountForPoseIndex(int poseIndex) {
		if (instructionPlayCountsEnabled) {
			instructionPlayCounts[poseIndex] += 1;
		}
	}

	public String getAppVersionNumberString(Context context) {
		// "***" is what remains when the package lookup throws NameNotFoundException, which is
		// caught and ignored.
		String version = "***"; // default
		try {
			PackageInfo pinfo =
					context.getPackageManager().getPackageInfo("com.pelvevik.yoga", 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	private void loadPoseThumbnailImages(Context context) {
		// Both arrays must be non-null to skip loading; otherwise both are rebuilt from scratch.
		if (poseThumbnailImageRightArray != null && poseThumbnailImageLeftArray != null) {
			return; // presumably this is already loaded into memory
		}
		// we have not loaded this yet, so go forth and load
		poseThumbnailImageRightArray =
				new ArrayList<Drawable>(150);
		poseThumbnailImageLeftArray =
				new ArrayList<Drawable>(150);
		// Adds exactly one drawable per pose to each array, in pose order, so list positions match
		// pose indices. Poses excluded from the dictionary get the not-found image on both sides.
		for (Pose pose : poses) {
			boolean matched = false;
			Drawable poseImageR = null;
			Drawable poseImageL = null;
			if (pose.isExcludeFromDictionary()) {
				poseImageR = getNotFoundImage(context);
				poseImageL = getNotFoundImage(context);
				matched = true;
			}
			if (!matched) {
				if (!pose.isTwoSided()) {
					// one image that is used for left, right, centered poses
					String poseName = "pose_" + pose.getBaseName() + "_tn";
					int resourceId =
							Resources.getResourceId(context, "drawable", poseName,
								     R.drawable.notfound);
					poseImageR = context.getResources().getDrawable(resourceId);
					poseImageL = poseImageR;
				} else if (pose.getPreferredSide()) { // preferred side is left
					String poseName = "pose_" + pose.getBaseName() + "_l_tn";
					int resourceId =
							Resources.getResourceId(context, "drawable", poseName,
								     R.drawable.notfound);
					poseImageL = context.getResources().getDrawable(resourceId);
					poseImageR = poseImageL;
				} else {
					String poseName = "pose_" + pose.getBaseName() + "_r_tn";
					int resourceId =
							Resources.getResourceId(context, "drawable", poseName,
								     R.drawable.notfound);
					poseImageR = context.getResources().getDrawable(resourceId);
					poseImageL = poseImageR;
				}
				// A null drawable from the resource load is replaced with the cached not-found
				// image, so both arrays never hold null.
				if (poseImageR == null) {
					poseImageR = getNotFoundImage(context);
				}
				if (poseImageL == null) {
					poseImageL = getNotFoundImage(context);
				}
			}
			poseThumbnailImageRightArray.add(poseImageR);
			poseThumbnailImageLeftArray.add(poseImageL);
		}
	}

	/**
	 * Releases the references only; the next thumbnail request reloads every pose's image.
	 */
	public void unloadPoseThumbnailImages() {
		poseThumbnailImageRightArray = null;
		poseThumbnailImageLeftArray = null;
	}

	public Drawable poseThumbnailForPoseIndex(Context context, int poseIndex) {
		if (poseThumbnailImageRightArray == null || poseThumbnailImageLeftArray == null) {
			loadPoseThumbnailImages(context);
		}
		Drawable poseThumbnailImage;
		Pose pose = poses.get(poseIndex);
		// A preferredSide of true means left, matching parsePoses, which sets true only for
		// preferredside="left".
		if (!pose.getPreferredSide()) { // preferred side is right
			poseThumbnailImage = poseThumbnailImageRightArray.get(poseIndex);
		} else {
			poseThumbnailImage = poseThumbnailImageLeftArray.get(poseIndex);
		}
		return poseThumbnailImage;
	}

	public Drawable poseThumbnailForPoseIndex(Context context, int poseIndex, Side side) {
		if (poseThumbnailImageRightArray == null || poseThumbnailImageLeftArray == null) {
			loadPoseThumbnailImages(context);
		}
		Drawable poseThumbnailImage;
		// Side.RIGHT reads the right array; any other value, including null, reads the left array.
		if (side == Side.RIGHT) {
			poseThumbnailImage = poseThumbnailImageRightArray.get(poseIndex);
		} else {
			poseThumbnailImage = poseThumbnailImageLeftArray.get(poseIndex);
		}
		return poseThumbnailImage;
	}

	public void recordStartedPracticeSettings(HistoryEntry historyEntry, String practiceName) {
		// Replaces any earlier entry for the same practice name.
		startedPracticeHistoryEntries.put(practiceName, historyEntry);
	}

	public void clearStartedPracticeSettings(String practiceName) {
		startedPracticeHistoryEntries.remove(practiceName);
	}

	public HistoryEntry getStartedPracticeSettings(String practiceName) {
		return startedPracticeHistoryEntries.get(practiceName);
	}

	/**
	 * Returns the most recent completed practice.
	 * @param practiceName the name of the practice (class) to define the match, like 'ocean'
	 * @return historyEntry
	 */
	public HistoryEntry getCompletedPracticeSettings(String practiceName) {
		HistoryEntry result = null;

		// step backwards in the historyEntries to find the last one that matches the practice
		for (int i = historyEntries.size() - 1; i >= 0; --i) {
			HistoryEntry entry = historyEntries.get(i);
			String entryPracticeName = entry.getSessionDescription().getPracticeName();

			if (Objects.equal(practiceName, entryPracticeName)) {
				result = entry;
				break;
			}
		}

		return result;
	}

	//==============================================================================================
	// Practice Methods
	public List<Practice> getAllPractices() {
		return practices;
	}

	public void unlockPractice(Practice practice) {
		// Unlocking goes through Practice itself; the change is persisted only on the next
		// saveUserDefaults.
		practice.unlock();
	}

	// return array of only unlocked practices, this list is in order as read from file
	public List<Practice> getUnlockedPractices() {
		List<Practice> unlockedPractices = new ArrayList<Practice>();
		for (Practice practice : practices) {
			if (!practice.isLocked()) {
				unlockedPractices.add(practice);
			}
		}
		return unlockedPractices;
	}

	// return array of only downloaded practices, this list is in order as read from file
	public List<Practice> getDownloadedPractices() {
		List<Practice> downloadedPractices = new ArrayList<Practice>();
		for (Practice practice : practices) {
			if (practice.isDownloaded()) {
				downloadedPractices.add(practice);
			}
		}
		return downloadedPractices;
	}

	//==============================================================================================
	// Karma Methods
	public void grantKarmaPoints(int moreKarmaPoints) {
		// Adds without any bounds check, so a negative argument lowers the balance.
		karmaPoints += moreKarmaPoints;
	}

	public void chargeKarmaPoints(int karmaPointsCost) {
		// JUnit's assertTrue throws AssertionFailedError when the cost exceeds the balance, so
		// this method never takes the balance below zero.
		Assert.assertTrue("PoseManager.chargeKarmaPoints can't charge more than available.",
			     karmaPoints >= karmaPointsCost);
		karmaPoints -= karmaPointsCost;
	}

	public boolean wasKarmaActionPerformed(KarmaAction action) {
		return karmaActionsPerformed.contains(action);
	}

	public void performKarmaAction(KarmaAction action) {
		// Throws AssertionFailedError if the action was already recorded; check
		// wasKarmaActionPerformed first.
		Assert.assertFalse("PoseManager.performedKarmaAction is performing an action that has already been performed.  This should never happen!", karmaActionsPerformed.contains(action));
		karmaActionsPerformed.add(action);
	}

	public int computeKarmaPointsEarnedForPracticeDuration(int elapsedTimeMinutes) {
		// One point per full 15 minutes, truncated toward zero: 44 minutes gives 2.93, so 2
		// points; 14 minutes gives 0.
		return (int) (elapsedTimeMinutes / 15.0f);
	}

	//==============================================================================================
	// Background Methods

	// return array of only unlocked backgrounds, this list is in order as read from file
	public List<Background> getUnlockedBackgrounds() {
		// Builds a new list on each call, keeping file order.
		ArrayList<Background> unlockedBackgrounds = new ArrayList<Background>();
		for (Background background : backgrounds) {
			if (!background.isLocked()) {
				unlockedBackgrounds.add(background);
			}
		}
		return unlockedBackgrounds;
	}

	public List<Background> getAllBackgrounds() {
		return backgrounds;
	}


	//==============================================================================================
	// Parse Classes - parse XML and attributes from file into POJO objects
	private Practice makePracticeWithNode(final Element element) throws Exception {
		// Builds a Practice from four attributes of a <practice> element; any exception propagates
		// to parsePractices.
		String name = element.getAttribute("name");
		boolean locked = Parse.parseBoolean(element.getAttribute("locked"));
		boolean downloaded = Parse.parseBoolean(element.getAttribute("downloaded"));
		String productID = element.getAttribute("productID");
		return new Practice(name, locked, downloaded, productID);
    }

	private void parsePractices(final Context context) {
		// parse the XML document
		try {
			// An exception logs the error and stops the loop, leaving the practices already added
			// before it.
			Element xmlRoot = Parse.parseXML(context, "practices.xml");
			List<Element> practiceElements = Parse.getChildElements(xmlRoot, "practice");
			if (practiceElements.size() == 0)  {
				Log.e("PoseManager", "init error - No classes in practices file");
			} else {
				for (Element element : practiceElements) {
					Practice practice = makePracticeWithNode(element);
					practices.add(practice);

					// The dictionary key is the name attribute, which getPractice and the
					// preference restore both rely on.
					practicesDictionary.put(practice.getName(), practice);
				}
			}
		} catch (Exception e) {
			Log.e("PoseManager", "XML Parse error", e);
		}
	}

	private void parseBackgrounds(final Context context) {
		// parse the XML document
		try {
			// An exception on any element stops the loop and leaves only the backgrounds added
			// before it.
			Element root = Parse.parseXML(context, "backgrounds.xml");
			List<Element> backgroundElements = Parse.getChildElements(root, "background");
			if (backgroundElements.size() == 0) {
				Log.e("PoseManager", "init error - No backgrounds in background file");
			} else {
				for (Element backgroundElement : backgroundElements) {
					String name = backgroundElement.getAttribute("name");
					String internalName = backgroundElement.getAttribute("backgroundname");
					String internalColor = backgroundElement.getAttribute("color");
					boolean locked = Parse.parseBoolean(backgroundElement.getAttribute("locked"));
					boolean special = Parse.parseBoolean(backgroundElement.getAttribute("special"));
					int karmaCost = Parse.parseInt(backgroundElement.getAttribute("cost"));
					// For example, color "0x336699" decodes to 0x336699, and OR-ing in 0xff000000
					// gives 0xff336699. Integer.decode also accepts "#" and decimal forms; text it
					// cannot decode, such as an empty attribute, leaves opaque black.
					int colorValue = 0xff000000; // opaque black default
					try {
						colorValue = 0xff000000 | Integer.decode(internalColor).intValue(); // add full-alpha
					} catch (Exception ex) {
					}

					Background background = new Background(name, internalName, colorValue,
						     karmaCost, special, locked);
					backgrounds.add(background);
					// Keyed by the display name, not the backgroundname attribute.
					backgroundsDictionary.put(name, background);
				}
			}
		} catch (Exception e) {
			Log.e("PoseManager", "XML Parse error", e);
		}
	}

	private void parsePoses(final Context context) {
		// parse the XML document
		try {
			// Two passes are made over the same elements: the first builds every pose, and the
			// second links variations by name once all poses exist.
			Element root = Parse.parseXML(context, "poses.xml");
			List<Element> poseElements = Parse.getChildElements(root, "pose");
			if (poseElements.size() == 0) {
				Log.e("PoseManager", "init error - No poses in pose file");
			} else {
				// Counts every pose element, so a pose's index equals its position in the poses
				// list.
				int index = 0;
				for (Element element : poseElements) {
					boolean preferredside = false;
					DifficultyType difficulty = DifficultyType.BEGINNER;
					CategoryType category = CategoryType.STANDING;
					SubCategoryType subcategory = SubCategoryType.NEUTRAL;

					String name = element.getAttribute("name");
					boolean twosided = Parse.parseBoolean(element.getAttribute("twosided"));
					float offset = Parse.parseFloat(element.getAttribute("offset"));
					boolean excludefromdictionary = Parse.parseBoolean(element.getAttribute("excludefromdictionary"));
					boolean excludefromtimeline = Parse.parseBoolean(element.getAttribute("excludefromtimeline"));
					// "left" gives true and "right" or an absent value gives false; any other
					// value is logged and also leaves false.
					String temp = element.getAttribute("preferredside");
					if (!Objects.isNullOrEmpty(temp)) {
						if ("right".equals(temp)) {
							preferredside = false;
						} else if ("left".equals(temp)) {
							preferredside = true;
						} else {
							Log.e("PoseManager", "readPosesFile - Unknown preferredside type");
						}
					}
					boolean hasmissingaudio = Parse.parseBoolean(element.getAttribute
							("hasmissingaudio"));

					String baseName = Parse.getChildTextContent(element, "baseName");
					String sanskritName = Parse.getChildTextContent(element, "sanskritName");
					// An unrecognised difficulty is logged and keeps the BEGINNER default;
					// category and subcategory below follow the same pattern with STANDING and
					// NEUTRAL.
					temp = Parse.getChildTextContent(element, "difficulty");
					if (!Objects.isNullOrEmpty(temp)) {
						// TODO refactor into enum so that the enum does as much or all of the
						// parsing internally
						if ("beginner".equals(temp)) {
							difficulty = DifficultyType.BEGINNER;
						} else if ("intermediate".equals(temp)) {
							difficulty = DifficultyType.INTERMEDIATE;
						} else if ("expert".equals(temp)) {
							difficulty = DifficultyType.EXPERT;
						} else {
							Log.e("PoseManager", "readPosesFile - Unknown difficulty type");
						}
					}

					temp = Parse.getChildTextContent(element, "category");
					if (!Objects.isNullOrEmpty(temp)) {
						if ("standing".equals(temp)) {
							category = CategoryType.STANDING;
						} else if ("seated".equals(temp)) {
							category = CategoryType.SEATED;
						} else if ("supine".equals(temp)) {
							category = CategoryType.SUPINE;
						} else if ("prone".equals(temp)) {
							category = CategoryType.PRONE;
						} else if ("arm_leg_support".equals(temp)) {
							category = CategoryType.ARM_LEG_SUPPORT;
						} else if ("arm_balance_and_inversion".equals(temp)) {
							category = CategoryType.ARM_BALANCE_AND_INVERSION;
						} else {
							Log.e("PoseManager", "readPosesFile - Unknown category type");
						}
					}

					temp = Parse.getChildTextContent(element, "subcategory");
					if (!Objects.isNullOrEmpty(temp)) {
						if ("backbend".equals(temp)) {
							subcategory = SubCategoryType.BACKBEND;
						} else if ("forward_bend".equals(temp)) {
							subcategory = SubCategoryType.FORWARD_BEND;
						} else if ("lateral_bend".equals(temp)) {
							subcategory = SubCategoryType.LATERAL_BEND;
						} else if ("twist".equals(temp)) {
							subcategory = SubCategoryType.TWIST;
						} else if ("balancing".equals(temp)) {
							subcategory = SubCategoryType.BALANCING;
						} else if ("neutral".equals(temp)) {
							subcategory = SubCategoryType.NEUTRAL;
						} else {
							Log.e("PoseManager", "readPosesFile - Unknown subcategory type");
						}
					}

					// load instruction sound resource ids
					ArrayList<SoundDescriptor> soundInstructionDescriptors = new ArrayList<SoundDescriptor>();
					List<Element> nodeChildren = Parse.getChildElements(element, "soundInstructionName");
					for (Element nodeChild : nodeChildren) {
						String soundName = nodeChild.getTextContent();
						boolean twoSidedSound = Parse.parseBoolean(nodeChild.getAttribute("twosided"));
						int sidelessSoundId;
						int soundIdL;
						int soundIdR;
						if (twoSidedSound == false) {
							sidelessSoundId = Resources.getResourceId(context, "raw",
							                                          "pose_instructions_" + soundName);
							soundIdL = sidelessSoundId;
							soundIdR = sidelessSoundId;
						} else {
							soundIdL = Resources.getResourceId(context, "raw", "pose_instructions_" + soundName + "_l");
							soundIdR = Resources.getResourceId(context, "raw", "pose_instructions_" + soundName + "_r");
						}
						SoundDescriptor soundDesc = new SoundDescriptor(soundIdL, soundIdR, twoSidedSound);
						soundInstructionDescriptors.add(soundDesc);
					}

					Pose pose = new Pose(
							index,
							name,
							baseName,
							twosided,
							excludefromdictionary,
							excludefromtimeline,
							preferredside,
							hasmissingaudio,
							offset,
							sanskritName,
							soundInstructionDescriptors,
							difficulty,
							category,
							subcategory);
					poses.add(pose);

					posesDictionary.put(name, pose);
					index++;
				}

				// read variations after reading poses because variations may be parsed after a referencing pose
				for (Element element : poseElements) {
					// find all variations and assign to the pose that has this correct name

					String poseName = element.getAttribute("name");
					// Variation names are resolved through posesDictionary; unknown names log a
					// warning and are skipped.
					List<Element> nodeChildren = Parse.getChildElements(element, "variation");
					if (nodeChildren.size() > 0) {
						// only allocate if needed
						ArrayList<Pose> variations = new ArrayList<Pose>();
						for (Node nodeChild : nodeChildren) {
							String variationPoseName = nodeChild.getTextContent();
							Pose variationPose = posesDictionary.get(variationPoseName);

							if (variationPose != null) {
								variations.add(variationPose);
							} else {
								Log.w("PoseManager",
									     "readPosesFile warning - Invalid variation pose name \"" +
										     variationPoseName +
										     "\" for pose \"" + poseName + "\".");
							}
						}
						// Variations are set only when at least one name resolved; the owning pose
						// is found by name, so with duplicate names the later pose receives them.
						if (variations.size() > 0) {
							Pose pose = posesDictionary.get(poseName);
							pose.setVariations(variations);
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("PoseManager", "XML Parse error", e);
		}
	}

	private void parseMoves(final Context context) {
		// parse the XML document
		try {
			// Must run after parsePoses, because both endpoints of each move are resolved through
			// getPose.
			Element root = Parse.parseXML(context, "moves.xml");
			List<Element> moveElements = Parse.getChildElements(root, "move");
			if (moveElements.size() == 0) {
				Log.e("PoseManager", "init error - No moves in move file");
			} else {
				int index = 0;
				for (Element element : moveElements) {
					Breath breathType = Breath.INHALE;

					String name = element.getAttribute("name");
					String fromPoseName = element.getAttribute("fromPose");
					String toPoseName = element.getAttribute("toPose");
					// An absent or unknown breath value is logged and keeps the INHALE default.
					String temp = element.getAttribute("breath");
					if ("inhale".equals(temp)) {
						breathType = Breath.INHALE;
					} else if ("exhale".equals(temp)) {
						breathType = Breath.EXHALE;
					} else if ("none".equals(temp)) {
						breathType = Breath.NONE;
					} else {
						Log.e("PoseManager", "eadMovesFile - Unknown breath type");
					}


					if (name == null || fromPoseName == null || toPoseName == null) {
						Log.w("PoseManager",
							     "readMovesFile warning - Move has missing params");
					} else { // only if we have all the params do we proceed
						// A move whose source or destination pose does not exist is warned about
						// and skipped, so every stored move has both poses set.
						Pose fromPose = getPose(fromPoseName);
						if (fromPose == null) {
							Log.w("PoseManager",
								     "readMovesFile warning - fromPose \"" + fromPoseName +
									     "\" does not exist for move \"" + name + "\".");
							continue; // skip this move, as we don't have the params to attach to this pose
						}
						Pose toPose = getPose(toPoseName);
						if (toPose == null) {
							Log.w("PoseManager",
								     "readMovesFile warning - toPose \"" + toPoseName +
									     "\" does not exist for move \"" + name + "\".");
							continue; // skip this move, as we don't have the params to attach to this pose
						}

						// The first move with a given name wins; later duplicates are skipped
						// without taking an index.
						Move move = movesDictionary.get(name);
						if (move != null) {
							Log.w("PoseManager",
								     "readMovesFile warning - Move \"" + name +
									     "\" already exists.");
							continue; // skip this duplicate move
						}

						// parse sound names
						ArrayList<SoundDescriptor> soundInstructionDescriptors = new ArrayList<SoundDescriptor>();
						List<Element> nodeChildren = Parse.getChildElements(element, "soundName"); // some moves have no audio, and the XML will reflects this by omitting these tags for that move
						if (nodeChildren.size() > 0) { // have names to parse?
							for (Element nodeChild : nodeChildren) {
								String soundName = nodeChild.getTextContent();
								boolean twoSidedSound = Parse.parseBoolean(nodeChild.getAttribute("twosided"));
								int sidelessSoundId;
								int soundIdL;
								int soundIdR;
								if (twoSidedSound == false) {
									// For example, a one-sided sound "step" resolves "moves_step";
									// a two-sided one resolves "moves_step_l" and "moves_step_r".
									sidelessSoundId = Resources.getResourceId(context, "raw", "moves_" + soundName);
									soundIdL = sidelessSoundId;
									soundIdR = sidelessSoundId;
								} else {
									soundIdL = Resources.getResourceId(context, "raw", "moves_" + soundName + "_l");
									soundIdR = Resources.getResourceId(context, "raw", "moves_" + soundName + "_r");
								}
								SoundDescriptor soundDesc = new SoundDescriptor(soundIdL, soundIdR, twoSidedSound);
								soundInstructionDescriptors.add(soundDesc);
							}
						}

						Move newMove = new Move(index, name, fromPose, toPose, breathType,
							     soundInstructionDescriptors);
						moves.add(newMove);

						movesDictionary.put(name, newMove);
						// Incremented only for accepted moves, keeping Move indices equal to
						// positions in the moves list.
						index++;
					}
				}
			}
		} catch (Exception e) {
			Log.e("PoseManager", "XML Parse error", e);
		}
	}
}
