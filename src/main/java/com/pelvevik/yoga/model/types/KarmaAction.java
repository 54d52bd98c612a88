package com.pelvevik.yoga.model.types;

/**
 * Plain constants with no resources. The trailing comma after REVIEWUS is legal Java.
 */
public enum KarmaAction {
    VISITWEBSITE,
    LIKEUS,
    FOLLOWUS,
    REVIEWUS,
}
