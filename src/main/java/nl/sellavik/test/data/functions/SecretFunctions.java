package nl.sellavik.test.data.functions;

import josf.test.TestContext;
import nl.sellavik.receivePorts.security.SecretStorageRoutes;

public class SecretFunctions implements FunctionSet {

    @JosfFunction(name = "secret", description = "The value of a secret of the project in the active environment, e.g. ${secret(alias)}; the project's secrets must be unlocked")
    public static String secret(TestContext ctx, String alias) {
        if (!SecretStorageRoutes.isUnlocked(ctx.getProjectId())) {
            throw new IllegalArgumentException("The secrets of this project are locked: unlock them to use ${secret(" + alias + ")}");
        }
        String value = SecretStorageRoutes.getSecret(alias, ctx.getPreferences().activeEnvironmentId, ctx.getProjectId());
        if (value == null) {
            throw new IllegalArgumentException("No secret `" + alias + "` in the active environment");
        }
        return value;
    }
}
