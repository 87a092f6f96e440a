package branobex.tools;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import branobex.object.Schema;

/**
 * Parses one record of an OpenVMS SYSUAF listing (AUTHORIZE's LIST/FULL output), from its
 * Username line to the blank line after it.
 */
public class SysUafParser {

    /**
     * A label of words parted by single spaces starts a line or follows two or more spaces, and
     * ends with a colon and a space.
     */
    private static final Pattern LABEL = Pattern.compile("(?:^|\\s{2,})([A-Za-z]+(?: [A-Za-z]+)*):(?=\\s|$)");

    /**
     * The access lines: a primary and a secondary column of 24 hours each.
     */
    private static final Pattern ACCESS = Pattern.compile("^(Network|Batch|Local|Dialup|Remote):\\s+(.*)$");

    private static final int HOURS = 24;

    private static final String AUTHORIZED = "Authorized Privileges";

    private static final String DEFAULT = "Default Privileges";

    private static final String IDENTIFIER = "Identifier";

    private SysUafParser() {
    }

    /**
     * Returns the schema's attributes that the record holds. Labelled values and the access
     * columns are strings; Flags, the two privilege blocks and the identifier names are strings of
     * whitespace-separated names; Privileges is the set of the authorized and default privileges
     * combined.
     */
    public static Map<String, Object> parseRecord(String record, Schema schema) {
        Map<String, Object> values = new HashMap<String, Object>();
        Map<String, StringBuilder> blocks = new HashMap<String, StringBuilder>();
        String block = null;

        for (String line : record.split("\\r?\\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            boolean indented = Character.isWhitespace(line.charAt(0));
            if (block != null && indented) {
                String[] columns = line.trim().split("\\s+");
                // the identifier's name is the first column; value and attributes follow
                String names = IDENTIFIER.equals(block) ? columns[0] : String.join(" ", columns);
                blocks.get(block).append(' ').append(names);
                continue;
            }
            block = null;
            if (line.startsWith(AUTHORIZED + ":") || line.startsWith(DEFAULT + ":")) {
                block = line.substring(0, line.indexOf(':'));
            } else if (line.startsWith(IDENTIFIER) && line.substring(IDENTIFIER.length()).trim().startsWith("Value")) {
                block = IDENTIFIER;
            }
            if (block != null) {
                blocks.put(block, new StringBuilder());
                continue;
            }
            Matcher access = ACCESS.matcher(line);
            if (access.matches()) {
                String columns = access.group(2).trim();
                int split = Math.min(HOURS, columns.length());
                values.put(access.group(1) + " Primary", columns.substring(0, split).trim());
                values.put(access.group(1) + " Secondary", columns.substring(split).trim());
                continue;
            }
            parsePairs(line, values);
        }

        Set<String> privileges = new LinkedHashSet<String>();
        for (Map.Entry<String, StringBuilder> entry : blocks.entrySet()) {
            String names = entry.getValue().toString().trim();
            if (names.length() > 0) {
                values.put(entry.getKey(), names);
                if (!IDENTIFIER.equals(entry.getKey())) {
                    for (String name : names.split("\\s+")) {
                        privileges.add(name);
                    }
                }
            }
        }
        if (!privileges.isEmpty()) {
            values.put("Privileges", privileges);
        }

        List<String> names = schema.getAttributeInternalOrNames();
        values.keySet().retainAll(names);
        return values;
    }

    /**
     * Puts each "Label: value" pair of the line; a value runs to the next label.
     */
    private static void parsePairs(String line, Map<String, Object> values) {
        Matcher m = LABEL.matcher(line);
        String label = null;
        int valueStart = 0;
        while (m.find()) {
            if (label != null) {
                putValue(values, label, line.substring(valueStart, m.start()));
            }
            label = m.group(1);
            valueStart = m.end();
        }
        if (label != null) {
            putValue(values, label, line.substring(valueStart));
        }
    }

    private static void putValue(Map<String, Object> values, String label, String value) {
        String trimmed = value.trim();
        if (trimmed.length() > 0) {
            values.put(label, trimmed);
        }
    }
}
