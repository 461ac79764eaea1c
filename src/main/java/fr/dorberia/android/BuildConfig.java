package fr.dorberia.android;

/**
 * Constantes de build utilisées au runtime.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "fr.dorberia.android";

    /** Code interne croissant qu’Android lit pour décider si une mise à jour est réelle. */
    public static final int VERSION_CODE = 7;

    /** Version lisible, distincte du code de montée de version. */
    public static final String VERSION_NAME = "1.0";

    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";

    /** Firebase settings, in the formats Firebase checks; placeholders served by this machine's stand-in. */
    public static final String FCM_PROJECT_ID = "dorberia-alerts";

    public static final String FCM_APP_ID = "1:730214659801:android:4f2b9c6e1d8a3057";
    public static final String FCM_API_KEY = "AIzaSyDorberiaStandInPlaceholderKey0123";
    public static final String FCM_SENDER_ID = "730214659801";
}
