package com.pelvevik.yoga.model.types;

/**
 * Define different methods of sorting our pose dictionary.
 */
public enum PoseDictionarySortMethod {

    /**
     * The two name-based sort orders. Each constant selects one key.
     */
    LOCALIZEDNAME, /* Localized name */
    SANSKRITNAME   /* Sanskrit name */

}
