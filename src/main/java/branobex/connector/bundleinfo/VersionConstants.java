package branobex.connector.bundleinfo;

/**
 * Constants related to version information for the connector bundle.
 */
public class VersionConstants {

    /**
     * getFullVersion() is built from VERSION, PATCH_LEVEL and REVISION. With the empty patch it is
     * VERSION, a space, then REVISION.
     */
    public static final String VERSION = "8.0";

    // If it is empty or unresolved, getPatchLevel() will return an empty string.
    public static final String PATCH_LEVEL = "";

    public static final String REVISION = "53edbe8-20190524-075742";

    // The location in the version control repository where this was built.
    public static final String REPO_LOCATION = "RC_8.0";

    // The build system.
    public static final String BUILDER = "jenkins";

    // The build time.
    public static final String BUILDTIME = "05/24/2019 11:02 AM -0500";

    // The host machine where the binary was built.
    public static final String BUILDHOST = "build-host.example";

    private VersionConstants() {
        // Not instantiable
    }
}
