package com.quarolin.lite.activity;

/**
 * Class including navigation data
 */
public class Navigation {

    /**
     * Intent extra key whose value is one of the EXTRA_NAV_* strings. MainActivity routes on it.
     */
    public static final String EXTRA_NAVIGATE = "navigation";

    public static final String EXTRA_NAVIGATION_URL = "url";

    // Navigate to the profile earnings
    public static final String EXTRA_NAV_PROFILE_EARNINGS = "profile_earnings";

    // Navigate to online files
    public static final String EXTRA_NAV_PROFILE_ONLINE_FILES = "profile_online";

    // Navigate to the awaiting files tab
    public static final String EXTRA_NAV_AWAITING_FILES = "awaiting_files";

    // Navigate to rejected files tab
    public static final String EXTRA_NAV_REJECTED_FILES = "rejected_files";

    // Navigates to unfinished files tab
    public static final String EXTRA_NAV_UNFINISHED = "unfinished_files";

    /**
     * Routed to the pending tab, like the awaiting, rejected and unfinished values.
     */
    public static final String EXTRA_NAV_AUTO_SUBMITTABLE = "auto_submittable_files";

    /**
     * Opens AlbumsActivity.
     */
    public static final String EXTRA_NAV_ALBUMS = "albums";

    // Redirects to the upload flow
    public static final String EXTRA_NO_ACTIVITY = "no_activity";

    /**
     * Opens ImportAlbumActivity with the "site" extra set to "instagram".
     */
    public static final String EXTRA_NAV_IMPORT_INSTAGRAM = "import_instagram";

    /**
     * Opens ImportAlbumActivity with the "site" extra set to "google".
     */
    public static final String EXTRA_NAV_IMPORT_GOOGLE = "import_google";
}
