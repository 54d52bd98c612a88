/*
 * Mutable pairing of a music setting type with an optional custom playlist id; the type can never
 * be null, because both the constructor and the setter go through setType.
 */
package com.pelvevik.yoga.model;

public class MusicSetting {
	
	public static enum Type {
		DEFAULT,
		CUSTOM,
		NONE;
	}	
	
	private Type type;
	private String customPlaylistId;
	
	public MusicSetting(Type type, 
			String customPlaylistId) {
		// Goes through setType instead of assigning directly, so a null type passed here also
		// becomes DEFAULT.
		setType(type);
		this.customPlaylistId = customPlaylistId;
	}
	
	public Type getType() {
		return type;
	}

	// a null type falls back to DEFAULT
	public void setType(Type type) {
		this.type = (type == null) ? Type.DEFAULT : type;
	}
	
	public String getCustomPlaylistId() {
		return customPlaylistId;
	}
	public void setCustomPlaylistId(String customPlaylistId) {
		this.customPlaylistId = customPlaylistId;
	}	
	
	
	
}
