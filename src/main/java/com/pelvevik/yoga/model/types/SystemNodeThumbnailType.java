package com.pelvevik.yoga.model.types;

/**
 * List of icons for SystemNodes.
 */
public enum SystemNodeThumbnailType {

    /**
     * Plain constants, carrying no drawable ids, unlike ProgramType.
     */
    MUSIC,

    TEMPO;

}
