/*
 * Immutable description of the music chosen for something: no music, a built-in song picked by
 * index, or a custom playlist picked by id. Instances can only be made through the three static
 * factories, because the constructor is private. Each factory sets the fields its type does not
 * use to -1 or null, and it passes null for the three library name fields. equals and hashCode
 * both cover all six fields, so two entries made by the same factory with the same argument are
 * equal and hash alike.
 */
package com.pelvevik.yoga.model;

public class MusicEntry {
	
	public static enum Type {
		NONE,
		BUILTIN,
		CUSTOM;
	}
	
	public static MusicEntry createMusicEntryWithNoMusic() {
		// The index -1 is the marker for "no built-in song"; the factories for NONE and CUSTOM
		// both store it.
		return new MusicEntry(Type.NONE, null, -1, null, null, null);
	}
	
	public static MusicEntry createMusicEntryWithBuiltInIndex(int builtInSongIndex) {
		// The index is stored as given; nothing here checks its range.
		return new MusicEntry(Type.BUILTIN, null, builtInSongIndex, null, null, null);
	}
	 
	public static MusicEntry createMusicEntryWithCustomPlaylist(String customPlaylistId) {
		// A null playlist id is accepted and gives a CUSTOM entry whose id is null.
		return new MusicEntry(Type.CUSTOM, customPlaylistId, -1, null, null, null);
	}
	
	private final Type type;
	private final int builtInSongIndex;	
	private final String customPlaylistId;

	private final String libraryArtistName;
	private final String libraryAlbumName;
	private final String librarySongName;
	
	private MusicEntry(
			Type type, 
			String customPlaylistId, 
			int builtInSongIndex,
			String libraryArtistName, 
			String libraryAlbumName, 
			String librarySongName) {
		this.type = type;
		this.customPlaylistId = customPlaylistId;
		this.builtInSongIndex = builtInSongIndex;
		this.libraryArtistName = libraryArtistName;
		this.libraryAlbumName = libraryAlbumName;
		this.librarySongName = librarySongName;
	}

	public Type getType() {
		return type;
	}

	public String getCustomPlaylistId() {
		return customPlaylistId;
	}

	public int getBuiltInSongIndex() {
		return builtInSongIndex;
	}
	
	public String getLibraryArtistName() {
		return libraryArtistName;
	}

	public String getLibraryAlbumName() {
		return libraryAlbumName;
	}

	public String getLibrarySongName() {
		return librarySongName;
	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier scheme over every field that equals compares, with null
		// counted as 0, so equal entries always produce the same hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + builtInSongIndex;
		result = prime * result
				+ ((customPlaylistId == null) ? 0 : customPlaylistId.hashCode());
		result = prime * result
				+ ((libraryAlbumName == null) ? 0 : libraryAlbumName.hashCode());
		result = prime * result
				+ ((libraryArtistName == null) ? 0 : libraryArtistName.hashCode());
		result = prime * result
				+ ((librarySongName == null) ? 0 : librarySongName.hashCode());
		result = prime * result + ((type != null) ? type.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		MusicEntry other = (MusicEntry) obj;
		if (builtInSongIndex != other.builtInSongIndex) return false;
		if (customPlaylistId == null) {
			if (other.customPlaylistId != null) return false;
		} else if (!customPlaylistId.equals(other.customPlaylistId)) return false;
		if (libraryAlbumName == null) {
			if (other.libraryAlbumName != null) return false;
		} else if (!libraryAlbumName.equals(other.libraryAlbumName)) return false;
		if (libraryArtistName == null) {
			if (other.libraryArtistName != null) return false;
		} else if (!libraryArtistName.equals(other.libraryArtistName)) return false;
		if (librarySongName == null) {
			if (other.librarySongName != null) return false;
		} else if (!librarySongName.equals(other.librarySongName)) return false;
		// Enum constants are single instances, so identity comparison is enough for the type.
		if (type != other.type) return false;
		return true;
	}



}
