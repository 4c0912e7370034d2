package de.miremex.android;

/** Build constants (written by hand: this Maven build has no Android Gradle plugin to generate them). */
public final class BuildConfig {
    public static final String APPLICATION_ID = "de.miremex.android";
    public static final String VERSION_NAME = "2.1.43";
    /** SHOUTcast directory API and tune-in hosts; the system property "shoutcast.url" points both at another server. */
    public static final String SHOUTCAST_API_URL = System.getProperty("shoutcast.url", "https://api.shoutcast.com/");
    public static final String SHOUTCAST_TUNEIN_URL = System.getProperty("shoutcast.url", "https://yp.shoutcast.com/");
}
