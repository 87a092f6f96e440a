/*
 * Stand-in for the identity host program that loads these connectors; the host itself is not
 * rebuilt. It loads an application definition (JSON: connector class, attributes, features,
 * schemas; the connector's default schemas where none are given), hands in ConnectorServices
 * (settings are kept in clear, so decrypt returns the value as stored), and runs one command:
 *
 *   ConnectorHost <application.json> [--set name=value]... test
 *   ConnectorHost <application.json> [--set name=value]... iterate <objectType>
 *   ConnectorHost <application.json> [--set name=value]... get <objectType> <identity>
 *   ConnectorHost <application.json> [--set name=value]... provision <objectType> <Create|Modify|Delete>
 *       <identity> [name=value | name+=value | name-=value]...
 *
 * --set overrides a setting of the definition; "true" and "false" become booleans.
 */
package host;

import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

import branobex.connector.Connector;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

public class ConnectorHost {

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /**
     * Runs one command; 0 when it succeeded, 1 when it failed (the failure is printed), 2 for
     * a wrong command line.
     */
    public static int run(String[] args, PrintStream out) {
        List<String> rest = new ArrayList<>(Arrays.asList(args));
        if (rest.size() < 2) {
            out.println("usage: ConnectorHost <application.json> [--set name=value]... test|iterate|get|provision ...");
            return 2;
        }
        String definition = rest.remove(0);
        List<String> settings = new ArrayList<>();
        while (rest.size() > 1 && "--set".equals(rest.get(0))) {
            rest.remove(0);
            settings.add(rest.remove(0));
        }
        try {
            Connector connector = load(definition, settings);
            String command = rest.get(0);
            if ("test".equals(command)) {
                connector.testConfiguration();
                out.println("Test passed.");
            } else if ("iterate".equals(command) && rest.size() == 2) {
                CloseableIterator<ResourceObject> it = connector.iterateObjects(rest.get(1), null, null);
                try {
                    while (it.hasNext()) {
                        out.println(it.next().toXml());
                    }
                } finally {
                    it.close();
                }
            } else if ("get".equals(command) && rest.size() == 3) {
                out.println(connector.getObject(rest.get(1), rest.get(2), null).toXml());
            } else if ("provision".equals(command) && rest.size() >= 4) {
                provision(connector, rest.subList(1, rest.size()), out);
            } else {
                out.println("Unknown command: " + rest);
                return 2;
            }
            return 0;
        } catch (Exception e) {
            out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
            return 1;
        }
    }

    /**
     * Creates the definition's connector on its application, with the settings applied.
     */
    @SuppressWarnings("unchecked")
    public static Connector load(String definition, List<String> settings) throws IOException, ReflectiveOperationException {
        Map<String, Object> def;
        try (Reader reader = new FileReader(definition)) {
            def = new Gson().fromJson(reader, Map.class);
        }
        Application app = new Application();
        Map<String, Object> attributes = (Map<String, Object>) def.get("attributes");
        if (attributes != null) {
            app.getAttributes().putAll(attributes);
        }
        for (String setting : settings) {
            String name = setting.substring(0, setting.indexOf('='));
            String value = setting.substring(setting.indexOf('=') + 1);
            boolean bool = "true".equals(value) || "false".equals(value);
            app.getAttributes().put(name, bool ? (Object) Boolean.valueOf(value) : value);
        }
        for (Object feature : (List<Object>) def.getOrDefault("features", new ArrayList<>())) {
            app.getFeatures().add(Application.Feature.valueOf(feature.toString()));
        }
        for (Map<String, Object> s : (List<Map<String, Object>>) def.getOrDefault("schemas", new ArrayList<>())) {
            Schema schema = new Schema((String) s.get("objectType"), (String) s.get("nativeObjectType"));
            schema.setIdentityAttribute((String) s.get("identityAttribute"));
            schema.setDisplayAttribute((String) s.get("displayAttribute"));
            for (Map<String, Object> a : (List<Map<String, Object>>) s.get("attributes")) {
                AttributeDefinition attr = new AttributeDefinition((String) a.get("name"), (String) a.get("type"));
                attr.setMultiValued(Boolean.TRUE.equals(a.get("multiValued")));
                schema.addAttributeDefinition(attr);
            }
            if (s.get("config") != null) {
                schema.getConfig().putAll((Map<String, Object>) s.get("config"));
            }
            app.getSchemas().add(schema);
        }
        Connector connector;
        try {
            connector = (Connector) Class.forName((String) def.get("connector"))
                    .getConstructor(Application.class).newInstance(app);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("The connector could not be created: " + e.getCause(), e.getCause());
        }
        if (app.getSchemas().isEmpty()) {
            app.getSchemas().addAll(connector.getDefaultSchemas());
        }
        connector.setConnectorServices(value -> value);
        return connector;
    }

    /**
     * Provisions one request and prints its result: status, errors, warnings and the object.
     */
    private static void provision(Connector connector, List<String> args, PrintStream out) throws Exception {
        String objectType = args.get(0);
        ProvisioningPlan.ObjectOperation op = ProvisioningPlan.ObjectOperation.valueOf(args.get(1));
        ProvisioningPlan.AbstractRequest request = Connector.TYPE_ACCOUNT.equals(objectType)
                ? new ProvisioningPlan.AccountRequest(op, args.get(2))
                : new ProvisioningPlan.ObjectRequest(op, args.get(2));
        for (String change : args.subList(3, args.size())) {
            int eq = change.indexOf('=');
            ProvisioningPlan.Operation attrOp = ProvisioningPlan.Operation.Set;
            String name = change.substring(0, eq);
            if (name.endsWith("+") || name.endsWith("-")) {
                attrOp = name.endsWith("+") ? ProvisioningPlan.Operation.Add : ProvisioningPlan.Operation.Remove;
                name = name.substring(0, name.length() - 1);
            }
            request.add(new ProvisioningPlan.AttributeRequest(name, attrOp, change.substring(eq + 1)));
        }
        ProvisioningPlan plan = new ProvisioningPlan();
        plan.add(request);
        connector.provision(plan);
        ProvisioningResult result = request.getResult();
        out.println("Result of " + op + " " + objectType + " " + args.get(2) + ": status=" + result.getStatus()
                + " errors=" + result.getErrors() + " warnings=" + result.getWarnings());
        if (result.getObject() != null) {
            out.println(result.getObject().toXml());
        }
    }
}
