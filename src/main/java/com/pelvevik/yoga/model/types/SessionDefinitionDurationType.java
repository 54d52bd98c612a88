/*
 * Tells whether a session length counts minutes or repetitions.
 */
package com.pelvevik.yoga.model.types;

public enum SessionDefinitionDurationType {

    MINUTES,

    REPETITIONS;

}
