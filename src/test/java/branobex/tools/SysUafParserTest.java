/*
 * Checks SysUafParser.parseRecord on single SYSUAF records, each parsed against the first default
 * schema of a VMSConnector. Every test joins its lines with newlines, and the cases cover two
 * labelled values on one line, access lines split into primary and secondary columns, and
 * privilege and identifier blocks gathered into names.
 */
package branobex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Test;

import branobex.connector.VMSConnector;
import branobex.object.Application;
import branobex.object.Schema;

/**
 * The branches of one SYSUAF record's parse.
 */
public class SysUafParserTest {

    /**
     * Built once from a connector on an empty Application and passed to every parse.
     */
    private static final Schema SCHEMA = new VMSConnector(new Application()).getDefaultSchemas().get(0);

    private static Map<String, Object> parse(String... lines) {
        return SysUafParser.parseRecord(String.join("\n", lines), SCHEMA);
    }

    @Test
    public void labelledValuesStandTwoToALine() {
        Map<String, Object> values = parse(
                "Username: SYSTEM                           Owner:  SYSTEM MANAGER",
                "Account:  SYSTEM                           UIC:    [1,4] ([SYSTEM])",
                "Default:  SYS$SYSROOT:[SYSMGR]",
                "LGICMD:",
                "Expiration:            (none)    Pwdminimum:  8   Login Fails:     0");
        // Two labels share a line, so Username's value ends before Owner while Owner's runs to the
        // end of the line.
        assertEquals("SYSTEM MANAGER", values.get("Owner"));
        assertEquals("[1,4] ([SYSTEM])", values.get("UIC"));
        assertEquals("SYS$SYSROOT:[SYSMGR]", values.get("Default"));
        // Expiration appears in the lines but is not kept in the result.
        assertFalse(values.containsKey("Expiration"));
    }

    @Test
    public void accessLinesHoldPrimaryAndSecondaryColumns() {
        Map<String, Object> values = parse("Username: A",
                "Local:    ########............####            -----  No access  ------");
        // The access line splits into two columns, stored under the label followed by Primary and
        // Secondary.
        assertEquals("########............####", values.get("Local Primary"));
        assertEquals("-----  No access  ------", values.get("Local Secondary"));
    }

    @Test
    public void privilegeAndIdentifierBlocksGiveNames() {
        Map<String, Object> values = parse("Username: A",
                "Authorized Privileges:",
                "  NETMBX       TMPMBX",
                "  OPER",
                "Default Privileges:",
                "  TMPMBX       GROUP",
                "Identifier                         Value           Attributes",
                "  DEVELOPERS                       %X80010020      RESOURCE",
                "  SYS$NODE_A                       %X80010001");
        // Continuation lines of a block are joined with single spaces.
        assertEquals("NETMBX TMPMBX OPER", values.get("Authorized Privileges"));
        assertEquals("TMPMBX GROUP", values.get("Default Privileges"));
        // Privileges is the ordered union of both blocks, so TMPMBX appears once.
        assertEquals(new LinkedHashSet<String>(Arrays.asList("NETMBX", "TMPMBX", "OPER", "GROUP")), values.get("Privileges"));
        // Only the first column of identifier rows is kept; the value and attribute columns are
        // dropped.
        assertEquals("DEVELOPERS SYS$NODE_A", values.get("Identifier"));
    }
}
