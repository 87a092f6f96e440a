/*
 * Checks the VMS connector, which reads accounts from a SYSUAF listing file, loading it through
 * ConnectorHost with the application definition at APP. The listing helper writes given text to a
 * temporary file and returns a file= setting, so a test can point a connector at a listing of its
 * own. The iterate helper drains an account iterator into a list. The tests cover one account per
 * record, case-sensitive lookup, configuration checks, that reads leave no open handle, where the
 * file setting is taken from, record boundaries, main and the bundle version.
 */
package branobex.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Assume;
import org.junit.Test;

import branobex.connector.bundleinfo.Version;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import host.ConnectorHost;

/**
 * The VMS connector on a local SYSUAF listing, driven as the host stand-in drives it.
 */
public class VMSConnectorTest {

    private static final String APP = "stubs/data/vms-application.json";

    private static Connector connector(String... settings) throws Exception {
        // Settings go straight to ConnectorHost.load; with none, the file setting given by the
        // application definition is used.
        return ConnectorHost.load(APP, Arrays.asList(settings));
    }

    private static List<ResourceObject> iterate(Connector vms) throws Exception {
        List<ResourceObject> objects = new ArrayList<ResourceObject>();
        CloseableIterator<ResourceObject> it = vms.iterateObjects(Connector.TYPE_ACCOUNT, null, null);
        while (it.hasNext()) {
            objects.add(it.next());
        }
        it.close();
        return objects;
    }

    private static String listing(String text) throws Exception {
        // deleteOnExit removes the file when the JVM ends, so temporary listings don't pile up.
        File file = File.createTempFile("sysuaf", ".lis");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return "file=" + file.getPath();
    }

    @Test
    public void iterateGivesOneAccountPerRecord() throws Exception {
        List<ResourceObject> accounts = iterate(connector());
        assertEquals(3, accounts.size());
        // Index 1 relies on the order of records in the listing.
        ResourceObject alice = accounts.get(1);
        assertEquals("ALICE", alice.getIdentity());
        assertEquals("ALICE SMITH", alice.getAttributes().get("Owner"));
        // UIC keeps its full text, including the bracketed name part.
        assertEquals("[200,12] ([FINANCE,ALICE])", alice.getAttributes().get("UIC"));
        // Flags, Privileges and Identifier come back as lists, while single-value fields stay
        // strings.
        assertEquals(Arrays.asList("DISUSER", "RESTRICTED"), alice.getAttributes().get("Flags"));
        assertEquals("-----  No access  ------", alice.getAttributes().get("Network Secondary"));
        assertEquals(Arrays.asList("NETMBX", "TMPMBX"), alice.getAttributes().get("Privileges"));
        assertEquals(Collections.singletonList("FINANCE_USERS"), alice.getAttributes().get("Identifier"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, ConnectorHost.run(new String[] { APP, "iterate", "account" }, new PrintStream(out)));
        // Printed objects are counted by their opening tag; three accounts give four pieces.
        assertEquals(3, out.toString().split("<ResourceObject ").length - 1);
    }

    @Test
    public void getReadsOneAccountOrNone() throws Exception {
        Connector vms = connector();
        assertEquals("DEV", vms.getObject(Connector.TYPE_ACCOUNT, "BOB", null).getAttributes().get("Account"));
        try {
            // Lower-case bob must not match the record BOB.
            vms.getObject(Connector.TYPE_ACCOUNT, "bob", null);
            fail("the identity is matched with its case");
        } catch (ObjectNotFoundException expected) {
        }
    }

    @Test
    public void testConfigurationNeedsARecordAndAFile() throws Exception {
        connector().testConfiguration();
        try {
            // A file with no Username record fails as a connection failure rather than passing
            // empty.
            connector(listing("No records here\n")).testConfiguration();
            fail("an empty listing passed");
        } catch (ConnectionFailedException expected) {
        }
        Connector noFile = connector();
        ((AbstractConnector) noFile).getAttributes().remove("file");
        try {
            noFile.testConfiguration();
            fail("a missing file setting passed");
        } catch (ConnectorException expected) {
            assertTrue(expected.getMessage().contains("[file]"));
        }
    }

    /** How many of this process's open files are the given one (Linux). */
    private static long openHandles(String file) throws Exception {
        // toRealPath resolves links, so the path compares equal to what the descriptor links point
        // at.
        Path target = Paths.get(file).toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    // A descriptor whose link cannot be read counts as no match.
                    return Files.readSymbolicLink(fd).equals(target);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void getAndTestCloseTheListing() throws Exception {
        // Runs only where /proc/self/fd exists, as on Linux; elsewhere the test is skipped.
        Assume.assumeTrue(Files.isDirectory(Paths.get("/proc/self/fd")));
        // A private copy of the sample listing, so a handle another test holds on the shared file
        // is not counted.
        String setting = listing(new String(Files.readAllBytes(Paths.get("stubs/data/SYSUAF.LIS")), "UTF-8"));
        Connector vms = connector(setting);
        vms.getObject(Connector.TYPE_ACCOUNT, "BOB", null);
        try {
            // A miss also reads the file and must close it as well.
            vms.getObject(Connector.TYPE_ACCOUNT, "NOBODY", null);
        } catch (ObjectNotFoundException expected) {
        }
        vms.testConfiguration();
        // No handle may stay open after a hit, a miss and a configuration test.
        assertEquals(0, openHandles(setting.substring("file=".length())));
    }

    @Test
    public void aSchemaFileSettingComesBeforeTheApplications() throws Exception {
        AbstractConnector vms = (AbstractConnector) connector("file=missing.lis");
        // The connector's own setting names a missing file while the schema config is pointed at
        // the real listing; getting three accounts shows the schema's value is the one used.
        vms.getSchema(Connector.TYPE_ACCOUNT).getConfig().put("file", "stubs/data/SYSUAF.LIS");
        assertEquals(3, iterate(vms).size());
    }

    @Test
    public void recordsEndAtABlankLineOrTheEnd() throws Exception {
        // The last record has no blank line after it, and the header before the first blank line
        // yields no account.
        String last = "Username: LAST                             Owner:  NO BLANK LINE AFTER\nFlags:  DISUSER";
        assertEquals("NO BLANK LINE AFTER",
                iterate(connector(listing("header\n\n" + last))).get(0).getAttributes().get("Owner"));
        try {
            // Two Username lines with no blank line between them must fail, and the iterator wraps
            // the ConnectorException in a RuntimeException.
            iterate(connector(listing("Username: ONE\nUsername: TWO\n\n")));
            fail("two Username lines made one record");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof ConnectorException);
        }
    }

    @Test
    public void mainPrintsTheSampleListing() throws Exception {
        // main reads the fixed path written in its source
        String source = new String(Files.readAllBytes(Paths.get("src/main/java/branobex/connector/VMSConnector.java")), "UTF-8");
        // main takes no arguments, so the path it reads is pulled out of VMSConnector's source
        // text.
        Matcher fileName = Pattern.compile("String fileName = \"([^\"]+)\";").matcher(source);
        assertTrue(fileName.find());
        Path path = Paths.get(fileName.group(1));
        // Skipped if the path already exists, so an existing file is never overwritten or deleted.
        Assume.assumeTrue(Files.notExists(path));
        Path created = path;
        // Walks up to the highest missing ancestor, so cleanup deletes exactly the directories
        // this test creates.
        while (Files.notExists(created.getParent())) {
            created = created.getParent();
        }
        try {
            Files.createDirectories(path.getParent());
        } catch (Exception e) {
            // A path that cannot be created, for example without permission, skips the test
            // instead of failing it.
            Assume.assumeNoException(e);
        }
        Files.copy(Paths.get("stubs/data/SYSUAF.LIS"), path);
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(out));
            VMSConnector.main(new String[0]);
        } finally {
            System.setOut(stdout);
            // Deletes the file, then each parent up to and including created; startsWith stops the
            // loop at the first directory that already existed.
            for (Path p = path; p.startsWith(created); p = p.getParent()) {
                Files.delete(p);
            }
        }
        assertTrue(out.toString().contains("<ResourceObject identity=\"SYSTEM\""));
        assertEquals(3, out.toString().split("<ResourceObject ").length - 1);
    }

    @Test
    public void theBundleVersionIsFull() {
        // The full version is compared with a fixed literal.
        assertEquals("8.0 53edbe8-20190524-075742", new Version().getFullVersion());
    }
}
