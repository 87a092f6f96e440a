/*
 * Reports the connector bundle's version details by returning VersionConstants values as they are,
 * except for the patch level. That value is cleaned before getFullVersion joins the version, patch
 * level and revision into one string.
 */
package branobex.connector.bundleinfo;

/**
 * Object to hold version information for the connector bundle.
 */
public class Version implements ConnectorBundleVersionable {

    @Override
    public String getVersion() {
        return VersionConstants.VERSION;
    }

    @Override
    public String getPatchLevel() {
        String patch = VersionConstants.PATCH_LEVEL;
        // A null value, an empty value or the unfilled placeholder ${patchLevel} all mean no patch
        // and become an empty string.
        if ((null == patch) || (0 == patch.length()) || patch.equals("${patchLevel}") ) {
            patch = "";
        }
        return patch;
    }

    @Override
    public String getFullVersion() {
        String version = getVersion();
        String patch = getPatchLevel();

        if ((null != patch) && (patch.length() > 0)) {
            // No separator is added, so version 8.0 with patch p1 gives 8.0p1.
            version = version + patch;
        }
        String revision = getRevision();
        if (null != revision && revision.length() > 0) {
            // The revision follows a space, so 8.0 with revision r1 gives 8.0 r1; an empty
            // revision adds nothing.
            version = version + " " + revision;
        }

        return version;
    }

    @Override
    public String getRevision() {
        return VersionConstants.REVISION;
    }

    @Override
    public String getRepoLocation() {
        return VersionConstants.REPO_LOCATION;
    }

    @Override
    public String getBuilder() {
        return VersionConstants.BUILDER;
    }

    @Override
    public String getBuildDate() {
        return VersionConstants.BUILDTIME;
    }

    @Override
    public String getBuildHost() {
        return VersionConstants.BUILDHOST;
    }
}
