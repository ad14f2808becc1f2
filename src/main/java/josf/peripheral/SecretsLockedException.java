package josf.peripheral;

/**
 * Thrown when the project's secrets are locked, so that no {@code ${secret()}} can be filled in.
 */
public class SecretsLockedException extends IllegalArgumentException {

	/** The machine-readable error code. */
	public static final String CODE = "secrets-locked";

	/**
	 * Extending IllegalArgumentException, it is also caught wherever that exception is handled.
	 */
	public SecretsLockedException() {
		super("The secrets of this project are locked. Unlock them first; otherwise no ${secret()} can be filled in.");
	}
}
