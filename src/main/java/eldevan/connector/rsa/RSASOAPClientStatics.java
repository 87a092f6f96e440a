/*
 * Builds, once at class load, a table from Item.Operation ordinals to the case numbers 1 to 3 of
 * an operation switch, and creates the tracing aspect instance and the static-initialization join
 * point that both exit paths pass to initLogger.
 */
package eldevan.connector.rsa;

import eldevan.Item;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import branobex.tools.TracingAspect;

class RSASOAPClientStatics {

	public static TracingAspect ajc$branobex_tools_TracingAspect$localAspectOf() {
		return tracingAspectInstance;
	}

	// maps Item.Operation ordinals to switch case numbers
	static final int[] operationSwitchMap;
	private static transient TracingAspect tracingAspectInstance;
	private static JoinPoint.StaticPart staticInitJoinPoint;

	static {
		RSASOAPClientStatics.initJoinPoints();
		tracingAspectInstance = TracingAspect
				.ajc$createAspectInstance("eldevan.connector.rsa.RSASOAPClient$1");
		try {
			// Sized from the enum as loaded at run time, so each constant has a slot; if Add has
			// ordinal 0, operationSwitchMap[0] becomes 1.
			operationSwitchMap = new int[Item.Operation.values().length];
			try {
				// A constant missing at run time raises NoSuchFieldError, and its slot keeps the
				// default 0, which matches none of the case numbers.
				operationSwitchMap[Item.Operation.Add.ordinal()] = 1;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				operationSwitchMap[Item.Operation.Set.ordinal()] = 2;
			} catch (NoSuchFieldError ignored) {
			}
			try {
				operationSwitchMap[Item.Operation.Remove.ordinal()] = 3;
			} catch (NoSuchFieldError ignored) {
			}
		} catch (Throwable ajc_initFailureCause) {

			// Rethrown as is, without logging; any other failure reaches initLogger first.
			if (ajc_initFailureCause instanceof ExceptionInInitializerError) {
				throw (ExceptionInInitializerError) ajc_initFailureCause;
			}

			RSASOAPClientStatics.ajc$branobex_tools_TracingAspect$localAspectOf().initLogger(staticInitJoinPoint);
			throw ajc_initFailureCause;
		}

		RSASOAPClientStatics.ajc$branobex_tools_TracingAspect$localAspectOf().initLogger(staticInitJoinPoint);
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("RSASOAPClient.java",
				RSASOAPClientStatics.class);
		staticInitJoinPoint = factory.makeSJP("staticinitialization", factory
				.makeInitializerSig("8",
						"eldevan.connector.rsa.RSASOAPClient$1"),
				2406);
	}

}
