/*
 * Translates exceptions raised by Workday web service calls into the connector's own exception
 * types. checkingWorkdayException unwraps fault payloads and searches message text, then either
 * throws the resulting exception or, when a Result is passed, records it with fail and returns.
 * checkingWorkdayNonThrowableException uses the same fault unwrapping but only logs.
 * exceptionBucketing first searches a message for known fragments and then checks its direct cause
 * for network errors, and it relies on checkIfExceptionIsAlreadyBucketized so that exceptions
 * already converted come back unchanged. All members are static and share one logger.
 */
package eldevan.connector.workday.utility;

import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.TimeoutException;

import org.apache.axis2.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Processing_FaultMsg;
import workday.com.Validation_FaultMsg;

/**
 * Facility class for handling exceptions.
 */
public class WorkDayExceptionHandler {


    /**
     * Shared by every static method; checkingWorkdayException logs each incoming exception through
     * it before classifying it.
     */
    private static Log _log = LogFactory.getLog(WorkDayExceptionHandler.class);

    /**
     * The constants below are message fragments matched against fault and exception text, so their
     * wording and case must stay identical to what the service returns; a changed fragment
     * silently sends that case to the generic fallback.
     */
    private static final String NOT_VALID_INTEGRATION_SYSTEM_ID =
            "not a valid ID value for type = 'Integration_System_ID'";

    private static final String INVALID_STUB_ELEMENT = "org.apache.axis2.databinding.ADBException: Unexpected subelement";

    private static final String INVALID_SERVER_NAME = "Invalid request";

    private static final String INVALID_USERNAME_AND_PASSWORD = "invalid username or password";

    private static final String MISSING_TENANT_NAME = "Tenant name cannot be null";

    /**
     * Unlike the other fragments, exceptionBucketing compares this one with equalsIgnoreCase, so
     * the whole message must equal it apart from case rather than merely contain it.
     */
    private static final String INVALID_WEB_SERVICE_VERSION =
            "The web service or version is invalid for the requested operation";

    private static final String CLOUD_GATEWAY_NOT_REACHABLE = "Cloud Gateway cannot be reached";

    private static final String PROXY_NOT_REACHABLE = "Connection refused: connect";

    private static final String NETWORK_NOT_REACHABLE = "Network is unreachable";

    private static final String CONNECTION_TIMEOUT = "Connection timed out";

    private static final String TASK_UNAUTHORIZED = "The task submitted is not authorized";

    /**
     * Used by both checkingWorkdayException and exceptionBucketing to turn an unknown employee or
     * contingent worker ID into ObjectNotFoundException instead of a generic failure.
     */
    private static final String INVALID_EMPLOYEE_ID = "is not a valid ID value for type = 'Employee_ID'";

    private static final String INVALID_CONTINGENT_WORKER_ID =
            "is not a valid ID value for type = 'Contingent_Worker_ID'";

    private static final String INVALID_ORGANIZATION_REFERENCE_ID =
            "is not a valid ID value for type = 'Organization_Reference_ID'";

    private static final String UPDATED_THROUGH_MUST_BE_LESS_THAN_CURRENT_TIME =
            "Updated Through must be less than or equal to Current Moment";

    /**
     * Has no state to initialise; every member is static, so callers use the class without an
     * instance.
     */
    public WorkDayExceptionHandler(){
	}

    /**
     * Delegate exception to connector exception if not already done.
     *
     * @param e Exception instance caught
     */
    public static void checkingWorkdayException(Exception e, Result result) {
        // Every exception is logged with its stack trace first, whichever branch then handles it.
        _log.error("Exception : ", e);
        // Branches are tested in this order: Processing_FaultMsg, Validation_FaultMsg, AxisFault,
        // message text, fallback. Each branch ends by throwing when result is null, or by calling
        // result.fail and returning normally, so callers that pass a Result must inspect it rather
        // than expect an exception.
        if (e instanceof Processing_FaultMsg) {
            Processing_FaultMsg procFaultExc = (Processing_FaultMsg)e;
            // The detail message sits several levels deep in the fault payload; each level is
            // checked for null, so a fault without detail falls through to wrapping the raw
            // exception.
            if (procFaultExc != null && procFaultExc.getFaultMessage() != null && procFaultExc
                    .getFaultMessage().getProcessing_Fault() != null && procFaultExc.getFaultMessage()
                    .getProcessing_Fault().getDetail_Message() != null) {
                _log.error(procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(), procFaultExc);
                if (result == null) {
                // With no Result, the detail message becomes the exception text and the fault is
                // kept as its cause.
                throw new ConnectorException(procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(),
                        procFaultExc);
                }
                else {
                result.fail(new ConnectorException(procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(),
                        procFaultExc));
            } } else {
                if (result == null) {
                    throw new ConnectorException(e);
                } else {
                    result.fail(new ConnectorException(e));
                }
            }
        } else if (e instanceof Validation_FaultMsg) {
            Validation_FaultMsg valFaultExc = (Validation_FaultMsg)e;
            // Only the first validation error is read; its message drives both the not-found test
            // and the text of the wrapped exception.
            if (valFaultExc.getFaultMessage() != null && valFaultExc.getFaultMessage().getValidation_Fault() != null &&
                    valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error() != null
                    && valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0] != null
                    && valFaultExc.getFaultMessage().getValidation_Fault()
                    .getValidation_Error()[0].getMessage() != null) {
                // For example, a first error reading "'X' is not a valid ID value for type =
                // 'Employee_ID'" matches here and becomes ObjectNotFoundException rather than
                // ConnectorException.
                if (valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage()
                        .contains(
                                INVALID_EMPLOYEE_ID) |
                        valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage()
                                .contains(INVALID_CONTINGENT_WORKER_ID)) {
                    _log.debug("Object Not Found : " + valFaultExc.getFaultMessage().getValidation_Fault()
                            .getValidation_Error()[0].getMessage());
                    if (result == null) {
                        // The thrown not-found exception carries the fault message and a null
                        // second argument, while the Result path below records one built with no
                        // arguments.
                        throw new ObjectNotFoundException(valFaultExc.getFaultMessage().getValidation_Fault()
                                .getValidation_Error()[0].getMessage(), null);
                    } else {
                        result.fail(new ObjectNotFoundException());
                        // Returning here stops the Result from also receiving the generic
                        // ConnectorException built below; on the throwing path the throw already
                        // leaves the method.
                        return;
                    }
                }
                // Reached only when the first error message is not an unknown worker ID.
                _log.error(valFaultExc.getFaultMessage().getValidation_Fault()
                        .getValidation_Error()[0].getMessage(), valFaultExc);
                if (result == null) {
                    throw new ConnectorException(valFaultExc.getFaultMessage().getValidation_Fault()
                            .getValidation_Error()[0].getMessage(), valFaultExc);
                } else {
                    result.fail(new ConnectorException(valFaultExc.getFaultMessage().getValidation_Fault()
                            .getValidation_Error()[0].getMessage(), valFaultExc));
                }
            } else {
                // A validation fault without a usable first error message is wrapped whole, with
                // no extra text.
                _log.error("Exception : ", e);
                if (result == null) {
                    throw new ConnectorException(e);
                } else {
                    result.fail(new ConnectorException(e));
                }
            }
        } else if (e instanceof AxisFault) {
            // AxisFault is tested after the two fault message types, so neither of those is
            // handled here; this branch searches for the same worker ID fragments in the plain
            // message text.
            AxisFault valFaultExc = (AxisFault)e;
            if (valFaultExc.getMessage() != null && valFaultExc.getMessage().contains(INVALID_EMPLOYEE_ID) |
                    valFaultExc.getMessage().contains(INVALID_CONTINGENT_WORKER_ID)) {
                _log.error("Object Not Found : " + valFaultExc.getMessage());
                if (result == null) {
                    throw new ObjectNotFoundException(valFaultExc.getMessage(), null);
                } else {
                    result.fail(new ObjectNotFoundException());
                    // As in the validation branch, the return keeps the Result from also receiving
                    // the generic failure below.
                    return;
                }
            }
            _log.error(valFaultExc.getMessage(), valFaultExc);
            if (result == null) {
                throw new ConnectorException(valFaultExc.getMessage(), valFaultExc);
             } else {
                result.fail(new ConnectorException(valFaultExc.getMessage(), valFaultExc));
            }
        } else if (null != e.getMessage() && e.getMessage().contains("Unexpected subelement")) {
            if (result == null) {
                throw new ConnectorException(" Exception: One of the reasons could be Workday stub class and version"
                        + " mismatch. " + e);
            } else {
                result.fail(new ConnectorException(" Exception: One of the reasons could be Workday stub class and "
                        + "version mismatch. " + e));
            }
        } else {
            if (result == null) {
                // The fallback prefixes the original message and keeps the exception as its cause;
                // a null message yields the text " Exception: null".
                throw new ConnectorException(" Exception: " + e.getMessage(), e);
            } else {
                 result.fail(new ConnectorException(" Exception: " + e.getMessage(), e));
            }
        }
    }

    /**
     * Log error messages of the caught exception without throwing.
     *
     * @param e Exception instance caught
     */
    public static void checkingWorkdayNonThrowableException(Exception e) {
        // Mirrors the unwrapping in checkingWorkdayException but never throws or builds an
        // exception, so the caller continues after it returns.
        if (e instanceof Processing_FaultMsg) {
            Processing_FaultMsg procFaultExc = (Processing_FaultMsg)e;
            if (procFaultExc != null && procFaultExc.getFaultMessage() != null && procFaultExc.getFaultMessage()
                    .getProcessing_Fault() != null && procFaultExc.getFaultMessage()
                    .getProcessing_Fault().getDetail_Message() != null) {
                _log.error(procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(), procFaultExc);
            } else {
                _log.error("Exception : ", e);
            }
        } else if (e instanceof Validation_FaultMsg) {
            Validation_FaultMsg valFaultExc = (Validation_FaultMsg)e;
            if (valFaultExc.getFaultMessage() != null && valFaultExc.getFaultMessage().getValidation_Fault() != null &&
                    valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error() != null
                    && valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0] != null
                    && valFaultExc.getFaultMessage().getValidation_Fault()
                    .getValidation_Error()[0].getMessage() != null) {
                _log.error(valFaultExc.getFaultMessage().getValidation_Fault()
                        .getValidation_Error()[0].getMessage(), valFaultExc);
            } else {
                _log.error("Exception : ", e);
            }
        } else {
            // Other exceptions are logged by message only, without the stack trace.
            _log.error(e.getMessage());
        }
    }

    /**
     * Bucketize exception.
     *
     * @param exception the Exception instance caught
     */
    public static ConnectorException exceptionBucketing(Exception exception) {

        // Stays null until a rule matches; the cause check and the fallback below run only while
        // it is still null, and the fallback always fills it.
        ConnectorException connectorException = null;

        // If exception is already bucketized just pass-through the exception.
        if (checkIfExceptionIsAlreadyBucketized(exception)) {
            // Returning the same object keeps its type and suggestion key, so passing this
            // method's own output back in gives that output unchanged.
            return (ConnectorException) exception;
        }

        // Check Exception message to construct appropriate Connector Exception message.
        if (exception.getMessage() != null) {
            String exceptionMsg = exception.getMessage();
            // The first matching fragment wins, so order settles overlaps: a message containing
            // both "Invalid request" and "invalid username or password" is classed as a web
            // service version problem. Each rule pairs an exception type with a suggestion key and
            // keeps the original as cause.
            if (exceptionMsg.contains(NOT_VALID_INTEGRATION_SYSTEM_ID)) {
                connectorException = new InvalidConfigurationException(exceptionMsg,
                        "sugg_workday_invalid_integration_system", exception);
            } else if (exceptionMsg.contains(INVALID_STUB_ELEMENT)) {
                connectorException = new InvalidConfigurationException(exceptionMsg,
                    "sugg_workday_invalid_stub_version", exception);
            } else if (exceptionMsg.contains(INVALID_SERVER_NAME) ||
                    exceptionMsg.equalsIgnoreCase(INVALID_WEB_SERVICE_VERSION)) {
                connectorException = new InvalidConfigurationException(exceptionMsg,
                    "sugg_workday_webservice_version", exception);
            } else if (exceptionMsg.contains(INVALID_USERNAME_AND_PASSWORD)) {
                connectorException = new InvalidConfigurationException(exceptionMsg,
                    "sugg_workday_invalid_user_password", exception);
            } else if (exceptionMsg.contains(MISSING_TENANT_NAME)) {
                connectorException = new InvalidConfigurationException(exceptionMsg,
                    "sugg_workday_tenant_name_missing", exception);
            } else if (exceptionMsg.contains(CLOUD_GATEWAY_NOT_REACHABLE)) {
                // Gateway and proxy failures become ConnectionFailedException; a refused
                // connection is recognised by the text "Connection refused: connect".
                connectorException = new ConnectionFailedException(exceptionMsg,
                    "sugg_workday_cloudgateway_not_reachable", exception);
            } else if (exceptionMsg.contains(PROXY_NOT_REACHABLE)) {
                connectorException = new ConnectionFailedException(exceptionMsg,
                    "sugg_workday_proxy_not_reachable", exception);
            } else if (exceptionMsg.contains(TASK_UNAUTHORIZED)) {
                connectorException = new InsufficientPermissionException(exceptionMsg,
                    "sugg_workday_task_unauthorized", exception);
            } else if (exceptionMsg.contains(INVALID_EMPLOYEE_ID)) {
                // Unknown employee and contingent worker IDs become ObjectNotFoundException, each
                // with its own suggestion key.
                connectorException = new ObjectNotFoundException(exceptionMsg,
                    "sugg_workday_invalid_employee_id", exception);
            } else if (exceptionMsg.contains(INVALID_CONTINGENT_WORKER_ID)) {
                connectorException = new ObjectNotFoundException(exceptionMsg,
                    "sugg_workday_invalid_contingent_worker_id", exception);
            } else if (exceptionMsg.contains(NETWORK_NOT_REACHABLE) ||
                       exceptionMsg.contains(CONNECTION_TIMEOUT)) {
                // An unreachable network and a timed-out connection share one TimeoutException
                // rule and one suggestion key.
                connectorException = new TimeoutException(exceptionMsg,
                    "sugg_workday_network_unreachable", exception);
            } else if (exceptionMsg.contains(UPDATED_THROUGH_MUST_BE_LESS_THAN_CURRENT_TIME)) {
                connectorException = new InvalidConfigurationException(exceptionMsg,
                    "sugg_workday_updated_through_less_current_moment", exception);
            } else if(exceptionMsg.contains(INVALID_ORGANIZATION_REFERENCE_ID)) {
                connectorException = new InvalidConfigurationException(exceptionMsg,
                    "sugg_workday_invalid_organization_reference", exception);
            }
        }

        // Only the direct cause is examined, and only when no message rule matched; a network
        // exception nested two levels down is not found.
        if (connectorException == null && exception.getCause() != null) {
            Throwable cause = exception.getCause();

            // Following checks will make sure that cases such as when tenant name or
            // host name is invalid then appropriate exception is constructed.
            if (cause instanceof SocketException ||
                cause instanceof UnknownHostException || cause instanceof NoRouteToHostException ||
                cause instanceof SocketTimeoutException) {

                // All four network cause types share the unknown host suggestion key and keep the
                // outer exception's message.
                connectorException = new ConnectionFailedException(exception.getMessage(),
                        "sugg_workday_unknown_host", exception);
            }
        }

        if (connectorException == null) {
            // The fallback uses a null suggestion key and keeps the original as cause, so the
            // method never returns null.
            connectorException = new ConnectorException(exception.getMessage(), null,
                exception);
        }
        return connectorException;
    }

    /**
     * This checks if the exception passed in this method is already bucketized by connector.
     *
     * @param ce The Exception instance caught.
     * @return By default returns true if it falls in this category.
     */
    public static boolean checkIfExceptionIsAlreadyBucketized(Exception ce) {
        // Stays false for anything outside the listed types.
        boolean exceptionIsConnectorException = false;

        // Returns true when ce is an instance of any listed connector exception type, subclasses
        // included; a null argument fails every instanceof test and yields false.
        if (ce instanceof ConnectorException) {
            exceptionIsConnectorException = true;
        } else if (ce instanceof ObjectNotFoundException) {
            exceptionIsConnectorException = true;
        } else if (ce instanceof InvalidConfigurationException) {
            exceptionIsConnectorException = true;
        } else if (ce instanceof ConnectionFailedException) {
            exceptionIsConnectorException = true;
        } else if (ce instanceof TimeoutException) {
            exceptionIsConnectorException = true;
        } else if (ce instanceof InsufficientPermissionException) {
            exceptionIsConnectorException = true;
        }
        return exceptionIsConnectorException;
    }

}
