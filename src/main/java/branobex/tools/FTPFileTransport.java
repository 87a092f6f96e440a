/*
 * Implements FileTransport over FTP through one commons-net FTPClient kept between calls. connect
 * opens the control connection, checks the greeting, logs in, picks active or passive data mode
 * and switches to binary. download and downloadFile then fetch files through that client. A stream
 * from download leaves its transfer open, so completeDownload must read the server's final reply
 * after the stream is read, and disconnect runs last.
 */
package branobex.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Fetches files over FTP with commons-net. The connect map holds host, port, user, password,
 * connectionMode (active or passive; passive unless "active") and ftpDisableComplete.
 */
public class FTPFileTransport implements FileTransport {

    private static Log _log = LogFactory.getLog(FTPFileTransport.class);

    private FTPClient _client;

    /**
     * Set when completeDownload must not ask the server to confirm a finished transfer.
     */
    private boolean _disableComplete;

    /**
     * Set while a stream opened by download waits for the server's confirmation.
     */
    private boolean _pending;

    @Override
    public boolean connect(Map options) throws Exception {
        String host = (String) options.get("host");
        Object port = options.get("port");
        // otob counts only a Boolean true or the text "true" in any case, so a missing key leaves
        // confirmation on.
        _disableComplete = Util.otob(options.get("ftpDisableComplete"));

        _client = new FTPClient();
        // The port may arrive as a string or a number; toString and trim let either parse, so "
        // 2121 " gives 2121. With no port the client's default FTP port is used.
        if (port != null) {
            _client.connect(host, Integer.parseInt(port.toString().trim()));
        } else {
            _client.connect(host);
        }
        // The socket can open even when the server's greeting refuses the session; such a server
        // is closed and reported as false rather than thrown.
        if (!FTPReply.isPositiveCompletion(_client.getReplyCode())) {
            _log.error("FTP server refused the connection: " + _client.getReplyString());
            disconnect();
            return false;
        }
        if (!_client.login((String) options.get("user"), (String) options.get("password"))) {
            _log.error("FTP login failed for [" + options.get("user") + "]: " + _client.getReplyString());
            disconnect();
            return false;
        }
        if ("active".equalsIgnoreCase((String) options.get("connectionMode"))) {
            _client.enterLocalActiveMode();
        } else {
            _client.enterLocalPassiveMode();
        }
        // Binary mode copies the listing's bytes unchanged instead of translating line endings.
        _client.setFileType(FTP.BINARY_FILE_TYPE);
        return true;
    }

    @Override
    public InputStream download(String pathToFile) throws Exception {
        InputStream is = _client.retrieveFileStream(pathToFile);
        if (is == null) {
            throw new GeneralException("Unable to download [" + pathToFile + "]: " + _client.getReplyString());
        }
        // retrieveFileStream leaves the transfer's closing reply unread; this flag tells
        // completeDownload it must still be read.
        _pending = true;
        return is;
    }

    @Override
    public File downloadFile(String pathToFile, String destination) throws Exception {
        File file = new File(destination);
        OutputStream out = new FileOutputStream(file);
        try {
            if (!_client.retrieveFile(pathToFile, out)) {
                throw new GeneralException("Unable to download [" + pathToFile + "]: " + _client.getReplyString());
            }
        } finally {
            out.close();
        }
        return file;
    }

    @Override
    public boolean completeDownload() {
        boolean completed = true;
        if (_pending && !_disableComplete) {
            try {
                completed = _client.completePendingCommand();
            } catch (IOException e) {
                _log.error("Unable to complete the FTP transfer: " + e.getMessage(), e);
                completed = false;
            }
        }
        // Cleared even when confirmation failed, so a second call returns true without talking to
        // the server.
        _pending = false;
        return completed;
    }

    @Override
    public void disconnect() {
        // Does nothing when connect never ran or the link is already closed. Logout and disconnect
        // failures are only logged, so the disconnect still runs after a failed logout.
        if (_client != null && _client.isConnected()) {
            try {
                _client.logout();
            } catch (IOException e) {
                _log.debug("FTP logout failed: " + e.getMessage());
            }
            try {
                _client.disconnect();
            } catch (IOException e) {
                _log.debug("FTP disconnect failed: " + e.getMessage());
            }
        }
    }
}
