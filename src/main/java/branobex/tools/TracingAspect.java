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
     * Creates the logger of the type whose static initialization the join point stands for.
     * That is the type this instance was created for: aspectj resolves a type it cannot load to
     * ClassNotFoundException, so the static part's own type name is read only when none was given.
     */
    public void initLogger(JoinPoint.StaticPart staticPart) {
        String name = _typeName;
        if (name == null) {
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
