package branobex.tools;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;

/**
 * The tracing aspect woven into the connectors: one instance per traced type, holding that
 * type's logger once the type's static initialization has run.
 */
public class TracingAspect {

    private String _typeName;

    private Log _log;

    private TracingAspect(String typeName) {
        _typeName = typeName;
    }

    /**
     * The aspect instance of the named type.
     */
    public static TracingAspect ajc$createAspectInstance(String typeName) {
        return new TracingAspect(typeName);
    }

    /**
     * Creates the logger of the type that the static initialization join point names.
     */
    public void initLogger(JoinPoint.StaticPart staticPart) {
        String name = _typeName;
        if (staticPart != null) {
            name = staticPart.getSignature().getDeclaringTypeName();
        }
        _log = LogFactory.getLog(name);
    }

    /**
     * The logger, or null before initLogger has run.
     */
    public Log getLog() {
        return _log;
    }
}
