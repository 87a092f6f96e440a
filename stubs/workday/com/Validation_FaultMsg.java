/*
 * Stand-in for the generated Workday web-service client's validation fault, which no registry
 * serves: the fault message and the validation errors WorkDayExceptionHandler reads.
 */
package workday.com;

public class Validation_FaultMsg extends Exception {

    private static final long serialVersionUID = 1L;

    private final Fault faultMessage;

    public Validation_FaultMsg(String message, Fault faultMessage) {
        super(message);
        this.faultMessage = faultMessage;
    }

    public Fault getFaultMessage() {
        return faultMessage;
    }

    /** The fault element. */
    public static class Fault {

        private final FaultType validationFault;

        public Fault(FaultType validationFault) {
            this.validationFault = validationFault;
        }

        public FaultType getValidation_Fault() {
            return validationFault;
        }
    }

    /** The fault's content: its validation errors. */
    public static class FaultType {

        private final ErrorType[] validationErrors;

        public FaultType(ErrorType... validationErrors) {
            this.validationErrors = validationErrors;
        }

        public ErrorType[] getValidation_Error() {
            return validationErrors;
        }
    }

    /** One validation error. */
    public static class ErrorType {

        private final String message;

        public ErrorType(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
