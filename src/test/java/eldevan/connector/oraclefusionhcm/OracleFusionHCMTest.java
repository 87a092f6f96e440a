/*
 * Runs OracleFusionHCMIterator and the OracleFusionHCMUtil helpers against a local HCM HTTP
 * service loaded from a sample workers file. The service is shared by the whole class: it starts
 * before any test and stops after all of them. attributes() builds the connector configuration
 * that every test passes to the iterator, to ExecutionMediator or to the util. Because the URL is
 * built from the service's port, attributes() works only after startService has run.
 */
package eldevan.connector.oraclefusionhcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import connector.common.http.exception.HttpException;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.resource.Resource;
import eldevan.ConnectorException;
import eldevan.tools.Message;
import hcm.HcmStandIn;

/**
 * Oracle Fusion HCM aggregation against the HCM stand-in on loopback, over the sample workers.
 */
public class OracleFusionHCMTest {

  /**
   * Shared by every test; set in startService and stopped in stopService.
   */
  private static HcmStandIn hcm;

  @BeforeClass
  public static void startService() throws Exception {
    // The URL in attributes() comes from getPort, not from the 0 passed here.
    hcm = new HcmStandIn(0, "stubs/data/hcm-workers.json");
  }

  @AfterClass
  public static void stopService() {
    hcm.stop();
  }

  /**
   * The password selects success or failure, and the flag turns on the second pass over terminated
   * workers. HIRE_DATE is mapped but is not a schema attribute, and the test at 84 shows it never
   * reaches an account.
   */
  private static Map<String, Object> attributes(String password, boolean terminated) {
    Map<String, Object> attributes = new HashMap<>();
    attributes.put("url", "http://127.0.0.1:" + hcm.getPort());
    attributes.put("username", "hcmadmin");
    attributes.put("password", password);
    attributes.put("authenticationType", "Basic");
    // A small page size makes the sample workers span several requests, so paging is exercised.
    attributes.put("pageSize", "2");
    attributes.put("aggregatedTerminatedWorkers", terminated);
    attributes.put("accountSchemaAttributeNames",
        Arrays.asList("PERSON_NUMBER", "DISPLAY_NAME", "TERMINATION_DATE", "ASSIGNMENT_BUSINESS_UNIT_ID"));
    Map<String, Object> mappings = new LinkedHashMap<>();
    mappings.put("PERSON_NUMBER", "PersonNumber");
    mappings.put("DISPLAY_NAME", "DisplayName");
    mappings.put("TERMINATION_DATE", "TerminationDate");
    mappings.put("HIRE_DATE", "HireDate");
    // A path through the assignments list; with two assignments the values come back comma-joined
    // (see 83).
    mappings.put("ASSIGNMENT_BUSINESS_UNIT_ID", "assignments.BusinessUnitId");
    attributes.put("attributeMappings", mappings);
    return attributes;
  }

  /**
   * Drains the iterator. The final check ensures hasNext stays false once it is exhausted, rather
   * than starting over.
   */
  private static List<Map<String, Object>> aggregate(Map<String, Object> attributes) throws Exception {
    List<Map<String, Object>> accounts = new ArrayList<>();
    OracleFusionHCMIterator iterator = new OracleFusionHCMIterator(attributes);
    while (iterator.hasNext()) {
      accounts.add(iterator.next());
    }
    assertFalse(iterator.hasNext());
    return accounts;
  }

  @Test
  public void aggregatesActiveThenPastTerminatedWorkers() throws Exception {
    List<Map<String, Object>> accounts = aggregate(attributes("hcm-secret", true));
    List<String> numbers = new ArrayList<>();
    for (Map<String, Object> account : accounts) {
      numbers.add((String) account.get("PERSON_NUMBER"));
    }
    // 1001 to 1005 are the active pass, and 1005, 1006 and 1007 come from the terminated pass.
    // That is why 1005 appears twice.
    assertEquals(Arrays.asList("1001", "1002", "1003", "1004", "1005", "1005", "1006", "1007"), numbers);
    assertEquals("300000001234567,300000007654321", accounts.get(3).get("ASSIGNMENT_BUSINESS_UNIT_ID"));
    assertFalse(accounts.get(0).containsKey("HIRE_DATE"));
    assertEquals(null, accounts.get(4).get("IIQDisabled"));
    // The second 1005 record holds only PERSON_NUMBER and the incomplete flag, so its size is 2.
    assertEquals(2, accounts.get(5).size());
    assertEquals(true, accounts.get(5).get("incomplete"));
    // 1006 comes back complete and marked disabled, unlike the active 1005 at index 4.
    assertEquals(true, accounts.get(6).get("IIQDisabled"));
    assertEquals("Finn Wolfe", accounts.get(6).get("DISPLAY_NAME"));
  }

  @Test
  public void pagingStopsAfterTheActiveWorkersWithoutTerminated() throws Exception {
    // Without terminated workers, paging ends after the five active workers.
    assertEquals(5, aggregate(attributes("hcm-secret", false)).size());
  }

  @Test
  public void failuresGiveTheBundlesTexts() throws Exception {
    try {
      aggregate(attributes("wrong", true));
      fail("a wrong password was accepted");
    } catch (ConnectorException e) {
      // Checks the text against both the message-bundle lookup and a literal prefix, so a missing
      // bundle key cannot pass unnoticed.
      assertEquals(new Message("err_msg_oracle_fusion_hcm_invalid_url_username_password").getMessage(), e.getMessage());
      assertTrue(e.getMessage().startsWith("Invalid URL, username or password"));
    }
    for (int code : new int[] {403, 404, 500}) {
      try {
        OracleFusionHCMUtil.handleConnectorException(new HttpException(code, "HTTP " + code));
        fail("nothing was thrown");
      } catch (ConnectorException e) {
        // 403 and 404 get fixed texts, while 500 keeps the HttpException's own message.
        assertEquals(code == 403 ? "The Oracle Fusion HCM user is not allowed to perform this operation."
            : code == 404 ? "Unable to connect to the Oracle Fusion HCM host: check the URL." : "HTTP 500", e.getMessage());
      }
    }
  }

  @Test
  public void testConnectionAndGetObjectEndpointsRun() throws Exception {
    Map<String, Object> attributes = attributes("hcm-secret", false);
    List<Resource> test = new ExecutionMediator(attributes)
        .processEndpoint(OracleFusionHCMUtil.createTestConnectionEndpointConfig(attributes), null, null);
    assertEquals(1, test.size());
    List<Resource> found = new ExecutionMediator(attributes)
        .processEndpoint(OracleFusionHCMUtil.createGetObjectEndpointConfig(attributes, "1006"), null, null);
    assertEquals(1, found.size());
    assertEquals("Finn Wolfe", found.get(0).get("DISPLAY_NAME"));
  }

  @Test
  public void onlyAnEarlierTerminationDateTerminates() throws Exception {
    // getDate(0) is today and getDate(-1) is yesterday, both formatted as the connector formats
    // termination dates. Only yesterday's date counts as terminated, and an empty date does not.
    String today = OracleFusionHCMConstants.formatter.format(OracleFusionHCMUtil.getDate(0));
    String yesterday = OracleFusionHCMConstants.formatter.format(OracleFusionHCMUtil.getDate(-1));
    assertFalse(OracleFusionHCMUtil.isPersonTerminated(Collections.singletonMap("TERMINATION_DATE", today)));
    assertTrue(OracleFusionHCMUtil.isPersonTerminated(Collections.singletonMap("TERMINATION_DATE", yesterday)));
    assertFalse(OracleFusionHCMUtil.isPersonTerminated(Collections.singletonMap("TERMINATION_DATE", "")));
  }
}
