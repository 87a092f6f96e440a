/*
 * Stand-in for the generated Workday web-service client's processing fault, which no registry
 * serves: the fault message and the detail message WorkDayExceptionHandler reads.
 */
package workday.com;

public class Processing_FaultMsg extends Exception {

    private static final long serialVersionUID = 1L;

    private final Fault faultMessage;

    public Processing_FaultMsg(String message, Fault faultMessage) {
        super(message);
        this.faultMessage = faultMessage;
    }

    public Fault getFaultMessage() {
        return faultMessage;
    }

    /** The fault element. */
    public static class Fault {

        private final FaultType processingFault;

        public Fault(FaultType processingFault) {
            this.processingFault = processingFault;
        }

        public FaultType getProcessing_Fault() {
            return processingFault;
        }
    }

    /** The fault's content. */
    public static class FaultType {

        private final String detailMessage;

        public FaultType(String detailMessage) {
            this.detailMessage = detailMessage;
        }

        public String getDetail_Message() {
            return detailMessage;
        }
    }
}
