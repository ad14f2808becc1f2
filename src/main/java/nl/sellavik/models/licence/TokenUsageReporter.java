package nl.sellavik.models.licence;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import josf.ai.gpt.RoundUsageListener;
import josf.ai.gpt.models.UsageUpdate;
import josf.storage.workspace.AISettingsInterface;
import josf.util.Logger;

import webApp.JwtService;

/**
 * Reports the model calls performed by the server against the user's current local licence.
 */
public class TokenUsageReporter implements RoundUsageListener {

	private static final Logger LOG = Logger.getLogger(TokenUsageReporter.class);		// The logger of the class
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(	// Server work must not wait for reporting.
		runnable -> {
			Thread thread = new Thread(runnable, "token-usage-reporter");				// Name the worker thread for easier diagnosis.
			thread.setDaemon(true);														// Do not keep the server alive because of pending reports.
			return thread;
		});
	/**
	 * Two delays allow at most three sends in this session: one at once, one after 2 seconds and
	 * one after 10 seconds. Only then is the report queued.
	 */
	private static final long[] RETRY_DELAYS_SECONDS = { 2, 10 };							// Delays between attempts in seconds.

	private final LicenceServiceClient client;						// HTTP client for the account service
	private final Supplier<String> sessionToken;					// The current logged in session token
	private final String fingerprint;								// The licence fingerprint included in reports
	private final String provider;									// The provider name stored in the report
	private final String model;										// The model name stored in the report
	private final PendingUsageQueue pending;						// Reports whose delivery failed
	
	/**
	 * The report sent to the account service.
	 */
	record Report(
		String requestId,
		String fingerprint,
		String provider,
		String model,
		String callType,
		long inputTokens,
		long cachedInputTokens,
		long cacheWriteInputTokens,
		long outputTokens
	) {}
														
	public TokenUsageReporter(	/* Constructor */
		LicenceServiceClient client,					// The client for the account service
		Supplier<String> sessionToken,					// The current logged in session token
		String fingerprint,								// The local licence fingerprint
		String provider,								// The provider name
		String model									// The model name
	) {
		this(client, sessionToken, fingerprint, provider, model, PendingUsageQueue.DEFAULT);
	}
														
	TokenUsageReporter(	/* Constructor with an explicit offline queue. */
		LicenceServiceClient client,					// The client for the account service
		Supplier<String> sessionToken,					// The current logged in session token
		String fingerprint,								// The local licence fingerprint
		String provider,								// The provider name
		String model,									// The model name
		PendingUsageQueue pending						// The queue used when account service delivery fails
	) {
		this.client = client;
		this.sessionToken = sessionToken;
		this.fingerprint = fingerprint;
		this.provider = provider;
		this.model = model;
		this.pending = pending;
	}
	
	@Override	/* Report usage against the provider and model selected for one request. */
	public TokenUsageReporter forSettings(AISettingsInterface settings) {
		// The copy keeps the same client, token supplier, fingerprint and queue; only provider and
		// model change.
		return new TokenUsageReporter(client, sessionToken, fingerprint, settings.getPlatform(), settings.getModelName(), pending);
	}

	/**
	 * Send all queued reports after a successful login.
	 *
	 * @param client		The client for the account service
	 * @param sessionToken	The newly logged in session token
	 */
	public static void sendPending(LicenceServiceClient client, String sessionToken) {
		sendPending(client, sessionToken, PendingUsageQueue.DEFAULT);
	}

	static void sendPending(LicenceServiceClient client, String sessionToken, PendingUsageQueue pending) {
		String email = JwtService.getEmail(sessionToken);				// Resolve the account whose queue should be delivered.
		if (email == null) {
			return;														// An invalid session must not delete queued data.
		}
		EXECUTOR.execute(															// Replay the queue without blocking login.
			() -> {
				// A claimed report is added back only on failure; delivered or refused reports
				// leave the queue for good.
				for (Report report : pending.takeAll(email)) {						// Claim the queued reports away from concurrent server work.
					CompletableFuture<Integer> status;									// Codify delivery failures into one completion handler.
					try {
						status = client.reportTokenUsage(sessionToken, report)			// Retry the account service with the fresh session.
								.thenApply(response -> response.statusCode());
					} catch (Throwable e) {
						status = CompletableFuture.failedFuture(e);						// A broken transport must use the normal retry path.
					}
					status.whenComplete(
						(code, error) -> {
							// Unlike send, a replay has no backoff: a server error or 401 goes
							// straight back to the queue for the next login.
							if (error != null || code >= 500 || code == 401) {			// The service is still unavailable for this report.
								pending.add(email, report);									// Keep the original report, including its request ID.
							} else if (code >= 300) {									// Other responses cannot be repaired by retrying.
								LOG.warn("Queued token usage report " + report.requestId() + " was refused: HTTP " + code);
							}
						});
				}
			});
	}

	@Override															/* Report the model call that completed in the current server session. */
	public void onRoundComplete(UsageUpdate usage, boolean toolCall) {
		Report report = toReport(usage, toolCall);							// Convert the provider-specific usage into the service contract.
		// The check uses the clamped buckets, so usage with only negative or zero counts sends
		// nothing.
		if (report.inputTokens() + report.cachedInputTokens() + report.cacheWriteInputTokens() + report.outputTokens() == 0) {
			return;															// Nothing to report for an empty usage.
		}
		EXECUTOR.execute(													// Reporting must not block the server round.
			() -> send(report, 0));											// Start with the original report.
	}

	Report toReport(UsageUpdate usage, boolean toolCall) {													/* Split provider input tokens into disjoint buckets. */
		long cached = Math.max(0, usage.getCachedInputTokens());												// Negative provider values are not charged.
		long cacheWrite = Math.max(0, usage.getCacheWriteInputTokens());										// Cache writes are counted separately.
		// Buckets must not overlap. For example, 1000 input with 600 cached and 100 cache-write
		// gives 300 uncached. If cached plus cache-write exceed input, uncached is 0 rather than
		// negative.
		long uncached = Math.max(0, usage.getInputTokens() - cached - cacheWrite);								// The remainder is the normal input.
		// The random request ID is fixed here, so every retry and every queued replay sends the
		// same ID.
		return new Report(UUID.randomUUID().toString(), fingerprint, provider, model,							// Keep the report fields in the service order.
				toolCall ? "TOOL_CALL" : "REPLY", uncached, cached, cacheWrite, Math.max(0, usage.getOutputTokens()));
	}

	/**
	 * attempt counts the retries already made and indexes RETRY_DELAYS_SECONDS.
	 */
	private void send(Report report, int attempt) {					/* Send a report and retry only failures that can be caused by transport or the service. */
		CompletableFuture<Integer> status;									// Codify delivery failures into one completion handler.
		try {
			status = client.reportTokenUsage(sessionToken.get(), report)	// Evaluate the token again at every attempt.
					.thenApply(response -> response.statusCode());
		} catch (Throwable e) {
			status = CompletableFuture.failedFuture(e);						// A broken transport must use the normal retry path.
		}
		status.whenComplete(
			(code, error) -> {															/* Codify all delivery failures once. */
				// A 3xx or 4xx response, including 401, is not retried with the same token.
				boolean retryable = error != null || code >= 500;							// Transport failures and service errors.
				if (!retryable && code < 300) {
					return;																	// Delivered; no other action is needed.
				}
				if (retryable && attempt < RETRY_DELAYS_SECONDS.length) {
					CompletableFuture.delayedExecutor(										// Back off while this server session is still alive.
						RETRY_DELAYS_SECONDS[attempt],										// This delay schedules the next attempt.
						TimeUnit.SECONDS,													// The delays are expressed in seconds.
						EXECUTOR)															// Keep every send attempt on the reporter worker thread.
						.execute(() -> send(report, attempt + 1));							// Neither sleeping nor sending occupies server work.
					return;
				}
				// A 401 skips the in-session retries and is queued at once, so it waits for a new
				// login.
				if (retryable || code == 401) {												// Keep the report when the account service cannot accept it.
					// The account is resolved from the token at failure time; without a resolvable
					// email the report is dropped with the warning below.
					String email = JwtService.getEmail(sessionToken.get());					// Queue only for an identifiable logged-in account.
					if (email != null) {
						pending.add(email, report);												// Deliver after the next successful login.
						LOG.info("Token usage report " + report.requestId() + " is queued until the next login.");
						return;																// Queued is not an error for the user.
					}
				}
				LOG.warn("Token usage report " + report.requestId() + " was not recorded: "			// Record the final non-recoverable reason once.
						+ (error != null ? error.getMessage() : "HTTP " + code));
			});
	}

}
