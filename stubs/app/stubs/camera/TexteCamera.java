package stubs.camera;

/**
 * Stand-in for the device's camera and its text recognition engine, which no served package
 * gives on this host: it hands over the text the camera would read, taken from the system
 * property "camera.texte" (set by a try or a test); null while nothing readable is in view.
 */
public final class TexteCamera {

    private TexteCamera() {
    }

    public static String lit() {
        return System.getProperty("camera.texte");
    }
}
