/*
 * Checks how WorkDayExceptionHandler turns Workday faults and other exceptions into connector
 * exceptions. checkingWorkdayException throws when it is given no Result, and records into the
 * Result's errors when it is given one. exceptionBucketing chooses the exception class and
 * suggestion key from the message, then from the cause. The helpers build processing and
 * validation faults with their nested fault objects, so each test controls the text the handler
 * reads.
 */
package eldevan.connector.workday.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.junit.Test;

import eldevan.ConnectionFailedException;
import eldevan.ConnectorException;
import eldevan.InsufficientPermissionException;
import eldevan.InvalidConfigurationException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.TimeoutException;
import workday.com.Processing_FaultMsg;
import workday.com.Validation_FaultMsg;

/**
 * How Workday failures become connector exceptions.
 */
public class WorkDayExceptionHandlerTest {

  /**
   * The invalid Employee_ID text. It is reused to show that a validation fault, an AxisFault and
   * bucketing all turn it into ObjectNotFoundException.
   */
  private static final String BAD_EMPLOYEE = "1234 is not a valid ID value for type = 'Employee_ID'";

  /**
   * The detail string sits in the fault's FaultType; null is tried at 205.
   */
  private static Processing_FaultMsg processing(String detail) {
    return new Processing_FaultMsg("processing fault",
        new Processing_FaultMsg.Fault(new Processing_FaultMsg.FaultType(detail)));
  }

  private static Validation_FaultMsg validation(String message) {
    return new Validation_FaultMsg("validation fault", new Validation_FaultMsg.Fault(
        new Validation_FaultMsg.FaultType(new Validation_FaultMsg.ErrorType(message))));
  }

  /**
   * With a null Result the handler must throw. fail raises an AssertionError, so the final return
   * only satisfies the compiler.
   */
  private static ConnectorException thrown(Exception e) {
    try {
      WorkDayExceptionHandler.checkingWorkdayException(e, null);
    } catch (ConnectorException ce) {
      return ce;
    }
    fail("nothing was thrown for " + e);
    return null;
  }

  /**
   * Passing a Result makes the handler record the failure instead of throwing it.
   */
  private static Result recorded(Exception e) {
    Result result = new Result();
    WorkDayExceptionHandler.checkingWorkdayException(e, result);
    return result;
  }

  @Test
  public void aProcessingFaultIsThrownOrRecorded() {
    ConnectorException e = thrown(processing("Tenant is locked"));
    assertEquals("Tenant is locked", e.getMessage());
    // The detail text becomes the message whether the failure is thrown or recorded.
    assertEquals("Tenant is locked", recorded(processing("Tenant is locked")).getErrors().get(0).getMessage());
  }

  @Test
  public void eachFaultKindHasItsException() {
    Processing_FaultMsg noDetail = processing(null);
    // With no detail, the thrown exception keeps the original fault object as its cause.
    assertSame(noDetail, thrown(noDetail).getCause());
    assertEquals(ObjectNotFoundException.class, thrown(validation(BAD_EMPLOYEE)).getClass());
    for (Exception notFound : new Exception[] { validation(BAD_EMPLOYEE), new AxisFault(BAD_EMPLOYEE) }) {
      // Each of these not-found inputs records exactly one error, of class
      // ObjectNotFoundException.
      List<Exception> errors = recorded(notFound).getErrors();
      assertEquals(1, errors.size());
      assertEquals(ObjectNotFoundException.class, errors.get(0).getClass());
    }
    // A validation message without the invalid-ID text passes through unchanged.
    assertEquals("Hire date is required", thrown(validation("Hire date is required")).getMessage());
    assertEquals(ObjectNotFoundException.class,
        thrown(new AxisFault("7 is not a valid ID value for type = 'Contingent_Worker_ID'")).getClass());
    assertEquals("Read timed out", thrown(new AxisFault("Read timed out")).getMessage());
    // A plain Exception gets the " Exception: " prefix. For an unexpected-subelement message, a
    // fixed hint and the exception's toString follow.
    assertEquals(" Exception: One of the reasons could be Workday stub class and version mismatch. "
        + "java.lang.Exception: Unexpected subelement Foo", thrown(new Exception("Unexpected subelement Foo")).getMessage());
    // Any other exception is recorded as " Exception: " plus its message.
    assertEquals(" Exception: boom", recorded(new IllegalStateException("boom")).getErrors().get(0).getMessage());
    // Passes only if this variant returns without throwing for a not-found fault.
    WorkDayExceptionHandler.checkingWorkdayNonThrowableException(validation(BAD_EMPLOYEE));
  }

  /**
   * The message doubles as the assertion text, so a failure shows which input was mis-bucketed.
   */
  private static void assertBucket(Class<?> type, String key, String message) {
    ConnectorException e = WorkDayExceptionHandler.exceptionBucketing(new Exception(message));
    assertEquals(message, type, e.getClass());
    assertEquals(message, key, e.getSuggestionKey());
  }

  @Test
  public void messagePatternsMatchInTheirOrder() {
    assertBucket(InvalidConfigurationException.class, "sugg_workday_invalid_integration_system",
        "X is not a valid ID value for type = 'Integration_System_ID'");
    assertBucket(InvalidConfigurationException.class, "sugg_workday_webservice_version",
        "the web service or version is invalid for the requested operation");
    assertBucket(InvalidConfigurationException.class, "sugg_workday_invalid_user_password", "invalid username or password");
    assertBucket(ConnectionFailedException.class, "sugg_workday_proxy_not_reachable", "Connection refused: connect");
    // This text also contains the invalid Employee_ID message, yet it yields the permission
    // exception. The unauthorized-task check must therefore run before the employee-ID check.
    assertBucket(InsufficientPermissionException.class, "sugg_workday_task_unauthorized",
        BAD_EMPLOYEE + "; The task submitted is not authorized");
    assertBucket(ObjectNotFoundException.class, "sugg_workday_invalid_employee_id", BAD_EMPLOYEE);
    assertBucket(TimeoutException.class, "sugg_workday_network_unreachable", "Connection timed out");
    assertBucket(InvalidConfigurationException.class, "sugg_workday_invalid_organization_reference",
        "O1 is not a valid ID value for type = 'Organization_Reference_ID'");
    // An exception that is already a ConnectorException comes back as the same instance.
    ConnectorException known = new TimeoutException("slow", "key", null);
    assertSame(known, WorkDayExceptionHandler.exceptionBucketing(known));
  }

  @Test
  public void theCauseDecidesWhenNoPatternMatches() {
    // "wrapped" matches no pattern, so the UnknownHostException cause decides the class and key.
    ConnectorException e = WorkDayExceptionHandler.exceptionBucketing(new Exception("wrapped", new UnknownHostException("x")));
    assertEquals(ConnectionFailedException.class, e.getClass());
    assertEquals("sugg_workday_unknown_host", e.getSuggestionKey());
    assertEquals(ConnectionFailedException.class,
        WorkDayExceptionHandler.exceptionBucketing(new Exception(null, new SocketTimeoutException())).getClass());
    // An unrecognised cause leaves a plain ConnectorException with no suggestion key.
    e = WorkDayExceptionHandler.exceptionBucketing(new Exception("odd", new IllegalStateException()));
    assertEquals(ConnectorException.class, e.getClass());
    assertNull(e.getSuggestionKey());
  }
}
