package dev.garletia.firetvupdates;

/**
 * Constantes geradas no build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "dev.garletia.firetvqa.interface0120";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "firetv";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "0.12.0-interface-tv-homologacao";
}
