/*
 * Checks the static int tables that map enum ordinals to case numbers in the RSA, ServiceNow and
 * SCIM 2 connectors, reading each by reflection from that connector's Statics class. The table
 * helper also fetches the class's TracingAspect and checks that its log is the one for the given
 * type name. byOrdinal builds the expected table from the order of cases, so each assertion
 * compares a whole array.
 */
package eldevan.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

import branobex.scim.common.SchemaAttribute;
import branobex.tools.TracingAspect;
import eldevan.Item;

/**
 * The switch tables of the RSA, SCIM 2 and ServiceNow connectors, read from their classes.
 */
public class SwitchTablesTest {

    private static int[] table(String className, String field, String typeName) throws Exception {
        Class<?> statics = Class.forName(className);
        // The aspect instance comes from a static method on the Statics class itself, so it is
        // invoked with a null target.
        Method aspect = statics.getMethod("ajc$branobex_tools_TracingAspect$localAspectOf");
        aspect.setAccessible(true);
        TracingAspect tracing = (TracingAspect) aspect.invoke(null);
        // commons-logging keeps one logger per name
        assertSame(LogFactory.getLog(typeName), tracing.getLog());
        Field f = statics.getDeclaredField(field);
        f.setAccessible(true);
        // Static field, so get takes null.
        return (int[]) f.get(null);
    }

    private static int[] byOrdinal(Enum<?>[] order, int length) {
        int[] expected = new int[length];
        for (int i = 0; i < order.length; i++) {
            // Cases count from 1 and enum values left out stay 0; order Add, Set, Remove puts 1 at
            // Add's ordinal, 2 at Set's and 3 at Remove's.
            expected[order[i].ordinal()] = i + 1;
        }
        return expected;
    }

    @Test
    public void tablesHoldTheirCaseNumbers() throws Exception {
        int operations = Item.Operation.values().length;
        assertArrayEquals(byOrdinal(new Item.Operation[] { Item.Operation.Add, Item.Operation.Set, Item.Operation.Remove },
                operations), table("eldevan.connector.rsa.RSASOAPClientStatics", "operationSwitchMap",
                "eldevan.connector.rsa.RSASOAPClient$1"));
        // ServiceNow lists Remove before Set, so its expected table differs from RSA's.
        assertArrayEquals(byOrdinal(new Item.Operation[] { Item.Operation.Add, Item.Operation.Remove, Item.Operation.Set },
                operations), table("eldevan.connector.servicenow.ServiceNowConnectorStatics", "operationSwitchMap",
                "eldevan.connector.servicenow.ServiceNowConnector$1"));
        SchemaAttribute.Type[] order = { SchemaAttribute.Type.STRING, SchemaAttribute.Type.BINARY,
            SchemaAttribute.Type.REFERENCE, SchemaAttribute.Type.COMPLEX, SchemaAttribute.Type.DECIMAL,
            SchemaAttribute.Type.BOOLEAN, SchemaAttribute.Type.INTEGER, SchemaAttribute.Type.DATE_TIME };
        // Sized by all Type values, so any type missing from order must hold 0 in the table.
        assertArrayEquals(byOrdinal(order, SchemaAttribute.Type.values().length), table(
                "eldevan.connector.scim2.SCIM2ConnectorStatics", "attributeTypeSwitchMap",
                "eldevan.connector.scim2.SCIM2Connector$2"));
    }
}
