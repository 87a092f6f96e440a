package eldevan.connector.oraclefusionhcm;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.exception.WebServicesSdkException;
import connector.sdk.webservices.resource.Resource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class contains the implementation for aggregation of accounts from Oracle
 * Fusion.
 */
public class OracleFusionHCMIterator implements Iterator<Map<String, Object>> {

  /** Class reference used for logging. */
  private static final Class<OracleFusionHCMIterator> CLASS = OracleFusionHCMIterator.class;

  private Iterator<Resource> iterator;

  /** Aggregation preferences. */
  private Map<String, Object> attributes;

  /** Flag to check if past terminated workers should be aggregated. */
  private boolean aggregatePastTerminatedWorkers;

  /** Set of all active worker IDs to check terminated worker records against. */
  private Set<String> activeWorkerIDs;

  /** Endpoint config for active and future dated workers. */
  private EndpointConfig activeWorkerEndpoint;

  /** Endpoint config for past terminated workers. */
  private EndpointConfig terminatedWorkerEndpoint;

  /** Flag to mark status of terminated employee aggregation. */
  private boolean isTerminateWorkerAggregationStarted;

  /** Page size to use for aggregation. */
  private int pageSize;

  /**
   * Constructor
   * @param attributes aggregation preferences
   * @throws Exception
   */
  public OracleFusionHCMIterator(Map<String, Object> attributes) throws Exception {
    this.iterator = null;
    this.isTerminateWorkerAggregationStarted = false;
    this.pageSize = 100;

    LoggingUtil.debug(CLASS, "Started iterating fusion hcm",
        null);

    this.activeWorkerIDs = new HashSet<>();

    // Get preferences
    this.attributes = attributes;

    // Flag to include terminated workers or not
    aggregatePastTerminatedWorkers = Util.otob(
        this.attributes.get("aggregatedTerminatedWorkers"));

    // Use a custom page size if there is a value for the attribute
    String ps = (String) attributes.get("pageSize");
    if (Util.isNotNullOrEmpty(ps)) {
      this.pageSize = Util.otoi(ps);
      // If less than 1, fall back to default 500
      if (this.pageSize <= 0) {
        // Log the page size value for which fall back to default
        LoggingUtil.warn(CLASS, "Invalid page size \'\'{0}\'\' encountered. Defaulting to {1}.", new Object[] {
            ps, OracleFusionHCMConstants.DEFAULT_PAGE_SIZE });
        // A non-positive value falls back to 500. A missing or empty value keeps the constructor
        // default of 100.
        this.pageSize = OracleFusionHCMConstants.DEFAULT_PAGE_SIZE;
      }
    }

    // Create endpoint info object for active worker aggregation
    LoggingUtil.debug(CLASS, "Creating active worker endpoint ", null);
    this.activeWorkerEndpoint = OracleFusionHCMUtil.createAggregationEndpointConfig(this.attributes, this.pageSize,
        OracleFusionHCMUtil.getQueryEncoded(OracleFusionHCMConstants.activeWorkerAggKeyValues));

    // Create endpoint info object for past terminated worker aggregation
    LoggingUtil.debug(CLASS, "Creating past terminated worker endpoint ", null);
    this.terminatedWorkerEndpoint = OracleFusionHCMUtil.createAggregationEndpointConfig(this.attributes,
        this.pageSize, OracleFusionHCMUtil.getQueryEncoded(OracleFusionHCMConstants.pastTerminatedWorkerAggKeyValues));
  }

  /**
   * This method returns a list of employee objects after executing the request.
   * 
   * @param aggEp endpoint to process
   * @return list of employee resources
   */
  private List<Resource> getEmployee(EndpointConfig aggEp) {
    // This stays null if processEndpoint throws and neither handler call throws.
    List<Resource> users = null;

    try {
      // Process endpoint to get list of employees
      users = new ExecutionMediator(this.attributes).processEndpoint(aggEp, null, null);

    } catch (Exception e) {
      LoggingUtil.error(CLASS, "Exception while aggregation : ", new Object[] { e });
      // For SDK exceptions with a cause, the cause is passed first, then the exception itself.
      if (e instanceof WebServicesSdkException && e.getCause() != null)
        OracleFusionHCMUtil.handleConnectorException(e.getCause());
      OracleFusionHCMUtil.handleConnectorException(e);
    }
    return users;
  }

  @Override
  public boolean hasNext() {
    // If the iterator is null or does not contain any values, then we didn't get the results or there are no results
    if (this.iterator == null || (!this.iterator.hasNext() && !this.activeWorkerEndpoint.getPagingConfig().isTerminate())) {
      this.iterator = getEmployee(this.activeWorkerEndpoint).iterator();
    }

    // If no more active worker records, fetch terminated worker records
    if (!this.iterator.hasNext() && this.activeWorkerEndpoint.getPagingConfig().isTerminate()
        && this.aggregatePastTerminatedWorkers && !this.terminatedWorkerEndpoint.getPagingConfig().isTerminate()) {

      // Setting flag to mark past terminated worker aggregation status
      this.isTerminateWorkerAggregationStarted = true;
      // Terminated workers are read only after active paging has terminated, so activeWorkerIDs
      // holds every active person before any terminated record is checked against it. The flag is
      // set first so that next() treats every later record as terminated.
      this.iterator = getEmployee(this.terminatedWorkerEndpoint).iterator();
    }

    return this.iterator.hasNext();
  }

  /**
   * Call this only after hasNext() returns true, since iterator is null before the first hasNext()
   * call.
   */
  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> next() {
    // Get next employee
    Map<String, Object> accountMap = (Map<String, Object>) iterator.next();

    // Check for decimal values, convert to decimal string to avoid issue with
    // scientific notation
    accountMap.entrySet().forEach(entry -> {
      // If map value is a list of values, iterate and process each value
      Object entryValue = entry.getValue();
      if (entryValue != null && entryValue instanceof List<?>) {
        List<Object> newValueList = new ArrayList<>();
        for (Object val : (List<Object>) entryValue) {
          if (val instanceof Double) {
            // BigDecimal.valueOf keeps the double's shortest decimal form, and toPlainString avoids
            // an exponent. For example, 1.0E7 becomes "10000000" and 1.1 stays "1.1". Only Double
            // elements inside lists are converted here; every value is then passed to Util.otos.
            newValueList.add(BigDecimal.valueOf((Double) val).stripTrailingZeros().toPlainString());
          } else {
            newValueList.add(val);
          }
        }
        entryValue = newValueList;
      }

      // Save the value as a string
      entry.setValue(Util.otos(entryValue));
    });

    // This must be a non-null list of names, or the filter below throws.
    List<String> schemaAttrs = (List<String>) this.attributes.get("accountSchemaAttributeNames");

    // Filter out attribute for which there is no schema attribute defined
    HashMap<String, Object> newAccountMap = new HashMap<>();
    accountMap.entrySet().forEach(entry -> {
      if (schemaAttrs.contains(entry.getKey())) {
        newAccountMap.put(entry.getKey(), entry.getValue());
      }
    });

    // Get employee ID
    String personNumber = (String) newAccountMap.get("PERSON_NUMBER");

    // Check if we are aggregating active workers or terminated workers
    if (!this.isTerminateWorkerAggregationStarted) {
      // Add the person ID to a set to verify against terminated worker records
      this.activeWorkerIDs.add(personNumber);
    } else {
      // If entry already exists as active worker, skip the account
      if (this.activeWorkerIDs.contains(personNumber)) {
        // A person found in both queries keeps the active record. Only this marker is returned for
        // the terminated copy.
        LoggingUtil.debug(CLASS, "Found active record for past terminated person : " + personNumber, null);

        // Return an incomplete account holding only the person number
        return new HashMap<String, Object>() {
          {
            put("PERSON_NUMBER", personNumber);
            put("incomplete", true);
          }
        };
      } else {
        // Update status for terminated worker accounts 
        LoggingUtil.debug(CLASS, "Found terminated record {0} ", new Object[] {newAccountMap});
        // Terminated records with no active match are returned as disabled accounts.
        newAccountMap.put("IIQDisabled", true);
      }
    }
    LoggingUtil.debug(CLASS, "Person record for ID : " + personNumber + " : {0}", new Object[] { newAccountMap });
    return newAccountMap;
  }
}
