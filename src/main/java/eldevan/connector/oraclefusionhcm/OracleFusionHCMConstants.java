/*
 * Holds the fixed strings, numbers and maps an Oracle Fusion HCM connector needs to talk to the
 * employee REST resource. It covers the resource path, the configuration keys, the query-string
 * pieces, the worker filter expressions, defaults and the account schema attribute names. There is
 * no logic here; all members are static and protected, so they are shared by every class in this
 * package. The two maps at the end pair the "q" key with a filter string, ready to be appended as
 * a query parameter.
 */
package eldevan.connector.oraclefusionhcm;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class OracleFusionHCMConstants {

    /**
     * constants for employee reference raw resource which we are connecting to
     */
    protected static final String EMPLOYEE_REFERENCE = "/hcmRestApi/resources/latest/emps";

    /**
     * Spelled out in full instead of reusing EMPLOYEE_REFERENCE, so changing the resource path
     * there does not change this test URL. It asks for one record holding only DisplayName, which
     * keeps the connection check small.
     */
    protected static final String TEST_CONNECTION_CONTEXT_URL = "/hcmRestApi/resources/latest/emps" +
            "?" + "fields=DisplayName" + "&" + "onlyData=true" + "&" + "limit=1";

    /**
     * Named "items", the default value for the rootPath setting below.
     */
    protected static final String ROOT_PATH_ITEM = "items";

    /**
     * connector configuration field keys
     */
    protected static final String ATTR_URL = "url";

    protected static final String ATTR_PAGE_SIZE = "pageSize";

    protected static final String ATTR_PAST_TERMINATION_OFFSET = "pastTerminationOffset";

    protected static final String ATTR_ROOT_PATH = "rootPath";

    /**
     * The stored key text is "aggregatedTerminatedWorkers", not the constant's own wording, so
     * configuration entries must use that exact string.
     */
    protected static final String ATTR_AGGREGATE_PAST_TERMINATED_WORKER = "aggregatedTerminatedWorkers";

    protected static final String ATTR_ATTRIBUTE_MAPPINGS = "attributeMappings";

    protected static final String ATTR_SUCCESS_CODES = "successCodes";

    protected static final String ATTR_POSSIBLE_HTTP_ERROR_CODES = "possibleHttpErrorCodes";

    protected static final String ATTR_POSSIBLE_HTTP_ERROR_MESSAGES = "possibleHttpErrorMessages";

    /**
     * symbols used to construct url with context path
     */
    protected static final String QUESTION_SYMBOL = "?";
    /**
     * Joined with the key names below, these build a query string. For example, QUESTION_SYMBOL +
     * LIMIT + EQUAL_SYMBOL + "500" + AND_SYMBOL + OFFSET + EQUAL_SYMBOL + "0" gives
     * "?limit=500&offset=0".
     */
    protected static final String AND_SYMBOL = "&";
    protected static final String EQUAL_SYMBOL = "=";

    /**
     * custom named values to describe the keys in context path url
     */
    protected static final String LIMIT = "limit";
    protected static final String OFFSET = "offset";
    protected static final String HAS_MORE = "hasMore";
    protected static final String EXPAND = "expand";
    /**
     * Paired with EXPAND, this gives "expand=assignments", which asks for each employee's
     * assignment records in the same response.
     */
    protected static final String ASSIGNMENT = "assignments";
    protected static final String TRUE = "true";
    protected static final String ONLY_DATA = "onlyData";
    protected static final String INCOMPLETE = "incomplete";

    /**
     * q keyword is required to make aggregation query.
     * below are the keys for make aggregation query to fetch active and past terminated worker
     */
    protected static final String QUERY = "q";
    /**
     * Conditions are separated by ';'. The word currentDate is literal text in this string, and
     * nothing in this class replaces it.
     */
    protected static final String ACTIVE_WORKER_QUERY = "WorkerType='C' or 'E';TerminationDate is null or > currentDate";
    /**
     * startDate and endDate are literal words in this string; this class defines no values for
     * them.
     */
    protected static final String PAST_TERMINATED_WORKER_QUERY = "WorkerType='C' or 'E';TerminationDate > startDate and < endDate";

    /**
     * A single formatter instance that renders dates as four-digit year, two-digit month and
     * two-digit day joined by hyphens.
     */
    protected static final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * constants for default values
     */
    protected static final int DEFAULT_PAST_OFFSET = 60;
    /**
     * Used as the limit value when no pageSize is configured.
     */
    protected static final int DEFAULT_PAGE_SIZE = 500;

    /**
     * constants for attribute configuration used in oracle fusion HCM connector
     */
    protected static final String ACCOUNT_SCHEMA_ATTRIBUTES_NAMES = "accountSchemaAttributeNames";

    /**
     * Upper-case attribute names for the account schema; any code matching them must use this
     * exact spelling.
     */
    protected static final String SCHEMA_ATTR_FIRST_NAME = "FIRST_NAME";
    protected static final String SCHEMA_ATTR_LAST_NAME = "LAST_NAME";
    protected static final String SCHEMA_ATTR_DISPLAY_NAME = "DISPLAY_NAME";
    protected static final String SCHEMA_ATTR_USER_NAME = "USER_NAME";
    protected static final String SCHEMA_ATTR_PERSON_NUMBER = "PERSON_NUMBER";
    protected static final String SCHEMA_ATTR_WORK_EMAIL = "WORK_EMAIL";
    protected static final String SCHEMA_ATTR_HOME_EMAIL = "HOME_EMAIL";
    protected static final String SCHEMA_ATTR_ADDRESS_LINE_1 = "ADDRESS_LINE_1";
    protected static final String SCHEMA_ATTR_ADDRESS_LINE_2 = "ADDRESS_LINE_2";
    protected static final String SCHEMA_ATTR_ADDRESS_LINE_3 = "ADDRESS_LINE_3";
    protected static final String SCHEMA_ATTR_CITY = "CITY";
    protected static final String SCHEMA_ATTR_REGION = "REGION";
    protected static final String SCHEMA_ATTR_COUNTRY = "COUNTRY";
    protected static final String SCHEMA_ATTR_LEGAL_ENTITY_ID = "LEGAL_ENTITY_ID";
    protected static final String SCHEMA_ATTR_NATIONAL_ID = "NATIONAL_ID";
    protected static final String SCHEMA_ATTR_NATIONAL_ID_TYPE = "NATIONAL_ID_TYPE";
    protected static final String SCHEMA_ATTR_HIRE_DATE = "HIRE_DATE";
    protected static final String SCHEMA_ATTR_TERMINATION_DATE = "TERMINATION_DATE";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_NAME = "ASSIGNMENT_NAME";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_BUSINESS_UNIT_ID = "ASSIGNMENT_BUSINESS_UNIT_ID";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_JOB_ID = "ASSIGNMENT_JOB_ID";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_POSITION_ID = "ASSIGNMENT_POSITION_ID";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_LOCATION_ID = "ASSIGNMENT_LOCATION_ID";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_DEPARTMENT_ID = "ASSIGNMENT_DEPARTMENT_ID";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_WORKER_CATEGORY = "ASSIGNMENT_WORKER_CATEGORY";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_ACTION_CODE = "ASSIGNMENT_ACTION_CODE";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_TERMINATION_DATE = "ASSIGNMENT_TERMINATION_DATE";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_STATUS = "ASSIGNMENT_STATUS";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_EFFECTIVE_START_DATE = "ASSIGNMENT_EFFECTIVE_START_DATE";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_EFFECTIVE_END_DATE = "ASSIGNMENT_EFFECTIVE_END_DATE";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_MANAGER_ID = "ASSIGNMENT_MANAGER_ID";
    protected static final String SCHEMA_ATTR_ASSIGNMENT_MANAGER_TYPE = "ASSIGNMENT_MANAGER_TYPE";
    protected static final String SCHEMA_ATTR_WORKER_TYPE = "WORKER_TYPE";
    protected static final String SCHEMA_ATTR_WORK_TELEPHONE = "WORK_TELEPHONE";
    protected static final String SCHEMA_ATTR_HOME_TELEPHONE = "HOME_TELEPHONE";


    /**
     * active and past terminated worker key value hashmap
     */
    protected static final Map<String, String> activeWorkerAggKeyValues = new HashMap<String, String>() {{
        put(QUERY, ACTIVE_WORKER_QUERY);
    }};

    /**
     * Built the same way, with one entry mapping "q" to the past-terminated filter. Like the map
     * above, it stays mutable.
     */
    protected static final Map<String, String> pastTerminatedWorkerAggKeyValues = new HashMap<String, String>() {{
        put(QUERY, PAST_TERMINATED_WORKER_QUERY);
    }};

}
