/*
 * Lists the stage and outcome states of loading, expanding and saving as plain constants with no
 * data.
 */
package com.tellabex.rayyan;

/**
 * The progress of a playlist manager's load, expand and save jobs, as stored in its preferences.
 */
enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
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
