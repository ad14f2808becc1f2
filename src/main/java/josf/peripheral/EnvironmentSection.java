package josf.peripheral;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import josf.util.Logger;

import nl.sellavik.receivePorts.environments.EnvironmentVariableRoutes;
import nl.sellavik.receivePorts.security.SecretStorageRoutes;

/**
 * What a project currently runs on, for a prompt: the variables of the active environment with
 * their values, and the aliases of the project's secrets (never their values).
 */
final class EnvironmentSection {
	private static final Logger LOG = Logger.getLogger(EnvironmentSection.class);

	private EnvironmentSection() {
	}

	/** The values of the active environment's variables; empty when there is none. */
	static Map<String, String> variables(String projectId, String environmentId) {
		if (environmentId == null || environmentId.isBlank())
			return Map.of();
		try {
			Map<String, String> variables = EnvironmentVariableRoutes.getVariablesByEnvironmentId(projectId,
					environmentId);
			// A null result counts as no variables; the copy keeps the returned order.
			return variables == null ? Map.of() : new LinkedHashMap<>(variables);
		} catch (RuntimeException e) {
			LOG.warn("Could not read the variables of environment " + environmentId, e);
			return Map.of();
		}
	}

	/**
	 * The prompt section: the active environment's variables with their values, and the secrets
	 * as aliases only, or why they are not available.
	 */
	static String text(String projectId, String environmentId) {
		StringBuilder text = new StringBuilder();
		Map<String, String> variables = variables(projectId, environmentId);
		if (environmentId != null && !environmentId.isBlank()) {
			if (!variables.isEmpty()) {
				text.append("Variables (use as ${name}, never paste the value):\n");
				// Variable values do reach the prompt; only secrets stay aliases.
				variables.forEach((name, value) -> text.append("- ${").append(name).append("} = ").append(value)
						.append("\n"));
			} else
				text.append("The active environment has no variables.\n");
		} else
			text.append("No active environment.\n");
		try {
			if (SecretStorageRoutes.isUnlocked(projectId)) {
				Set<String> aliases = SecretStorageRoutes.getCurrentKeys(projectId);
				if (!aliases.isEmpty())
					text.append("Secrets (only ever as ${secret(alias)}; you never see their values): ")
							.append(String.join(", ", aliases)).append("\n");
			} else
				text.append("The project's secrets are locked, so ${secret(...)} will not resolve.\n");
		} catch (IOException | RuntimeException e) {
			LOG.warn("Could not list the secret aliases", e);
		}
		return text.toString();
	}
}
