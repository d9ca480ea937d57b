package qualetec.universalmediaplayer.core;

/**
 * Unity's streaming-assets URL on Android reads jar:file://<apk>!/assets/<file>.
 */
public class Constants {
    /**
     * A streaming-asset URL joins ROOT_PACKAGE, the apk path, ROOT_ASSETS and the file name, in
     * that order.
     */
    public static final String ROOT_PACKAGE = "jar:file://";
    public static final String ROOT_ASSETS = "!/assets/";
}
