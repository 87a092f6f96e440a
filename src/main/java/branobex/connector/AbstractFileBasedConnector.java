package branobex.connector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.tools.FTPFileTransport;
import branobex.tools.FileTransport;
import branobex.tools.GeneralException;
import branobex.tools.Util;
import eldevan.connector.transport.SCPFileTransport;

/**
 * The root connector for all file based connectors. Provides methods to read
 * files via local filesystem, SCP, or FTP.
 */
@SuppressWarnings("unchecked")
public abstract class AbstractFileBasedConnector extends AbstractConnector {
    private static Log log = LogFactory.getLog(AbstractFileBasedConnector.class);

    /**
     * The type of transport to use. See the TRANSPORT_TYPE_* constants.
     */
    public static final String CONFIG_TRANSPORT = "filetransport";

    /**
     * The regular expression to apply to file names.
     */
    public static final String CONFIG_REGULAR_EXPRESSION = "regularExpression";

    /**
     * The username to use when connecting to the remote host.
     */
    public static final String CONFIG_TRANSPORT_USER = "transportUser";

    /**
     * The password for transport user.
     */
    public static final String CONFIG_TRANSPORT_USER_PW = "transportUserPassword";

    /**
     * The private key for use with SCP
     */
    public static final String CONFIG_SCP_PRIVATE_KEY = "scpPrivateKey";

    /**
     * The file to transfer.
     */
    public static final String CONFIG_FILE = "file";

    /**
     * The port to which to connect.
     */
    public static final String CONFIG_PORT = "port";

    /**
     * The directory (or file?) on the local file system to which to move
     * existing files before starting a new file transfer.
     */
    @Deprecated
    public static final String CONFIG_DEST_DIR = "fileTransferDestinationDirectory";

    /** Supported transport strategies. */
    public static final String TRANSPORT_TYPE_LOCAL = "local";

    public static final String TRANSPORT_TYPE_FTP = "ftp";

    public static final String TRANSPORT_TYPE_SCP = "scp";

    /**
     * Transports needed to perform the contents delivery. May be zero or many
     * depending on the operation.
     */
    private List<FileTransport> _transports;

    /**
     * Map file details, like name, size, lastModified.
     */
    Map<String, Object> _fileStats;

    /**
     * Create a connector using the given application.
     * 
     * @param application the application to use to create the connector
     */
    public AbstractFileBasedConnector(Application application) {
        super(application);
        // Starts empty; each successful connect adds one transport.
        _transports = new ArrayList<FileTransport>();
    }
    
    /**
     * Same as the two-argument form with no destination, so remote files are streamed directly
     * rather than copied locally.
     */
    protected InputStream getFileStream(String filename)
            throws GeneralException {
        return getFileStream(filename, null);
    }

    /**
     * Stats are recorded only for existing files. Entries are overwritten, never reset, so values
     * from an earlier call remain until replaced. length is in bytes and lastModified in epoch
     * milliseconds.
     */
    private void buildFileStats(File file) {
        if (file != null && file.exists()) {
            if (_fileStats == null) {
                _fileStats = new HashMap<String, Object>();
            }
            _fileStats.put("fileName", file.getName());
            _fileStats.put("absolutePath", file.getAbsolutePath());
            _fileStats.put("length", file.length());
            _fileStats.put("lastModified", file.lastModified());
        }
    }
    
    /**
     * Get an input stream for the given file name.
     *
     * @param  filename     The name of the file to return an input stream for.
     *
     * @return An input stream for the given file.
     *
     * @throws GeneralException  If the input stream could not be created.
     */
    protected InputStream getFileStream(String filename,
                                        String destination)
    throws GeneralException {

        InputStream is = null;
        File file = null;

        if (filename == null)
            throw new GeneralException("Filename cannot be null.");

        try {
            String transport = getStringAttribute(CONFIG_TRANSPORT);

            // A missing transport setting means local. compareTo == 0 is an exact, case-sensitive
            // match.
            if ((transport == null) || (TRANSPORT_TYPE_LOCAL.compareTo(transport) == 0)) {
                file = new File(filename);

                // If the file exists at the given path, use it.
                // If the file has a relative path, check for it under the
                // app home directory.
                // If all of that fails, just use the original file name.
                if (! file.exists() &&
                    (! file.isAbsolute())) {
                    // The app home fallback is tried only for a relative path that does not exist
                    // as given. If the app home cannot be found, the original path is kept.
                    String appHome = getAppHome();
                    if (appHome != null) {
                        String tmpFilename = appHome + File.separator + filename;
                        file = new File(tmpFilename);
                        if (! file.exists()) {
                            // Falling back to the original name keeps the later exists check tied
                            // to the path as configured.
                            file = new File(filename);
                        }
                    }
                }

                // When no local file is found, no exception is raised and null is returned, so
                // callers must handle a null stream.
                if (file.exists()) {
                    buildFileStats(file);
					is = new BufferedInputStream(new FileInputStream(file));
                }
            }
            else {
                String host = getRequiredStringAttribute("host");
                String user = getRequiredStringAttribute(CONFIG_TRANSPORT_USER);
                String port = getStringAttribute(CONFIG_PORT);

                // Copying all application attributes passes transport-specific settings through.
                // Host, user and port are then overwritten with the resolved values; port may be
                // null.
                Map connectMap = new HashMap(getAttributes());
                connectMap.put("host", host);
                connectMap.put("user", user);
                connectMap.put("port", port);

                if (TRANSPORT_TYPE_FTP.compareTo(transport) == 0) {
                    // FTP requires a password. SCP below treats it as optional, since a private
                    // key may be supplied instead.
                    String pw = getRequiredEncryptedAttribute(CONFIG_TRANSPORT_USER_PW);
                    connectMap.put("password", pw);
                    
                    String mode = getStringAttribute("connectionMode");
                    if (mode != null)
                        connectMap.put("connectionMode", mode);

                    is = ftpContents(connectMap, filename, destination);
                }
                else
                if (TRANSPORT_TYPE_SCP.compareTo(transport) == 0) {
                    
                    String privateKey = getStringAttribute(CONFIG_SCP_PRIVATE_KEY);
                    if (privateKey != null) {
                        if (log.isDebugEnabled()) 
                            log.debug("Setting private key.");
                        connectMap.put("privateKey", privateKey);
                    }
                    
                    String pw = getEncryptedAttribute(CONFIG_TRANSPORT_USER_PW);
                    if (pw != null)
                        connectMap.put("password", pw);
    
                    is = scpContents(connectMap, filename, destination);
                }
                else {
                    throw new GeneralException("Unknown transport: " + transport);
                }
            }
            // With a destination, stats describe the downloaded local copy and replace any set
            // earlier. Nothing is recorded if that file does not exist.
            if (destination != null) {
                file = new File(destination);
                buildFileStats(file);
            }
        }
        catch (Exception e) {
            // Every failure, including an IOException from opening the stream, reaches callers as
            // a GeneralException.
            throw new GeneralException(e);
        }
        return is;
    }

    /**
     * Reads the contents of a file via ftp.
     */
    private InputStream ftpContents(Map<String, Object> connectMap, String filename, String destination)
      throws Exception {

        FileTransport transport = new FTPFileTransport();
        
        return getInputStream(transport, connectMap, filename, destination);
    }

    /**
     * Reads the contents of a file via scp.
     */
    private InputStream scpContents(Map<String, Object> connectMap, String filename, String destination)
      throws Exception {

        FileTransport transport = new SCPFileTransport(log);

        return getInputStream(transport, connectMap, filename, destination);
    }

    /**
     * Prepare the transport for a download.
     * 
     * @param connectMap
     * @throws GeneralException
     */
    private void initTransfer(FileTransport transport, Map<String, Object> connectMap) throws Exception {

        // A null map is replaced so the flag below can still be stored.
        if (connectMap == null)
            connectMap = new HashMap<String, Object>();
        // The flag is added only when true, so the transport sees no key rather than false.
        boolean disableFtpComplete = getBooleanAttribute("ftpDisableComplete");
        if (disableFtpComplete)
            connectMap.put("ftpDisableComplete", Boolean.TRUE);

        boolean success = transport.connect(connectMap);
        if (!success)
            throw new GeneralException("Unable to connect to file transfer server.");
        // The transport is registered only after a successful connect, so closeResources can later
        // complete and disconnect it.
        this._transports.add(transport);
    }

    /**
     * Downloads a file via the supplied transport.
     * 
     * @param transport
     * @param connectMap
     * @param filename
     * @param destination the local file where the file should be downloaded
     * @return an InputStream to the destination or the remote file
     * 
     * @throws GeneralException
     * @throws IOException
     */
    private InputStream getInputStream(FileTransport transport, Map<String, Object> connectMap, String filename,
                                       String destination) throws Exception {
        
        InputStream inputStream = null;

        initTransfer(transport, connectMap);

        if (destination != null) {
            // With a destination the remote file is copied locally and the transport is finished
            // here. The returned stream reads the local copy.
            File destFile = transport.downloadFile(filename, destination);
            if (destFile == null) {
                throw new GeneralException("Unable to download file [" + filename + "]");
            }
            inputStream = new BufferedInputStream(new FileInputStream(destFile));
            // close transport if we are done with it
            closeTransport(transport);
            transport = null;
        } else {
            // Without a destination the stream reads from the open transport. The transport stays
            // connected until closeResources runs, so callers call it after reading.
            inputStream = transport.download(filename);
        }

        return inputStream;
    }
    
    private void closeTransport(FileTransport transport) {
        if (transport != null) {
            // completeDownload runs before disconnect, while the connection is still open.
            transport.completeDownload();
            transport.disconnect();
        }
    }

    /**
     * Skips the given number of lines.
     */
    public static void skipLines(BufferedReader reader,
      int toSkip)
      throws ConnectorException
    {
        int skipped = 0;
        String line = null;
        try {
            // The post-increment reads exactly toSkip lines; for example, 3 reads 3 lines. Zero or
            // a negative count reads none. Past end of input, readLine returns null and the loop
            // continues without error.
            while (skipped++ < toSkip) {
                line = reader.readLine();
                if (log.isDebugEnabled()) log.debug("Skipping [" + line + "]");
            }
        } catch (IOException e) {
            throw new ConnectorException(e);
        }
    }
    
    /**
     * Returns null rather than throwing when the home cannot be resolved, so local lookup uses the
     * plain filename.
     */
    private String getAppHome() {
        String appHome = null;

        try {
            appHome = Util.getApplicationHome();
        }
        catch (Exception e) {
            log.error("Unable to find application home.");
        }

        return appHome;
    }
    
    /**
     * Errors while closing are logged, not thrown. A failure stops the loop before the list is
     * cleared.
     */
    protected void closeResources() {
        try {
            if (this._transports != null && this._transports.size() > 0) {
                for (FileTransport transport : this._transports) {
                    closeTransport(transport);
                }
                this._transports.clear();
            }
        }
        catch (Exception e) {
            if(log.isErrorEnabled()) {
                log.error("error closing file resources:" + e.getMessage(), e);
            }
        }
    }
}
