/*
 * States the playlist managers pass through: UNKNOWN, then loading, expanding and saving, each
 * with a running state and its outcomes.
 */
package com.prirodex.djpongpongfullbassoff;

/**
 * Status of the playlist managers' work. Stored and broadcast by name(), read back with valueOf,
 * so the constant names must not change.
 */
public enum PlaylistStatus {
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
