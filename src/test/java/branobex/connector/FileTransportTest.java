/*
 * Runs the VMS connector through ConnectorHost against an embedded FTP server and an SSH server
 * with SCP. Both are bound to loopback on free ports and serve a temporary folder holding a copy
 * of the sample listing. Most tests compare a remote transport's output with that of iterate
 * account under the application's settings alone. Setup runs once for the class. It also points
 * user.home at a folder whose known_hosts trusts the SSH host key, and stopServers puts the old
 * value back.
 */
package branobex.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.UserAuthFactory;
import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import host.ConnectorHost;

/**
 * Reads the sample listing over FTP and SCP from servers started on loopback.
 */
public class FileTransportTest {

    private static final String APP = "stubs/data/vms-application.json";

    /**
     * The root both servers serve: the FTP user's home directory and the SSH virtual file system's
     * root.
     */
    private static Path _root;

    private static FtpServer _ftp;

    private static int _ftpPort;

    private static SshServer _ssh;

    /**
     * The user.home value from before the class ran, restored in stopServers.
     */
    private static String _userHome;

    /** The client's RSA key, as a PEM encrypted with the passphrase "key-pass". */
    private static String _clientKey;

    @BeforeClass
    public static void startServers() throws Exception {
        _root = Files.createTempDirectory("transport");
        // Every transport fetches SYSUAF.LIS from this folder, so tests name it without a path.
        Files.copy(Paths.get("stubs/data/SYSUAF.LIS"), _root.resolve("SYSUAF.LIS"));

        FtpServerFactory ftpFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port; the chosen one is read back once the server
        // has started.
        listener.setPort(0);
        ftpFactory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // The clear-text encryptor makes the password saved below compare exactly as written.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        ftpFactory.setUserManager(users.createUserManager());
        BaseUser user = new BaseUser();
        user.setName("vms");
        user.setPassword("secret");
        user.setHomeDirectory(_root.toString());
        ftpFactory.getUserManager().save(user);
        _ftp = ftpFactory.createServer();
        _ftp.start();
        _ftpPort = ftpFactory.getListener("default").getPort();

        _ssh = SshServer.setUpDefaultServer();
        _ssh.setHost("127.0.0.1");
        _ssh.setPort(0);
        // An RSA host key is generated into the temporary folder; it is loaded again below to
        // write known_hosts.
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(_root.resolve("hostkey.ser"));
        keys.setAlgorithm("RSA");
        _ssh.setKeyPairProvider(keys);
        // Ganymed build210 needs these older algorithms
        List kex = new ArrayList(_ssh.getKeyExchangeFactories());
        // Added to the default lists rather than replacing them, so other clients still find the
        // algorithms they already use.
        kex.add(ServerBuilder.DH2KEX.apply(BuiltinDHFactories.dhg14));
        _ssh.setKeyExchangeFactories(kex);
        List signatures = new ArrayList(_ssh.getSignatureFactories());
        signatures.add(BuiltinSignatures.rsa);
        _ssh.setSignatureFactories(signatures);
        // Password login accepts only the user and password that host() and connector() pass, so
        // any other password fails authentication.
        _ssh.setPasswordAuthenticator((name, password, session) -> "vms".equals(name) && "secret".equals(password));
        KeyPair client = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Public-key login accepts only the pair generated here; its private half is stored as an
        // encrypted PEM for the key-login test.
        _ssh.setPublickeyAuthenticator((name, key, session) -> KeyUtils.compareKeys(key, client.getPublic()));
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(client.getPrivate(), new JcePEMEncryptorBuilder("DES-EDE3-CBC").build("key-pass".toCharArray()));
        }
        _clientKey = pem.toString();
        // The SCP command factory serves scp requests, and the virtual file system resolves their
        // paths under the temporary folder.
        _ssh.setCommandFactory(new ScpCommandFactory());
        _ssh.setFileSystemFactory(new VirtualFileSystemFactory(_root));
        _ssh.start();

        // sshj checks the server's key against the user's known_hosts
        Path home = Files.createTempDirectory("home");
        Files.createDirectories(home.resolve(".ssh"));
        // The host key's public half in OpenSSH form. The bracketed host:port form is how
        // known_hosts names a server on a non-default port.
        String key = PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic());
        Files.write(home.resolve(".ssh/known_hosts"),
                Collections.singletonList("[127.0.0.1]:" + _ssh.getPort() + " " + key));
        // The old value is saved before the property changes, so stopServers can restore it.
        _userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterClass
    public static void stopServers() throws Exception {
        System.setProperty("user.home", _userHome);
        _ftp.stop();
        _ssh.stop();
    }

    /**
     * Builds ConnectorHost arguments: the application file, overrides for host, transport
     * credentials and file name, then the caller's own arguments. The exit code is prefixed to the
     * captured output, so one string comparison checks both.
     */
    private static String host(String... args) {
        List<String> all = new ArrayList<String>(Arrays.asList(APP, "--set", "host=127.0.0.1", "--set",
                "transportUser=vms", "--set", "transportUserPassword=secret", "--set", "file=SYSUAF.LIS"));
        all.addAll(Arrays.asList(args));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = ConnectorHost.run(all.toArray(new String[0]), new PrintStream(out));
        return code + "\n" + out;
    }

    /**
     * The reference output of iterate account without overrides. The exit code is written as 0, so
     * a matching host() call must also exit with 0.
     */
    private static String local() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConnectorHost.run(new String[] { APP, "iterate", "account" }, new PrintStream(out));
        return "0\n" + out;
    }

    @Test
    public void ftpGivesTheLocalAccounts() {
        assertEquals(local(), host("--set", "filetransport=ftp", "--set", "port=" + _ftpPort, "iterate", "account"));
    }

    @Test
    public void scpOverSshjGivesTheLocalAccounts() {
        assertEquals(local(), host("--set", "filetransport=scp", "--set", "port=" + _ssh.getPort(), "iterate", "account"));
    }

    @Test
    public void scpOverGanymedGivesTheLocalAccounts() {
        // The string "true" selects the Ganymed SCP client, which must return the same records as
        // the sshj path tested above.
        assertEquals(local(), host("--set", "filetransport=scp", "--set", "useGanymedClient=true", "--set",
                "port=" + _ssh.getPort(), "iterate", "account"));
    }

    /**
     * Loads the connector without running an operation, so a test can reach its attributes, file
     * methods and _fileStats directly.
     */
    private static VMSConnector connector(String transport, int port, String password) throws Exception {
        return (VMSConnector) ConnectorHost.load(APP, Arrays.asList("filetransport=" + transport, "host=127.0.0.1",
                "port=" + port, "transportUser=vms", "transportUserPassword=" + password, "file=SYSUAF.LIS"));
    }

    @Test
    public void aListingThatCannotBeReadFailsTheConnection() throws Exception {
        // A missing local file makes the test command exit with 1 and report a
        // ConnectionFailedException naming the path.
        assertTrue(host("--set", "filetransport=local", "--set", "file=/no/such/file", "test")
                .startsWith("1\nConnectionFailedException: File not found: /no/such/file"));
        // An unknown transport name appears as a GeneralException wrapped in a
        // ConnectionFailedException.
        assertTrue(host("--set", "filetransport=sftp", "iterate", "account")
                .contains("ConnectionFailedException: branobex.tools.GeneralException: Unknown transport: sftp"));
        // Session count before the failed logins, used below to check that the failed SCP session
        // is released.
        int sessions = _ssh.getActiveSessions().size();
        for (String transport : Arrays.asList("filetransport=ftp", "filetransport=scp")) {
            // Only "filetransport=ftp" ends with "ftp", so each transport gets its own server's
            // port.
            String port = "port=" + (transport.endsWith("ftp") ? _ftpPort : _ssh.getPort());
            String out = host("--set", transport, "--set", port, "--set", "transportUserPassword=wrong", "get", "account", "BOB");
            // The whole output doubles as the assertion message. "onnect" matches both "connect"
            // and "Connect".
            assertTrue(out, out.startsWith("1\nConnectionFailedException: ")
                    && (out.contains("onnect") || out.contains("authenticate")));
        }
        // the SCP connection that failed to authenticate is closed
        for (int wait = 0; wait < 50 && _ssh.getActiveSessions().size() > sessions; wait++) {
            // Polls at most 50 times at 100 ms, about five seconds in all, since the server may
            // drop the session after the client has returned.
            Thread.sleep(100);
        }
        assertEquals(sessions, _ssh.getActiveSessions().size());
    }

    @Test
    public void aDestinationGetsACopyWithItsStats() throws Exception {
        long size = Files.size(_root.resolve("SYSUAF.LIS"));
        // The same checks run first for FTP and then for SCP.
        for (VMSConnector vms : Arrays.asList(connector("ftp", _ftpPort, "secret"), connector("scp", _ssh.getPort(), "secret"))) {
            File destination = Files.createTempDirectory("copy").resolve("SYSUAF.LIS").toFile();
            // With a destination, getFileStream also leaves a local copy. The stream must yield
            // the whole file, and the copy must have the same size.
            try (InputStream in = vms.getFileStream("SYSUAF.LIS", destination.getPath())) {
                assertEquals(size, in.readAllBytes().length);
            }
            assertEquals(size, destination.length());
            // _fileStats must hold the copy's absolute path and its length as a long, so it equals
            // size.
            assertEquals(destination.getAbsolutePath(), vms._fileStats.get("absolutePath"));
            assertEquals(size, vms._fileStats.get("length"));
        }
    }

    @Test
    public void scpAuthenticatesAsItsSettingsSay() throws Exception {
        // Ganymed, chosen by a string setting, opens an encrypted key with the key's passphrase
        VMSConnector vms = connector("scp", _ssh.getPort(), "secret");
        vms.getAttributes().put("useGanymedClient", "true");
        vms.getAttributes().put("scpPrivateKey", _clientKey);
        vms.getAttributes().put("PassphraseForPrivateKey", "key-pass");
        // Only public-key login is allowed, so the login has to succeed with the PEM key and its
        // passphrase.
        vms.getAttributes().put("scpAuthMethods", Collections.singletonList("publickey"));
        // DEV is BOB's Account value in the sample listing; reading it shows the file was fetched
        // and parsed.
        assertEquals("DEV", vms.getObject(Connector.TYPE_ACCOUNT, "BOB", null).getAttributes().get("Account"));
        // sshj answers keyboard-interactive on a server that offers nothing else
        List<UserAuthFactory> factories = _ssh.getUserAuthFactories();
        // Only keyboard-interactive is offered inside this block; the finally restores the
        // server's factories so later tests can log in by password or key again.
        _ssh.setUserAuthFactories(Collections.singletonList(UserAuthKeyboardInteractiveFactory.INSTANCE));
        try {
            vms = connector("scp", _ssh.getPort(), "secret");
            vms.getAttributes().put("scpAuthMethods", Collections.singletonList("keyboard-interactive"));
            assertEquals("DEV", vms.getObject(Connector.TYPE_ACCOUNT, "BOB", null).getAttributes().get("Account"));
        } finally {
            _ssh.setUserAuthFactories(factories);
        }
    }

    @Test
    public void closeResourcesFinishesStreamedDownloads() throws Exception {
        // Where the check at the end looks for the copy the SCP transport fetched.
        File copy = new File(System.getProperty("java.io.tmpdir"), "SYSUAF.LIS");
        for (VMSConnector vms : Arrays.asList(connector("ftp", _ftpPort, "secret"), connector("scp", _ssh.getPort(), "secret"))) {
            // With no destination, each stream is a streamed download left for closeResources to
            // finish.
            try (InputStream in = vms.getFileStream("SYSUAF.LIS")) {
                assertEquals(Files.size(_root.resolve("SYSUAF.LIS")), in.readAllBytes().length);
            }
            // Runs only after the stream has been fully read and closed, once for each transport.
            vms.closeResources();
        }
        // the SCP transport removes the file it fetched into the temporary folder
        assertTrue(!copy.exists());
    }
}
