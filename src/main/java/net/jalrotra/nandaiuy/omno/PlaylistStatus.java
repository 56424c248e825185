package net.jalrotra.nandaiuy.omno;

/**
 * The states of the playlist manager, kept in its SharedPreferences for other components.
 */
public enum PlaylistStatus {
    /**
     * UNKNOWN belongs to none of the three groups that follow: loading, saving and expanding.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
