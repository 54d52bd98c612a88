/*
 * Pairs a Pose with a Side and delegates image and name lookups to that pose, supplying the side.
 * The static factories wrap each Pose comparator so that equal poses are then ordered by side.
 */
package com.pelvevik.yoga.model;

import android.content.Context;

import com.pelvevik.yoga.model.types.Side;

import java.util.Comparator;

public class PrecisePose {

	/**
	 * First orders by the pose comparator. A tie between two non-null entries with non-null poses
	 * is broken only for two-sided poses, by side; one-sided poses stay equal whatever their side.
	 * Whether the poses are two-sided is read from the first pose only.
	 */
	private static Comparator<PrecisePose> createComparator(final Context context,
															final Comparator<Pose> posesComparator) {
		return new Comparator<PrecisePose>() {
			@Override
			public int compare(PrecisePose precisePose1, PrecisePose precisePose2) {
				Pose pose1 = (precisePose1==null) ? null : precisePose1.getPose();
				Pose pose2 = (precisePose2==null) ? null : precisePose2.getPose();

				int poseOrder = posesComparator.compare(pose1, pose2);
				// When either entry or either pose is null, the pose comparator's result is
				// returned as is, even when it is 0.
				if (poseOrder != 0 || precisePose1 == null || precisePose2 == null || pose1 == null || pose2 == null) {
					return poseOrder;
				}
				else if (!pose1.isTwoSided()) {
					return 0;
				} else {
					// Poses that compare equal are ordered by side. RIGHT sorts before any other
					// side, including null.
					if ((precisePose1.getSide() != precisePose2.getSide())){
						// the right side comes first
						if (precisePose1.getSide() == Side.RIGHT){
							return -1;
						}
						else
							return 1;
					}
					else {
						return 0;
					}
				}
			}
		};
	}

	public static Comparator<PrecisePose> createLocaizedNameComparator(final Context context) {
		return createComparator(context, Pose.createLocaizedNameComparator(context));
	}

	public static Comparator<PrecisePose> createLocaizedSortNameComparator(final Context context) {
		return createComparator(context, Pose.createLocaizedSortNameComparator(context));
	}

	public static Comparator<PrecisePose> createSanskritNameComparator(final Context context) {
		return createComparator(context, Pose.createSanskritNameComparator(context));
	}
	
	private final Pose pose;
	private final Side side;
	
	public PrecisePose(Pose pose, Side side) {
		this.pose = pose;
		this.side = side;
	}

	public Pose getPose() {
		return pose;
	}
	
	public Side getSide() {
		return side;
	}		
	
	/**
	 * Requires a non-null pose, since it is dereferenced directly.
	 */
	public String getPoseImageName() {
		return pose.getPoseImageNameForSide(this.side);
	}
	
	public int getPoseImageId(Context context){
		return pose.getPoseImageIdForSide(context, this.side);
	}
	
	/**
	 * Starts from the pose's display sort name. For a two-sided pose, and only when addSideText is
	 * true, it appends " (R)" for RIGHT and " (L)" for any other side, including null; for example
	 * "Warrior, II" becomes "Warrior, II (R)". One-sided poses never get a suffix.
	 */
	public String getLocalizedPoseSortNameWithSide(Context context, boolean addSideText) {		
		
		String localizedPoseName = pose.getLocalizedSortName(context);
		 
		if (addSideText && pose.isTwoSided()) {
			
			if (side == Side.RIGHT) {						
				localizedPoseName = localizedPoseName + " (R)";					
			} else {				
				localizedPoseName = localizedPoseName + " (L)";					
			}			
		}	
		
		return localizedPoseName;
	}

}
