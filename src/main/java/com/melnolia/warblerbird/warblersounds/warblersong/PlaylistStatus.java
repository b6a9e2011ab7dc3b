/*
 * The statuses fall into four groups: UNKNOWN, then the outcomes of loading, saving and expanding,
 * each group starting with its running state.
 */
package com.melnolia.warblerbird.warblersounds.warblersong;

/**
 * The PlaylistManager's status. It is stored by name, so a name must never change once written.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
