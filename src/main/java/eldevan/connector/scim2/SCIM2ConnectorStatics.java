/*
 * Builds, once at class load, a table from SchemaAttribute.Type ordinals to the case numbers 1 to
 * 8 of a switch over attribute types. It also creates a tracing aspect instance and a
 * static-initialization join point handed to initLogger. initJoinPoints runs first so
 * staticInitJoinPoint is set before either logging call. The aspect instance is assigned before
 * the try so localAspectOf can return it on the failure path.
 */
package eldevan.connector.scim2;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.scim.common.SchemaAttribute;
import branobex.tools.TracingAspect;

class SCIM2ConnectorStatics {

	/**
	 * Returns the instance stored by the static block, which both initLogger calls go through.
	 */
	public static TracingAspect ajc$branobex_tools_TracingAspect$localAspectOf() {
		return tracingAspectInstance;
	}

	// maps SchemaAttribute.Type ordinals to switch case numbers
	static final int[] attributeTypeSwitchMap;
	private static transient TracingAspect tracingAspectInstance;
	private static JoinPoint.StaticPart staticInitJoinPoint;

	static {
		SCIM2ConnectorStatics.initJoinPoints();
		tracingAspectInstance = TracingAspect
				.ajc$createAspectInstance("eldevan.connector.scim2.SCIM2Connector$2");
		try {
			// One slot per constant present at run time; constants not listed below keep 0 and so
			// match none of the case numbers 1 to 8.
			attributeTypeSwitchMap = new int[SchemaAttribute.Type.values().length];
			try {
				// Each assignment is guarded on its own, so a missing constant (NoSuchFieldError)
				// leaves only its own slot at 0; if DATE_TIME were missing, the other seven slots
				// would still get 1 to 7.
				attributeTypeSwitchMap[SchemaAttribute.Type.STRING.ordinal()] = 1;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				attributeTypeSwitchMap[SchemaAttribute.Type.BINARY.ordinal()] = 2;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				attributeTypeSwitchMap[SchemaAttribute.Type.REFERENCE.ordinal()] = 3;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				attributeTypeSwitchMap[SchemaAttribute.Type.COMPLEX.ordinal()] = 4;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				attributeTypeSwitchMap[SchemaAttribute.Type.DECIMAL.ordinal()] = 5;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				attributeTypeSwitchMap[SchemaAttribute.Type.BOOLEAN.ordinal()] = 6;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				attributeTypeSwitchMap[SchemaAttribute.Type.INTEGER.ordinal()] = 7;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				attributeTypeSwitchMap[SchemaAttribute.Type.DATE_TIME.ordinal()] = 8;
			} catch (NoSuchFieldError ignored) {
			}
		} catch (Throwable ajc_initFailureCause) {

			// Rethrown unchanged and unlogged; any other throwable is logged through initLogger
			// and then rethrown.
			if (ajc_initFailureCause instanceof ExceptionInInitializerError) {
				throw (ExceptionInInitializerError) ajc_initFailureCause;
			}

			SCIM2ConnectorStatics.ajc$branobex_tools_TracingAspect$localAspectOf().initLogger(
					staticInitJoinPoint);
			throw ajc_initFailureCause;
		}

		SCIM2ConnectorStatics.ajc$branobex_tools_TracingAspect$localAspectOf().initLogger(staticInitJoinPoint);
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("SCIM2Connector.java",
				SCIM2ConnectorStatics.class);
		staticInitJoinPoint = factory.makeSJP("staticinitialization", factory
				.makeInitializerSig("8",
						"eldevan.connector.scim2.SCIM2Connector$2"),
				1712);
	}

}
