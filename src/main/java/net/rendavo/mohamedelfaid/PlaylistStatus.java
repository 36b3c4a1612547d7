/*
 * Steps and outcomes of a manager's three jobs: loading a stored playlist, expanding its feeds,
 * and saving the result.
 */
package net.rendavo.mohamedelfaid;

/**
 * Where a playlist manager's last request stands. The managers persist it by name() and broadcast
 * it in their STATUS extra, and readers parse it back with valueOf, so the names must not change.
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
