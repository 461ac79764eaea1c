package fr.dorberia.android;

/**
 * Build constants read at run time.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "fr.dorberia.android";

    /** Rising internal code that Android reads to decide whether an update is newer. */
    public static final int VERSION_CODE = 7;

    /** Readable version, distinct from the upgrade code. */
    public static final String VERSION_NAME = "1.0";

    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    /** Firebase settings, in the formats Firebase checks; placeholders served by this machine's stand-in. */
    public static final String FCM_PROJECT_ID = "dorberia-alerts";

    public static final String FCM_APP_ID = "1:730214659801:android:4f2b9c6e1d8a3057";
    public static final String FCM_API_KEY = "AIzaSyDorberiaStandInPlaceholderKey0123";
    public static final String FCM_SENDER_ID = "730214659801";
}
