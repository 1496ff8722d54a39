package storage;

/**
 * Where the app keeps its files. Every path of the screens starts from one root, the parent of the
 * app's external files directory, which is set once at application start. rootDir, basePath,
 * rootPath and externalRoot are the names the screens read it under.
 */
public final class AppStorage {
    public static String rootDir;
    public static String basePath;
    public static String rootPath;
    public static String externalRoot;

    /** The user restored from the saved label settings. */
    public static String username;
    public static int userType;

    private AppStorage() {
    }

    public static void setRoot(String root) {
        rootDir = root;
        basePath = root;
        rootPath = root;
        externalRoot = root;
    }
}
