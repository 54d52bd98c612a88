package com.pelvevik.yoga.model.types;

/**
 * NONE leaves the breath entry and its pause out of VoiceLine entirely.
 */
public enum Breath {

	/**
	 * Inhale breath states.
	 */
	INHALE,

	/**
	 * Exhale breath states.
	 */
	EXHALE,
	
	/**
	 * No breath states.
	 */
	NONE;
}
