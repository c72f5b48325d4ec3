/*
 * Values are grouped by job: loading with its outcomes, then expanding, then saving, after
 * UNKNOWN.
 */
package com.beltetra;

/**
 * State of a playlist manager's last job, stored by the managers and sent by name in their
 * broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
