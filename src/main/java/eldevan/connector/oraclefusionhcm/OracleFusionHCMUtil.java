/*
 * Builds the SDK endpoint settings for a connection test, a paged account aggregation and a lookup
 * of one person, all against the /hcmRestApi/resources/latest/emps resource and all read from one
 * attributes map. Each builder adds basic authentication only when authenticationType is "Basic".
 * The aggregation and lookup builders share getResponseConfig. Aggregation URLs are built as text,
 * with date placeholders filled in through setPastTerminationDates and getDate before the URL is
 * made. Other helpers read the hasMore flag, turn failures into ConnectorException messages, and
 * decide from a termination date whether a person has left.
 */
package eldevan.connector.oraclefusionhcm;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.http.exception.HttpException;
import connector.sdk.webservices.EndpointConfig;
import connector.sdk.webservices.RequestConfig;
import connector.sdk.webservices.ResponseConfig;
import connector.sdk.webservices.WebServicesSdkConstants;
import connector.sdk.webservices.auth.BasicAuthentication;
import connector.sdk.webservices.paging.PagingConfig;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import eldevan.ConnectorException;
import eldevan.tools.Message;

public class OracleFusionHCMUtil {

	private static final Class<OracleFusionHCMUtil> CLASS = OracleFusionHCMUtil.class; 
	
	
	/**
	 * Builds a GET that asks for just one employee's DisplayName (limit=1), so the host and
	 * credentials are tested with a tiny payload. A malformed url attribute raises
	 * MalformedURLException, which is an IOException, hence the throws clause. The bare
	 * ResponseConfig has no root path or mapping.
	 */
	protected static EndpointConfig createTestConnectionEndpointConfig(Map<String, Object> attributes)
			throws IOException {

		LoggingUtil.debug(CLASS, "Creating Endpoint for Testing connection with oracle fusion HCM.", null);

		EndpointConfig tcEndpoint = new EndpointConfig(WebServicesSdkConstants.OPERATION_TYPE.TEST_CONNECTION.toString(),
				WebServicesSdkConstants.OPERATION_TYPE.TEST_CONNECTION);

		String authenticationType = (String) attributes.get("authenticationType");

		// The match is case sensitive, so any other value, or a missing one, leaves the endpoint
		// with no authentication provider.
		if ("Basic".equals(authenticationType)) {
			LoggingUtil.debug(CLASS, "Basic authentication has been set to connect system.", null);
			setBasicAuthentication(tcEndpoint, attributes);
		}

		// The url attribute is joined directly to the resource path, so it must hold only the base
		// address.
		URL testConnUrl = new URL((String)attributes.get("url") 
				+ "/hcmRestApi/resources/latest/emps"
				+ "?fields=DisplayName&onlyData=true&limit=1");

		RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
		tcReqConfig.setUrl(testConnUrl);
		tcEndpoint.setRequestConfig(tcReqConfig);
		tcEndpoint.setResponseConfig(new ResponseConfig());
		return tcEndpoint;
	}


	/**
	 * queryParam goes into the URL as given, without encoding, so the caller passes a finished
	 * query fragment. The words startDate, endDate and currentDate inside it act as placeholders.
	 */
	protected static EndpointConfig createAggregationEndpointConfig(Map<String, Object> attributes, int pageSize, String queryParam) {
		
		LoggingUtil.debug(CLASS, "Creating endpoint config for aggregation of active employee", null);
		
		EndpointConfig aggEndpoint = new EndpointConfig(WebServicesSdkConstants.OPERATION_TYPE.ACCOUNT_AGGREGATION.toString(),
				WebServicesSdkConstants.OPERATION_TYPE.ACCOUNT_AGGREGATION);

		String authenticationType = (String) attributes.get("authenticationType");

		if ("Basic".equals(authenticationType)) {
			LoggingUtil.debug(CLASS, "Basic authentication has been set to connect system.", null);
			setBasicAuthentication(aggEndpoint, attributes);
		}

		// add expand assignments, the given query param and the offset placeholder
		String endPointUrl = (String)attributes.get("url") 
				+ "/hcmRestApi/resources/latest/emps"	
				+ "?" + "expand" + "=" + "assignments" + "&"
				+ "onlyData"     + "=" + "true" + "&" 
				+ queryParam + "&" 
				+ "offset" + "=" + "$offset$";
		
		// if startDate and endDate params are present replace with pastTerminationDate Offset 
		if(endPointUrl.contains("startDate") && endPointUrl.contains("endDate")) {
			// Both words must appear. String.replace swaps every occurrence in the whole URL,
			// including the base url. For example, pastOffset "7" gives a start date seven days
			// back and an end date of yesterday.
			String pastOffset = (String) attributes.get("pastTerminationOffset");
			endPointUrl = setPastTerminationDates(endPointUrl, pastOffset);
		}
	   
		// if currentDate param is present replace with today's date
		if(endPointUrl.contains("currentDate")) {
			// currentDate becomes today's date wrapped in single quotes, while startDate and
			// endDate are put in without quotes.
			endPointUrl = endPointUrl.replace("currentDate", "'" + OracleFusionHCMConstants.formatter.format(getDate(0)) + "'");
		}   
			 
		// add limit to url  
		endPointUrl = endPointUrl + "&" + "limit" + "=" + pageSize;
		
		URL activeEmployeeUrl;
		try {
			// Wrapping the failure in the unchecked ConnectorException lets this method declare no
			// checked exceptions, unlike the test connection builder.
			activeEmployeeUrl = new URL(endPointUrl);
		} catch (MalformedURLException e) {
			LoggingUtil.error(OracleFusionHCMUtil.class, "Error while creating endpoint for aggregation {0} ", new Object[]{e});
			throw new ConnectorException("Error while encoding url for aggregation ", e);
		}

		RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
		tcReqConfig.setUrl(activeEmployeeUrl);
		aggEndpoint.setRequestConfig(tcReqConfig);

		// Offsets start at 0 and grow by pageSize on each step until the response's hasMore is
		// false. With pageSize 100 the requests use offsets 0, 100 and 200, each with limit=100.
		// $offset$ in the URL is the variable these steps update.
		PagingConfig page = new PagingConfig();
		page.setPageInitialOffset(0);
		page.setPageSize(pageSize);
		page.setPaginationSteps(Arrays.asList( "TERMINATE_IF $response.hasMore$ == FALSE","$offset$ = $offset$ + " + pageSize  ));
		aggEndpoint.setPagingConfig(page);
		
		aggEndpoint.setResponseConfig(getResponseConfig(attributes));
		return aggEndpoint;
	}

	/**
	 * Puts the person number into the q parameter and encodes it as UTF-8. For example, 1001
	 * becomes q=PersonNumber%3D1001. No paging config is set, so this is one request.
	 */
	public static EndpointConfig createGetObjectEndpointConfig(Map<String, Object> attributes, String personNumber) throws Exception {

		LoggingUtil.debug(CLASS, "Creating endpoint config for getObject", null);
		
		EndpointConfig getObjectEndpoint = new EndpointConfig(WebServicesSdkConstants.OPERATION_TYPE.GET_OBJECT.toString(),
				WebServicesSdkConstants.OPERATION_TYPE.GET_OBJECT);

		String authenticationType = (String) attributes.get("authenticationType");

		if ("Basic".equals(authenticationType)) {
			LoggingUtil.debug(CLASS, "Basic authentication has been set to connect system.", null);
			setBasicAuthentication(getObjectEndpoint, attributes);
		}

		    Map<String, String> getObjectQuery = new HashMap<>();
			getObjectQuery.put("q", "PersonNumber=" + personNumber);
			String endPointUrl = (String)attributes.get("url") 
					+ "/hcmRestApi/resources/latest/emps"	
				    + "?" + "expand" + "=" + "assignments" + "&"
					+ "onlyData"     + "=" + "true" + "&" 
					+ OracleFusionHCMUtil.getQueryEncoded(getObjectQuery);
						
			URL getObjectUrl = new URL(endPointUrl);

			RequestConfig tcReqConfig = new RequestConfig(WebServicesSdkConstants.HTTP_METHOD.GET);
			tcReqConfig.setUrl(getObjectUrl);
			getObjectEndpoint.setRequestConfig(tcReqConfig);

			getObjectEndpoint.setResponseConfig(getResponseConfig(attributes));
			return getObjectEndpoint;
	}
	

	/**
	 * Shifts the current instant by whole days on a UTC calendar, where a negative offset goes
	 * back in time. With offset 0 the add step is skipped and the current instant is returned.
	 */
	public static Date getDate(int offset) {
		
	    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));		
	    if(offset != 0) {
		 cal.add(Calendar.DATE, offset);		
	     }	 
	    return cal.getTime();
	}
	
	/**
	 * Only values are encoded; keys are added raw. Pairs are joined in map order, with no
	 * separator between them. An empty map returns an empty string.
	 */
	public static String getQueryEncoded(Map<String, String> queryParamMap) {
		
		String encodedQueryUrl = "";
		for(Map.Entry<String, String> entry : queryParamMap.entrySet()) {	
				try {
					encodedQueryUrl  = encodedQueryUrl.concat(entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					LoggingUtil.error(OracleFusionHCMUtil.class, "Error while creating endpoint for aggregation {0} ", new Object[]{e});
					throw new ConnectorException("Error while encoding url for aggregation ", e);
				}
		}	
		
	  return encodedQueryUrl;	
	}
	
	
	/**
	 * Reads the value at the hasMore path from the JSON text and turns it into a boolean with
	 * Util.otob.
	 */
	public static boolean checkHasMore(String response, String hasMore) {

		return Util.otob(JsonUtil.get(response, hasMore));// parsing hasMore field from  hasMore node.
	}

	
	/**
	 * An empty pastOffset falls back to DEFAULT_PAST_OFFSET; otherwise the text is parsed with
	 * Util.otoi. The window runs from pastOffsetDays ago up to yesterday, both formatted with the
	 * shared formatter.
	 */
	public static String setPastTerminationDates(String endPointUrl, String pastOffset) {
		
		int pastOffsetDays = OracleFusionHCMConstants.DEFAULT_PAST_OFFSET;

		if (!Util.isEmpty(pastOffset)) { // get past termination days from attributes
			pastOffsetDays = Util.otoi(pastOffset);
		}
		

		endPointUrl = endPointUrl.replace("startDate", OracleFusionHCMConstants.formatter.format(getDate(-pastOffsetDays)));
		endPointUrl = endPointUrl.replace("endDate", OracleFusionHCMConstants.formatter.format(getDate(-1)));
		
		return endPointUrl;
	}

	
	/**
	 * The root path defaults to "items" when empty. The attribute mapping is always set, even when
	 * null. The success codes, error codes and error messages are applied only when their sets are
	 * not empty, so otherwise the ResponseConfig keeps its own defaults.
	 */
	public static ResponseConfig getResponseConfig(Map<String, Object> attributes) {

		LoggingUtil.debug(CLASS, "Creating response config", null);
		
		Map<String, Object> attributeMapping = (Map<String, Object>) attributes.get("attributeMappings");

		Set<String> successCodes = (Set<String>) attributes.get("successCodes");
		
		Set<String> possibleHttpErrorCodes = (Set<String>) attributes.get("possibleHttpErrorCodes");

		Set<String> possibleHttpErrorMessages = (Set<String>) attributes.get("possibleHttpErrorMessages");

		String rootPath = (String) attributes.get("rootPath");

		ResponseConfig aggResConfig = new ResponseConfig();

		if (Util.isEmpty(rootPath)) {
			rootPath = "items";
		}

		aggResConfig.setRootPath(rootPath);
		
		aggResConfig.setAttributeMapping(attributeMapping);

		if (!Util.isEmpty(successCodes)) {
			LoggingUtil.debug(CLASS, "Found success code provided for aggregation" , new Object[]{successCodes} );
			aggResConfig.setSuccessCodes(successCodes);
		}
		
		if (!Util.isEmpty(possibleHttpErrorCodes)) {
			LoggingUtil.debug(CLASS, "Found possible http error code provided for aggregation" , new Object[]{possibleHttpErrorCodes} );
			aggResConfig.setPossibleHttpErrorCodes(possibleHttpErrorCodes);
		}

		if (!Util.isEmpty(possibleHttpErrorMessages)) {
			LoggingUtil.debug(CLASS, "Found possible http error messages provided for aggregation", new Object[]{possibleHttpErrorMessages} );
			aggResConfig.setPossibleHttpErrorMessages(possibleHttpErrorMessages);
		}
		
		return aggResConfig;
	}

	
	/**
	 * The username and password are cast straight to String from the attributes map.
	 */
	public static void setBasicAuthentication(EndpointConfig ep, Map<String, Object> attributes) {

		ep.setAuthenticationProvider(new BasicAuthentication((String) attributes.get("username"),
				(String) attributes.get("password")));
	}

	/**
	 * Never returns normally; every path throws ConnectorException. The HTTP codes 404, 401 and
	 * 403 map to localized message keys. Any other code uses the exception's own message, so the
	 * message taken from the cause is only logged. A non-HTTP throwable is wrapped as the cause.
	 */
	public static void handleConnectorException(Throwable e) {

		LoggingUtil.debug(CLASS, "Handling exception {0}", new Object[] { e.getClass() });
		if (e instanceof HttpException) {
			HttpException httpEx = (HttpException) e;
			int errorCode = httpEx.getErrorCode();
			
		    String errorMsg =  (null == httpEx.getCause()) ? httpEx.getMessage() : httpEx.getCause().getMessage();
		    LoggingUtil.debug(CLASS, "Handling HttpException: Error code - {0}, Message - {1}", new Object[] { errorCode, errorMsg});
			switch (errorCode) {
			case 404:
				errorMsg = new Message("err_msg_oracle_fusion_hcm_unable_to_connect_to_host").getMessage();
				break;
			case 401:
				errorMsg = new Message("err_msg_oracle_fusion_hcm_invalid_url_username_password").getMessage();
				break;
			case 403:
				errorMsg = new Message("err_msg_oracle_fusion_hcm_operation_forbidden").getMessage();
				break;
			default:
				errorMsg = httpEx.getMessage(); 
				
			}
			throw new ConnectorException(errorMsg);
		}
		LoggingUtil.debug(CLASS, "Handling exception: {0} ", new Object[] { e.getClass() });
		throw new ConnectorException(e);
	}

	 /**
	  * Returns true only when TERMINATION_DATE is present, not empty, and strictly before today.
	  * Today is formatted and then parsed again to match the termination date's precision. So a
	  * date equal to today gives false, and yesterday gives true. A date that fails to parse
	  * throws ParseException.
	  */
	 public static boolean isPersonTerminated(Map<String, Object> accountMap) throws ParseException {

	    boolean terminated = false;
	    if (!Util.isEmpty(accountMap) && accountMap.containsKey("TERMINATION_DATE") && !Util.isEmpty((String)accountMap.get("TERMINATION_DATE"))) {
	      String terminationDate = (String) accountMap.get("TERMINATION_DATE");
	      Date termDate = OracleFusionHCMConstants.formatter.parse(terminationDate);
	      Date today = OracleFusionHCMConstants.formatter.parse(OracleFusionHCMConstants.formatter.format(getDate(0)));
	      
	      LoggingUtil.debug(OracleFusionHCMUtil.class,"Found worker terminated with termination date {0} ",new Object[]{termDate});
	      terminated = ((termDate != null) && (today != null)) && (termDate.before(today));
	    } 
	    return terminated;
	  }

}
