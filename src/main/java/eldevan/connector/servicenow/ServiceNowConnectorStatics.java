/*
 * Builds, once at class load, a table from Item.Operation ordinals to case numbers for an
 * operation switch. It also sets up a tracing aspect instance and the static-initialization join
 * point passed to initLogger on both the success and the failure path. staticInitJoinPoint must
 * exist before either call.
 */
package eldevan.connector.servicenow;

import eldevan.Item;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.tools.TracingAspect;

class ServiceNowConnectorStatics {

	public static TracingAspect ajc$branobex_tools_TracingAspect$localAspectOf() {
		return tracingAspectInstance;
	}

	// maps Item.Operation ordinals to switch case numbers
	static final int[] operationSwitchMap;
	private static transient TracingAspect tracingAspectInstance;
	private static JoinPoint.StaticPart staticInitJoinPoint;

	static {
		ServiceNowConnectorStatics.initJoinPoints();
		tracingAspectInstance = TracingAspect
				.ajc$createAspectInstance("eldevan.connector.servicenow.ServiceNowConnector$1");
		try {
			operationSwitchMap = new int[Item.Operation.values().length];
			try {
				operationSwitchMap[Item.Operation.Add.ordinal()] = 1;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				// Here Remove maps to 2 and Set to 3, the reverse of the RSA connector's table.
				// The numbers only have meaning for the switch that reads this map, so change them
				// together with it.
				operationSwitchMap[Item.Operation.Remove.ordinal()] = 2;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				operationSwitchMap[Item.Operation.Set.ordinal()] = 3;
			} catch (NoSuchFieldError ignored) {
			}
		} catch (Throwable ajc_initFailureCause) {

			// Rethrown unlogged; other failures reach initLogger before being rethrown.
			if (ajc_initFailureCause instanceof ExceptionInInitializerError) {
				throw (ExceptionInInitializerError) ajc_initFailureCause;
			}

			ServiceNowConnectorStatics.ajc$branobex_tools_TracingAspect$localAspectOf().initLogger(
					staticInitJoinPoint);
			throw ajc_initFailureCause;
		}

		ServiceNowConnectorStatics.ajc$branobex_tools_TracingAspect$localAspectOf()
				.initLogger(staticInitJoinPoint);
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("ServiceNowConnector.java",
				ServiceNowConnectorStatics.class);
		staticInitJoinPoint = factory.makeSJP("staticinitialization", factory
				.makeInitializerSig("8",
						"eldevan.connector.servicenow.ServiceNowConnector$1"),
				2251);
	}

}
