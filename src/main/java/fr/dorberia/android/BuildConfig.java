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

    public static final String FCM_PROJECT_ID = "YOUR_FCM_PROJECT_ID";

    public static final String FCM_APP_ID = "YOUR_FCM_APP_ID";
    public static final String FCM_API_KEY = "YOUR_FCM_API_KEY";
    public static final String FCM_SENDER_ID = "YOUR_FCM_SENDER_ID";
}
