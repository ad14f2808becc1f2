/*
 * Route guards that pick between passing a test-run request straight on and handing it to
 * AuthHandler. The start guard decides from the "source" field of the JSON body. The per-run guard
 * decides from the stored source of the run named by the runId path parameter.
 */
package josf.peripheral;

import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import webApp.AuthHandler;

/**
 * Access rules of the test-run routes, mounted ahead of them. A playbook run passes on; every other run goes
 * through the {@link AuthHandler}.
 */
public final class RunAccess {

	/** The source of a run a playbook started. */
	static final String PLAYBOOK = "playbook";

	private RunAccess() {
	}

	/** Guard of the run start: a playbook run passes on, everything else is authenticated. */
	public static void startOfPlaybookRun(RoutingContext rc) {
		if (PLAYBOOK.equals(sourceOf(rc))) {
			rc.next();
		} else {
			AuthHandler.handle(rc);
		}
	}

	/** Guard of the per-run routes. A run that is not known passes on. */
	public static void ofPlaybookRun(RoutingContext rc) {
		PeripheralExecution execution = PeripheralExecutionManager.get(rc.pathParam("runId"));
		// An unknown run id and a run whose source is "playbook" both pass on without
		// authentication.
		if (execution == null || "playbook".equals(execution.getSource())) {
			rc.next();
		} else {
			AuthHandler.handle(rc);
		}
	}

	/** The source of a run-start body. Answers null on anything but a JSON-object body. */
	private static String sourceOf(RoutingContext rc) {
		try {
			// A missing or empty body gives null; a body that is not a JSON object makes the parse
			// throw, and that is caught below as null.
			JsonObject body = rc.body() == null || rc.body().length() == 0 ? null : rc.body().asJsonObject();
			return body == null ? null : body.getString("source");
		} catch (RuntimeException notJson) {
			return null;
		}
	}
}
