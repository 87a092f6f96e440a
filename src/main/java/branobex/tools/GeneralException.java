package branobex.tools;

/**
 * The general checked exception of the bundle's tools and objects.
 */
public class GeneralException extends Exception {

    private static final long serialVersionUID = 1L;

    public GeneralException(String message) {
        super(message);
    }

    public GeneralException(Throwable cause) {
        super(cause);
    }
}
