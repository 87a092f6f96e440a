/*
 * Exercises the ProjectServer connector through ConnectorHost, both as a loaded Connector and
 * through the run entry that prints output, against an IQServiceStandIn started once for the whole
 * class. The connector and host helpers both put the service's port into the settings, so every
 * test reaches the same running service and shares its store. startService must run before any
 * test and stopService after all of them. Between them the tests check configuration, iteration of
 * users and groups, single reads, provisioning and its per-request results, and a port where
 * nothing listens.
 */
package branobex.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import branobex.object.Permission;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import host.ConnectorHost;
import iqservice.IQServiceStandIn;

/**
 * ProjectServer as the host stand-in drives it, against the IQService stand-in on loopback.
 */
public class ProjectServerTest {

    private static final String APP = "stubs/data/projectserver-application.json";

    private static IQServiceStandIn _service;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the service take any free port; getPort later gives the number that
        // connector and host pass on.
        _service = new IQServiceStandIn(0, "stubs/data/iqservice-store.json").start();
    }

    @AfterClass
    public static void stopService() throws Exception {
        _service.stop();
    }

    private static Connector connector(String... settings) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList(settings));
        // Put first, so every connector reaches the service started in startService whatever other
        // settings the caller adds.
        all.add(0, "IQServicePort=" + _service.getPort());
        return ConnectorHost.load(APP, all);
    }

    private static String host(String... args) {
        List<String> all = new ArrayList<String>(Arrays.asList(APP, "--set", "IQServicePort=" + _service.getPort()));
        all.addAll(Arrays.asList(args));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Joins the exit code, a newline and everything printed, so one string checks both; a
        // passing test command gives "0\nTest passed.\n".
        return ConnectorHost.run(all.toArray(new String[0]), new PrintStream(out)) + "\n" + out;
    }

    private static List<ResourceObject> iterate(String objectType) throws Exception {
        List<ResourceObject> objects = new ArrayList<ResourceObject>();
        // The iterator is drained completely before it is closed, so the list holds every object
        // it yields.
        CloseableIterator<ResourceObject> it = connector().iterateObjects(objectType, null, null);
        while (it.hasNext()) {
            objects.add(it.next());
        }
        it.close();
        return objects;
    }

    @Test
    public void testConfigurationPassesOrGivesTheServiceErrors() throws Exception {
        assertEquals("0\nTest passed.\n", host("test"));
        try {
            connector("password=wrong").testConfiguration();
            fail("a wrong password passed");
        } catch (ConnectorException expected) {
            // The service's own error text must reach the exception message.
            assertTrue(expected.getMessage().contains("Access denied"));
        }
    }

    @Test
    public void iterateReadsEveryPageWithPermissionsAndStatus() throws Exception {
        List<ResourceObject> users = iterate(Connector.TYPE_ACCOUNT);
        assertEquals(3, users.size());
        // Permissions arrive as a list under directPermissions; the second entry is expected to be
        // the Edit right on the bracketed project target.
        List<?> permissions = (List<?>) users.get(0).getAttributes().get("directPermissions");
        assertEquals(2, permissions.size());
        Permission edit = (Permission) permissions.get(1);
        assertEquals("[Project Apollo]", edit.getTarget());
        assertEquals("Edit", edit.getRights());
        // IIQDisabled is absent for the enabled first user and TRUE for the disabled second one,
        // and the raw Disabled attribute is not kept on the object.
        assertNull(users.get(0).getAttributes().get("IIQDisabled"));
        assertEquals(Boolean.TRUE, users.get(1).getAttributes().get("IIQDisabled"));
        assertNull(users.get(0).getAttributes().get("Disabled"));

        assertEquals(3, iterate(Connector.TYPE_GROUP).size());
        // Splitting on the opening tag gives one more piece than there are objects, so three
        // groups give four pieces, hence the minus one.
        assertEquals(3, host("iterate", "group").split("<ResourceObject ").length - 1);
    }

    @Test
    public void getReadsOneObjectOrNone() throws Exception {
        assertEquals("Bob Jones", connector().getObject(Connector.TYPE_ACCOUNT, "i:0#.w|corp\\bob", null)
                .getAttributes().get("PreferredName"));
        // The host prints objects as XML-like text, so the group's attribute value is looked for
        // as a quoted value.
        assertTrue(host("get", "group", "Team Members").contains("value=\"Work on tasks\""));
        try {
            connector().getObject(Connector.TYPE_GROUP, "Nobody", null);
            fail("an unknown group was found");
        } catch (ObjectNotFoundException expected) {
        }
    }

    @Test
    public void provisionCreatesModifiesAndDeletes() {
        // Each step is a separate host run, so state carries from one step to the next only
        // through the service's store.
        String created = host("provision", "account", "Create", "i:0#.w|corp\\dave", "PreferredName=Dave Hill");
        assertTrue(created, created.startsWith("0\nResult of Create account i:0#.w|corp\\dave: status=committed errors=[]"));
        assertTrue(created.contains("<ResourceObject identity=\"i:0#.w|corp\\dave\" displayName=\"Dave Hill\""));
        // Groups+= adds a value; the get that follows confirms PMs now appears in the account.
        assertTrue(host("provision", "account", "Modify", "i:0#.w|corp\\dave", "Groups+=PMs").contains("status=committed"));
        assertTrue(host("get", "account", "i:0#.w|corp\\dave").contains("<String>PMs</String>"));
        assertTrue(host("provision", "account", "Delete", "i:0#.w|corp\\dave").contains("status=committed"));
        // Once the account is deleted, get exits with 1 and its output starts with
        // ObjectNotFoundException.
        assertTrue(host("get", "account", "i:0#.w|corp\\dave").startsWith("1\nObjectNotFoundException"));
    }

    @Test
    public void aFailedRequestKeepsItsErrorToItself() throws Exception {
        AccountRequest modify = new AccountRequest(ObjectOperation.Modify, "i:0#.w|corp\\carol");
        modify.add(new AttributeRequest("LastName", ProvisioningPlan.Operation.Set, "White"));
        AccountRequest delete = new AccountRequest(ObjectOperation.Delete, "i:0#.w|corp\\nobody");
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.add(modify);
        plan.add(delete);
        // Both requests go in one plan; the delete's failure must leave the modify's result
        // committed and free of errors.
        connector().provision(plan);
        assertEquals("committed", modify.getResult().getStatus());
        assertEquals(0, modify.getResult().getErrors().size());
        assertEquals(1, delete.getResult().getErrors().size());
        assertTrue(delete.getResult().getErrors().get(0).contains("User cannot be found"));
    }

    @Test
    public void anUnreachableServiceFails() throws Exception {
        int port;
        // Opening and closing a socket on port 0 yields a port that was free at that moment, so
        // nothing is expected to listen on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        try {
            ConnectorHost.load(APP, Arrays.asList("IQServicePort=" + port)).testConfiguration();
            fail("an unreachable service passed");
        } catch (ConnectorException expected) {
            assertTrue(expected.getMessage().contains("Unable to reach the IQService"));
        }
    }
}
