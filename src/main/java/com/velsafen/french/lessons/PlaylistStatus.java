/*
 * Gives loading, expanding and saving each a running state and outcome states; only loading and
 * expanding can be cancelled.
 */
package com.velsafen.french.lessons;

/**
 * Where the loading, expanding or saving of a playlist stands.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
