package branobex.tools;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * A way of fetching a file from a remote host. connect runs first; completeDownload and
 * disconnect run last, in that order.
 */
public interface FileTransport {

    /**
     * Connects and authenticates with the settings in the map (host, port, user, password and
     * the transport's own keys).
     *
     * @return true when the transport is ready for downloads
     */
    boolean connect(Map options) throws Exception;

    /**
     * Opens a stream on the remote file.
     */
    InputStream download(String pathToFile) throws Exception;

    /**
     * Copies the remote file to the local destination and returns the copy.
     */
    File downloadFile(String pathToFile, String destination) throws Exception;

    /**
     * Finishes the transfers that download started.
     */
    boolean completeDownload();

    void disconnect();
}
