package branobex.connector.bundleinfo;

/**
 * The version and build facts of a connector bundle.
 */
public interface ConnectorBundleVersionable {

    String getVersion();

    String getPatchLevel();

    String getFullVersion();

    String getRevision();

    String getRepoLocation();

    String getBuilder();

    String getBuildDate();

    String getBuildHost();
}
