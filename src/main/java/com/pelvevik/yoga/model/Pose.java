/*
 * Holds the fixed metadata of a yoga pose and derives from it localized names, sort keys and
 * drawable or string resource ids, all looked up through Resources with keys built from "pose_"
 * plus the pose's name or baseName. Several getters cache their first result in a field, so the
 * Context passed on the first call decides the value for every later call. The static factories
 * build comparators that order poses by localized name, by the derived sort string, or by Sanskrit
 * name. PrecisePose builds on these comparators and image lookups for a single side of a pose.
 */
package com.pelvevik.yoga.model;

import android.content.Context;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.types.CategoryType;
import com.pelvevik.yoga.model.types.DifficultyType;
import com.pelvevik.yoga.model.types.Side;
import com.pelvevik.yoga.model.types.SubCategoryType;
import com.pelvevik.yoga.util.Objects;
import com.pelvevik.yoga.util.Resources;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Pose {	
	
	/**
	 * Uses String.compareTo, which is case-sensitive and orders by UTF-16 code unit, not by locale
	 * collation; a null pose or a null name counts as "" and so sorts before any non-empty name.
	 */
	public static Comparator<Pose> createLocaizedNameComparator(final Context context) {
		return new Comparator<Pose>() {
			@Override
			public int compare(Pose pose1, Pose pose2) {
				String name1 = (pose1==null) ? "" : Objects.nullToEmpty(pose1.getLocalizedName(context));
				String name2 = (pose2==null) ? "" : Objects.nullToEmpty(pose2.getLocalizedName(context));
				return name1.compareTo(name2);
			}
		};
	}

	/**
	 * Despite its name, this orders by getSortString, the reordered key, not by
	 * getLocalizedSortName.
	 */
	public static Comparator<Pose> createLocaizedSortNameComparator(final Context context) {
		return new Comparator<Pose>() {
			@Override
			public int compare(Pose pose1, Pose pose2) {
				String name1 = (pose1==null) ? "" : Objects.nullToEmpty(pose1.getSortString(context));
				String name2 = (pose2==null) ? "" : Objects.nullToEmpty(pose2.getSortString(context));
				return name1.compareTo(name2);
			}
		};
	}

	/**
	 * Poses with a Sanskrit name sort before poses without one, and only two poses that both lack
	 * one fall back to localized-name order.
	 */
	public static Comparator<Pose> createSanskritNameComparator(final Context context) {
		final Comparator<Pose> defaultComparator = createLocaizedNameComparator(context);
		return new Comparator<Pose>() {
			@Override
			public int compare(Pose pose1, Pose pose2) {
				String name1 = (pose1==null) ? null : pose1.sanskritName;
				String name2 = (pose2==null) ? null : pose2.sanskritName;

				// Taken whenever at least one of the two names is null.
				if (!(name1 != null && name2 != null)) {
					// if only pose1 has a name, it comes first
					if (name1 != null) {
						return -1;
					}
					// if only pose2 has a name, it comes first
					else if (name2 != null) {
						return 1;
					}
					// otherwise neither pose has a name so just sort by localized name
					else {
						return defaultComparator.compare(pose1, pose2);
					}
				}

				// Reached only when both names are non-null.
				return name1.compareTo(name2);
			}
		};
	}
	
	private final int index;	
	private final String name;
	private final String baseName; // the image name
	private final boolean twoSided;
	private final boolean excludeFromDictionary;
	private final boolean excludeFromTimeline;
	private final boolean preferredSide; // true if preferred side is Left; false if preferred side is right
	private final boolean hasMissingAudio;
	private final float offset;
	private final String sanskritName;
	private final List<SoundDescriptor> soundInstructionNames;
	private final DifficultyType difficulty;
	private final CategoryType category;
	private final SubCategoryType subcategory;
		
	/**
	 * Replaces every occurrence of six precomposed letters with the plain ASCII letter given
	 * beside each, so stored and displayed Sanskrit uses basic Latin letters; null comes back
	 * unchanged.
	 */
	private String fixSanskrit(String sanskrit) {
		if (sanskrit != null) {
			sanskrit = sanskrit.replace("\u1E0D", "d");
			sanskrit = sanskrit.replace("\u1E47", "n");
			sanskrit = sanskrit.replace("\u1E5B", "r");
			sanskrit = sanskrit.replace("\u1E63", "s");
			sanskrit = sanskrit.replace("\u1E6D", "t");
			sanskrit = sanskrit.replace("\u1E45", "n");
		}
		return sanskrit;
	}		
	
	/**
	 * Null until setVariations is called; the setter stores what Objects.immutableList returns.
	 */
	private List<Pose> variations;
	public List<Pose> getVariations() {
		return variations;
	}
	public void setVariations(List<Pose> variations) {
		this.variations = Objects.immutableList(variations);
	}
	
	/**
	 * Null until setMoves is called; keyed by string, and the setter stores what
	 * Objects.immutableMap returns.
	 */
	private Map<String, Move> moves;
	public Map<String, Move> getMoves() {
		return moves;
	}
	public void setMoves(Map<String, Move> moves) {
		this.moves = Objects.immutableMap(moves);
	}
			 

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}
	
	private String localizedName;	
	/**
	 * Looks up the string resource "pose_" + name, with the raw name as the default, and caches
	 * it, so later calls ignore their context argument.
	 */
	public String getLocalizedName(Context context) {
		if (localizedName == null) {
			localizedName = Resources.getString(context, "pose_" + name, name);
		}
		return localizedName;
	}
	
	private String[] altNames;
	/**
	 * Splits the "pose_<name>_aka" resource on commas without trimming, so "A, B" yields "A" and "
	 * B"; a missing or empty resource caches an empty array.
	 */
	public String[] getAltNames(Context context) {
		if (altNames == null) {
			String akaName = Resources.getString(context, "pose_" + name + "_aka", null);
			if (Objects.isNullOrEmpty(akaName)) {
				altNames = new String[0];
			} else {
				altNames = akaName.split(",");
			}
		}
		return altNames;
	}
	
	private String localizedSortName;
	/**
	 * Builds a display form from the comma fields of "pose_<name>_sort": the first field, then ",
	 * second", then " (third)", skipping empty fields; for example "Warrior,II,Preparation"
	 * becomes "Warrior, II (Preparation)". Without the resource it falls back to the localized
	 * name.
	 */
	public String getLocalizedSortName(Context context) {
		if (localizedSortName == null){
			// get Pose Name separated by commas into Sort Names
			String sortPoseName = Resources.getString(context, "pose_" + name + "_sort", null);
			
			if (Objects.isNullOrEmpty(sortPoseName)){
				localizedSortName = getLocalizedName(context);
			} else {
				String[] sortNameArray = sortPoseName.split(",");
				String displaySortPoseName = sortNameArray[0];

				if (sortNameArray.length >= 2 && !Objects.isNullOrEmpty(sortNameArray[1])){
					displaySortPoseName += ", " + sortNameArray[1];
				}

				if (sortNameArray.length >=3 && !Objects.isNullOrEmpty(sortNameArray[2])){
					displaySortPoseName += " (" + sortNameArray[2] + ")";
				}
				localizedSortName =  displaySortPoseName;
			}
		}
		return localizedSortName;
	}
	
	private String sortString;
	/**
	 * Builds the key the sort-name comparator orders by, from the same "pose_<name>_sort" fields:
	 * the first field plus a space, then the words of the second field in reverse order, each with
	 * a leading space, then two spaces and the third field. For example "Lunge,Low Twisted,Full"
	 * gives "Lunge  Twisted Low  Full".
	 */
	public String getSortString(Context context) {
		if (sortString == null){
			// get Pose Name separated by commas into Sort Names
			String sortPoseName = Resources.getString(context, "pose_" + name + "_sort", null);
			
			if (Objects.isNullOrEmpty(sortPoseName)){
				sortString = getLocalizedName(context);
			} else {
				String[] sortNameArray = sortPoseName.split(",");
				String displayPoseSortName = sortNameArray[0] + " ";

				if (sortNameArray.length >= 2 && !Objects.isNullOrEmpty(sortNameArray[1])){
					String[] poseQualifierArray = sortNameArray[1].split(" ");				
					// Walks backwards so the last qualifier word comes first in the key.
					for (int i = poseQualifierArray.length-1; i >=0; i--){
						displayPoseSortName += " " + poseQualifierArray[i];
					}
				}

				if (sortNameArray.length >= 3 && !Objects.isNullOrEmpty(sortNameArray[2])){
					// A space orders below letters under compareTo, so this extra space places a
					// Preparation entry ahead of entries whose other third field follows the same
					// first two fields.
					if (sortNameArray[2].equals("Preparation")){
						displayPoseSortName += " ";
					}
					displayPoseSortName += "  " + sortNameArray[2];
				}
				sortString = displayPoseSortName;
			}
		}
		return sortString;
	}


	public String getBaseName() {
		return baseName;
	}	

	public String getSanskritName() {
		return sanskritName;
	}
	
	public List<SoundDescriptor> getSoundInstructionNames() {
		return soundInstructionNames;
	}

	public DifficultyType getDifficulty() {
		return difficulty;
	}

	public CategoryType getCategory() {
		return category;
	}

	public SubCategoryType getSubcategory() {
		return subcategory;
	}

	public float getOffset() {
		return offset;
	}

	public boolean isTwoSided() {
		return twoSided;
	}
	
	public boolean isExcludeFromDictionary() {
		return excludeFromDictionary;
	}

	public boolean isExcludeFromTimeline() {
		return excludeFromTimeline;
	}

	public boolean getPreferredSide() {
		return preferredSide;
	}

	public boolean hasMissingAudio() {
		return hasMissingAudio;
	}

	/**
	 * A two-sided pose gets "_r" for RIGHT and "_l" for any other side, including null, while a
	 * one-sided pose ignores the side; for baseName "tree" and RIGHT the result is "pose_tree_r".
	 */
	public String getPoseImageNameForSide(Side side) {
		String poseImageName;
		if (twoSided) {			
			if(side == Side.RIGHT) {
				poseImageName = baseName + "_r";
			} else {
				poseImageName = baseName + "_l";
			}
		} else {
			poseImageName = baseName;
		}
		return "pose_" + poseImageName;
	}
	
	public int getPoseImageIdForSide(Context context, Side side) {		
		return Resources.getResourceId(context, "drawable", getPoseImageNameForSide(side));
	}
	
	/**
	 * 0 means "not looked up yet"; if the lookup itself returns 0, the next call repeats it.
	 */
	private int poseImageId = 0;
	public int getPoseImageId(Context context){		
		if (poseImageId == 0) {
			final String imageName;
			// For a two-sided pose, a true preferredSide picks the left image and false picks the
			// right.
			if ( !isTwoSided() ){
				imageName = "pose_" + baseName;
			} else if ( getPreferredSide() ) {
				imageName = "pose_" + baseName + "_l";
			} else {
				imageName = "pose_" + baseName + "_r";
			}
			poseImageId = Resources.getResourceId(context, "drawable", imageName);
		}
		return poseImageId;
	}
	
	private int poseThumbnailImageId = 0;	
	/**
	 * Missing thumbnails resolve to R.drawable.notfound, and the id is cached like the main image
	 * id.
	 */
	public int getPoseThumbnail(Context context){	
		if (poseThumbnailImageId == 0) {
			String imageName;
			if ( !isTwoSided() )
				imageName = "pose_" + baseName + "_tn";
			else if ( getPreferredSide() )
				imageName = "pose_" + baseName + "_l_tn";
			else
				imageName = "pose_" + baseName + "_r_tn";

			int postionImageId = Resources.getResourceId(context, "drawable", imageName, R.drawable.notfound);
			poseThumbnailImageId = postionImageId;
		}
		return poseThumbnailImageId;
	}
	
	/**
	 * Unlike getPoseThumbnail, the result is recomputed on each call.
	 */
	public int getPoseThumbnailBig(Context context){
		String imageName;
		if ( !isTwoSided() ) 
			imageName = "pose_" + baseName + "_tnbig";
		else if ( getPreferredSide() ) 
			imageName = "pose_" + baseName + "_l_tnbig";
		else 
			imageName = "pose_" + baseName +"_r_tnbig";
		return Resources.getResourceId(context, "drawable", imageName, R.drawable.notfound);
	}
	
	/**
	 * Returns a string resource id, not text, and is keyed on baseName, whereas the name lookups
	 * use name.
	 */
	public int getDescription (Context context) {
		return Resources.getResourceId(context, "string", "pose_" + baseName + "_description");
	}
	
	public int getBenifits (Context context) {	
		return Resources.getResourceId(context, "string", "pose_" + baseName + "_benefits");
	}
	
	/**
	 * Resolves the id, then the text through the context, then applies the same letter mapping
	 * used for sanskritName.
	 */
	public String getSanskritTranslation(Context context) {
		int id = Resources.getResourceId(context, "string", "pose_" + baseName + "_sanskrit");
		String sanskrit = context.getString(id);		
		sanskrit = fixSanskrit(sanskrit);
		return sanskrit;
	}

	public Pose(int index, String name, String baseName, 
			boolean twoSided, boolean excludeFromDictionary, boolean excludeFromTimeline, boolean preferredSide,
			boolean hasMissingAudio,
			float offset, String sanskritName, List<SoundDescriptor> soundInstructionNames,
			DifficultyType difficulty, CategoryType category, SubCategoryType subcategory) {
		this.index = index;
		this.name = name;
		this.baseName = baseName;
		this.twoSided = twoSided;
		this.excludeFromDictionary = excludeFromDictionary;
		this.excludeFromTimeline = excludeFromTimeline;
		this.preferredSide = preferredSide;
		this.hasMissingAudio = hasMissingAudio;
		this.offset = offset;
		// Normalized once here, so the Sanskrit comparator and the getter both see plain letters.
		this.sanskritName = fixSanskrit(sanskritName);
		this.soundInstructionNames = Objects.immutableList(soundInstructionNames);
		this.difficulty = difficulty;
		this.category = category;
		this.subcategory = subcategory;
	}
}
