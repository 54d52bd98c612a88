package com.pelvevik.yoga.model.types;

/**
 * Define different methods of grouping our pose dictionary.
 */
public enum PoseDictionaryGroupMethod {

    /**
     * NONE means no grouping. Each other constant names a pose attribute to group by.
     */
    NONE,
    CATEGORY,
    SUBCATEGORY,
    DIFFICULTY

}
