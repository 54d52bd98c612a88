package com.pelvevik.yoga.model.types;

/**
 * Plain constants with no resources.
 */
public enum KarmaAction {
    VISITWEBSITE,
    LIKEUS,
    FOLLOWUS,
    REVIEWUS,
}
