/*
 * Lists the outcomes of a playlist manager's load, expand and save steps, each with in-progress,
 * done, error and cancelled forms where the step has them. Stored names are read back through
 * valueOf, so renaming or removing a constant makes old stored values throw
 * IllegalArgumentException.
 */
package com.mivorio.dev137436.app236898;

/**
 * The status of the last significant action of a playlist manager. The managers store its name()
 * in their preferences and in broadcast extras, and read it back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and younger than the maximum age */
    FRESH,
    /** Loaded, but older than the maximum age (or dated in the future) */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
