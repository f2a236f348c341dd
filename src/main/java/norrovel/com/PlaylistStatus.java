/*
 * Load, expand and save stages each have in-progress, result, error and, for load and expand,
 * cancelled values.
 */
package norrovel.com;

/**
 * The state of a playlist manager's last request. The names are stored as they are.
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
