/*
 * Builds the timed script of voice clips and silent gaps for one pose segment, then reports which
 * clip should be playing at a given moment. The constructor lays entries end to end. Each
 * VoiceEntry stores its cumulative end time, and a null sound marks silence. In NORMAL state the
 * order is: breath cue, main phrase, instructions, hold cue, countdown. In SILENT state only the
 * breath cue and a going-silent cue are used. Building a line increments the per-pose instruction
 * play count kept in PoseManager, so a later line for the same poseIndex resumes after the
 * instructions already spoken.
 */
package com.pelvevik.yoga.model;

import android.content.Context;
import android.util.Log;

import com.pelvevik.yoga.model.types.Breath;
import com.pelvevik.yoga.model.types.DynamicState;
import com.pelvevik.yoga.model.types.HoldPhrase;
import com.pelvevik.yoga.model.types.Side;
import com.pelvevik.yoga.util.Objects;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class VoiceLine {

	// CONSTANTS
	private static final float VOICE_PAUSE_BETWEEN_PHRASES_TIME = 0.25f;
	/**
	 * Subtracted from the remaining time before counting, so at least this much silence always
	 * precedes the first number.
	 */
	private static final float MINIMUM_EXTRA_PAUSE_BEFORE_COUNT = 0.05f;
	/**
	 * Silent lead placed before every instruction clip. The fit test for instructions reserves it
	 * as well as the trailing pause.
	 */
	private static final float VOICE_PAUSE_BEFORE_INSTRUCTION = 0.75f;
	
		
	/**
	 * One timed segment of the line: it starts at the previous entry's endTime, or at 0 for the
	 * first, and ends at endTime; a null sound means silence.
	 */
	private static class VoiceEntry {
		private final AudioBuffer sound;
		private final float endTime;
		
		public VoiceEntry(AudioBuffer sound, float endTime) {
			this.sound = sound;
			this.endTime = endTime;
		}

		public AudioBuffer getSound() {
			return sound;
		}

		public float getEndTime() {
			return endTime;
		}
		
	}
	
	/**
	 * Ordered by non-decreasing endTime, which getAudioAtTime relies on to find an entry with a
	 * single forward scan.
	 */
	private List<VoiceEntry> entries;
	/**
	 * Total segment length. Later phrases are added only if they finish before it, and queries at
	 * or past it return null.
	 */
	private float duration;
	
	/**
	 * side picks the left or right variant of move and instruction clips. poseIndex keys the
	 * shared instruction play count, which this constructor advances as it adds instructions.
	 */
	public VoiceLine(Context context, AudioBuffer posePhrase, List<SoundLine> movePhrase, List<SoundLine> instructionPhrase, Breath breath, HoldPhrase holdPhrase, boolean audibleCount, float duration, Side side, DynamicState dynamicState, boolean dynamicStateHasChanged, int poseIndex) {
		
		this.duration = duration;
		
		ArrayList<VoiceEntry> tempEntries = new ArrayList<VoiceEntry>();
		
		// Breath phrase (breath sounds only in extra silent state)
		AudioBuffer audio = null;
		// Running end time of the last entry added; every phrase advances it by its clip length
		// and then by its trailing pause.
		float accumulatedTime = 0.0f;
		if (breath != Breath.NONE) {	
			if (dynamicState != DynamicState.EXTRA_SILENT) {
				switch (breath) {
					case INHALE:
						audio = PoseManager.getInstance(context).getInhaleAudio();
						break;
					case EXHALE:
						audio = PoseManager.getInstance(context).getExhaleAudio();
						break;
				}
			} else {
				switch (breath) {
					case INHALE:
						audio = PoseManager.getInstance(context).getInhaleSoundAudio();
						break;
					case EXHALE:
						audio = PoseManager.getInstance(context).getExhaleSoundAudio();
						break;
				}
			}
				
			// The breath cue is not tested against duration. If no clip was found it becomes a
			// zero-length entry, and its pause is still added.
			accumulatedTime += audio == null ? 0.0f : audio.getDuration(context);
			VoiceEntry breathEntry = new VoiceEntry(audio, accumulatedTime);
			tempEntries.add(breathEntry);
			accumulatedTime += VOICE_PAUSE_BETWEEN_PHRASES_TIME;
			VoiceEntry breathPauseEntry = new VoiceEntry(null, accumulatedTime);
			tempEntries.add(breathPauseEntry);
		}
		
		// Main pose phrase or move phrase
		switch (dynamicState) {
		case NORMAL:
			// If we have a move phrase, then give that priority over the pose name (if there is room)
			boolean mainPhraseAdded = false;
			if (movePhrase != null) {
				for (SoundLine soundLine : movePhrase) {
					audio = soundLine.getAudio(side);
					// Strict fit test: the clip plus its trailing pause must end before duration.
					// For example, with duration 10 and 1.25 already used, a clip must be shorter
					// than 8.5. Only the first fitting move phrase is used.
					if (audio.getDuration(context) < duration - accumulatedTime - VOICE_PAUSE_BETWEEN_PHRASES_TIME) {
						accumulatedTime += audio.getDuration(context);
						VoiceEntry moveEntry = new VoiceEntry(audio, accumulatedTime);
						tempEntries.add(moveEntry);
						accumulatedTime += VOICE_PAUSE_BETWEEN_PHRASES_TIME;
						VoiceEntry movePauseEntry = new VoiceEntry(null, accumulatedTime);
						tempEntries.add(movePauseEntry);	
						mainPhraseAdded = true;
						break;
					}
				}
			}
			// If we still don't have a main phrase added, check the pose name
			if (!mainPhraseAdded) {
				if (posePhrase != null) {
					// Pose name is the fallback, tried only when no move phrase fitted, under the
					// same fit rule.
					if (posePhrase.getDuration(context) < duration - accumulatedTime - VOICE_PAUSE_BETWEEN_PHRASES_TIME) {
						audio = posePhrase;
						accumulatedTime += audio.getDuration(context);
						VoiceEntry poseEntry = new VoiceEntry(audio, accumulatedTime);
						tempEntries.add(poseEntry);
						accumulatedTime += VOICE_PAUSE_BETWEEN_PHRASES_TIME;
						VoiceEntry posePauseEntry = new VoiceEntry(null, accumulatedTime);
						tempEntries.add(posePauseEntry);
						
						mainPhraseAdded = true;
					}
				}
			} 
			if (!mainPhraseAdded) {
				if (movePhrase != null || posePhrase != null) {
					Log.w("VoiceLine", "WARNING: No time to main phrase");
				} else {
					Log.w("VoiceLine", "WARNING: Empty main phrase");
				}
			}

			// Instruction phrase(s) if there is room (supports multiples of instruction if there is room and they haven't all been played yet)
			if (instructionPhrase != null) {
				// Starts at the count already played for this pose and stops at the first
				// instruction that does not fit, so instructions are always spoken in list order.
				int curCount = PoseManager.getInstance(context).getInstructionPlayCountForPoseIndex(poseIndex);
				int maxCount = instructionPhrase.size();
				for (int i = curCount; i < maxCount; i++) {
					SoundLine soundLine = instructionPhrase.get(i);
					audio = soundLine.getAudio(side);
					if (audio.getDuration(context) < duration - accumulatedTime - VOICE_PAUSE_BETWEEN_PHRASES_TIME - VOICE_PAUSE_BEFORE_INSTRUCTION) {
						accumulatedTime += VOICE_PAUSE_BEFORE_INSTRUCTION;
						VoiceEntry instructionLeadEntry = new VoiceEntry(null, accumulatedTime);
						tempEntries.add(instructionLeadEntry);
						accumulatedTime += audio.getDuration(context);
						VoiceEntry instructionEntry = new VoiceEntry(audio, accumulatedTime);
						tempEntries.add(instructionEntry);
						accumulatedTime += VOICE_PAUSE_BETWEEN_PHRASES_TIME;
						VoiceEntry instructionPauseEntry = new VoiceEntry(null, accumulatedTime);
						tempEntries.add(instructionPauseEntry);	
						PoseManager.getInstance(context).incrementInstructionPlayCountForPoseIndex(poseIndex);
					} else {
						break;
					}
				}
			}

			// Hold phrase if there is room
			if (holdPhrase != HoldPhrase.NONE) {
				switch (holdPhrase) {
				case HOLD:
					audio = PoseManager.getInstance(context).getHoldAudio();
					break;
				case REST:
					audio = PoseManager.getInstance(context).getRestAudio();
					break;
				// Reached only for SOFTEN, because NONE is excluded by the enclosing check.
				default:
					audio = PoseManager.getInstance(context).getSoftenAudio();
					break;
				}
				if (audio.getDuration(context) < duration - accumulatedTime - VOICE_PAUSE_BETWEEN_PHRASES_TIME) {
					accumulatedTime += audio.getDuration(context);
					VoiceEntry holdEntry = new VoiceEntry(audio, accumulatedTime);
					tempEntries.add(holdEntry);
					accumulatedTime += VOICE_PAUSE_BETWEEN_PHRASES_TIME;
					VoiceEntry holdPauseEntry = new VoiceEntry(null, accumulatedTime);
					tempEntries.add(holdPauseEntry);	
				}
			}
			
			if (audibleCount) {
				// Example: duration 20, accumulatedTime 5.2 gives maxCountingTime 14.75 and count
				// 14, rounded to 10. The lead pause is then 4.75, and the countdown ends at 19.95,
				// which is 0.05 before duration. Counts of 0 to 2 produce no countdown.
				float maxCountingTime = duration - accumulatedTime - MINIMUM_EXTRA_PAUSE_BEFORE_COUNT;
				float timePerCount = 1.0f;
				int count = (int)(maxCountingTime / timePerCount);
				
				// Counts above 10 are rounded down to a multiple of 10
				if (count > 10) {
					count -= count % 10;
				}
				// Only count down if there is time to start from at least 3
				if (count > 2) {
					// Extra lead time to counting so the instructions end and we have a silent pause before starting counting
					float firstPauseAddedTime = maxCountingTime - count * timePerCount;
								
					accumulatedTime += firstPauseAddedTime;
					
					VoiceEntry countLeadEntry = new VoiceEntry(null, accumulatedTime);
					tempEntries.add(countLeadEntry);
					
					// Counts down from count to 1. Each number plus its pause fills exactly
					// timePerCount, so the assertion requires every number clip to be shorter than
					// one count.
					for (int i = count; i > 0; i--) {
						audio = PoseManager.getInstance(context).getAudioForNumber(i);
						accumulatedTime += audio.getDuration(context);
						VoiceEntry numberEntry = new VoiceEntry(audio, accumulatedTime);
						tempEntries.add(numberEntry);	
						Assert.assertTrue("VoiceLine::initWithPhrase - Number audio is too long", timePerCount-audio.getDuration(context) > 0.0f);
						accumulatedTime += timePerCount-audio.getDuration(context);
						VoiceEntry numberPauseEntry = new VoiceEntry(null, accumulatedTime);
						tempEntries.add(numberPauseEntry);	
					}
				}
			}
			
			break;
		case SILENT:
			// The going-silent cue plays only on the segment where the state changed, and it is
			// added without a fit test.
			if (dynamicStateHasChanged) {
				audio = PoseManager.getInstance(context).getDynamicStateGoingSilentAudio();
				accumulatedTime += audio.getDuration(context);
				VoiceEntry silentEntry = new VoiceEntry(audio, accumulatedTime);
				tempEntries.add(silentEntry);
				accumulatedTime += VOICE_PAUSE_BETWEEN_PHRASES_TIME;
				VoiceEntry silentPauseEntry = new VoiceEntry(null, accumulatedTime);
				tempEntries.add(silentPauseEntry);	
			}
			break;
		case EXTRA_SILENT:
			break;
		}
		
		// Last voice entry doesn't end with a pause, so remove it if it exists
		if (tempEntries.size() > 0) {
			// Every phrase above appends a pause after its clip, so this drops a trailing silence.
			// Time after the last clip then falls outside all entries, and getAudioAtTime returns
			// null for it.
			tempEntries.remove(tempEntries.size()-1);
		}

		entries = Objects.immutableList(tempEntries);
	}

	/**
	 * currentTime must have at least one slot and is written only when an entry covers time.
	 * Example: entries ending at 1.0, 1.25 and 3.25 with time 2.0 select the third entry and set
	 * currentTime[0] to 0.75. A null result can mean a pause, out-of-range time, or time after the
	 * last entry.
	 */
	public AudioBuffer getAudioAtTime(float time, float[] currentTime) {

		AudioBuffer buffer = null;
		
		if (time < 0 || time >= duration)
			return buffer;

		float prevEntryEndTime = 0.0f;
		for (VoiceEntry entry : entries)
		{
			float entryEndTime = entry.getEndTime();
			if (time < entryEndTime)
			{
				currentTime[0] = time - prevEntryEndTime;
				buffer = entry.getSound();
				break;
			}
			
			prevEntryEndTime = entryEndTime;
		}	
		
		return buffer;
	}
}
