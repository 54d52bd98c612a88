package com.pelvevik.yoga.model.types;

/**
 * In VoiceLine, SOFTEN is handled by the default branch. NONE adds no hold entry.
 */
public enum HoldPhrase {

	/**
	 * Hold phrase states.
	 */
	HOLD,

	/**
	 * Rest phrase states.
	 */
	REST,
	
	/**
	 * Soften phrase states.
	 */
	SOFTEN,
	
	/**
	 * No hold/rest phrase states.
	 */
	NONE;	
}
