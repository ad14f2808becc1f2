package josf.services;

import com.microsoft.applicationinsights.TelemetryClient;
import com.microsoft.applicationinsights.TelemetryConfiguration;
import com.microsoft.applicationinsights.channel.concrete.inprocess.InProcessTelemetryChannel;
import com.microsoft.applicationinsights.extensibility.initializer.DeviceInfoContextInitializer;
import com.microsoft.applicationinsights.extensibility.initializer.SdkVersionContextInitializer;

import java.util.HashMap;
import java.util.Map;

import josf.storage.workspace.TelemetryModel;
import josf.storage.workspace.WorkspaceController;
import josf.util.Logger;

import nl.sellavik.receivePorts.LicenceRoutes;
import nl.sellavik.receivePorts.VersionRoutes;
import nl.sellavik.utility.StringUtility;

import webApp.Starter;

/**
 * Centrale telemetrie-dienst voor Azure Application Insights.
 *
 * <p>De connection-string gebruikt een {@code IngestionEndpoint} dat wijst naar het
 * telemetrie-pad van de licentieservice. De connection-string wordt afgeleid van de ingebakken
 * instrumentation-key en de telemetrie-URL uit de configuratie.
 *
 * <p>Het telemetrie-model wordt bewaard in het workspace.
 */
public final class TelemetryService {

    private static final Logger LOG = Logger.getLogger(TelemetryService.class);

    private static final String INSTRUMENTATION_KEY = "YOUR_INSTRUMENTATION_KEY";

    /** Vaste pad-component binnen de telemetrie-URL. */
    private static final String TELEMETRY_PATH = "/telemetry/";

    /** Fallback-licentieservice-URL voor het afleiden van de telemetrie-URL. */
    private static final String DEFAULT_LICENSE_SERVICE_URL = "https://api.licensing.example/api";

    /**
     * Created eagerly. All static methods work on this one instance.
     */
    private static final TelemetryService INSTANCE = new TelemetryService();

    /**
     * Volatile so the track methods can read the client without taking the lock that apply()
     * holds.
     */
    private volatile TelemetryClient client;

    private volatile TelemetryModel model;

    /**
     * Only touched inside synchronized apply(), so it needs no volatile.
     */
    private TelemetryConfiguration configuration;

    private TelemetryService() {
    }


    public static TelemetryModel getTelemetryModel() {
        return INSTANCE.model;
    }

    public static boolean isEnabled() {
        return INSTANCE.client != null;
    }


    /**
     * Initialiseer de telemetrie-dienst vanuit het workspace. Bij de allereerste initialisatie
     * (er is nog geen telemetrie opgeslagen) wordt telemetrie ingeschakeld.
     */
    public static void init() {
        // Replaces any process-wide default handler on every call to init().
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) ->
                LOG.error("Uncaught exception in thread " + thread.getName(), throwable));
        INSTANCE.apply(new WorkspaceController().getTelemetryModel());

    }

    public static void updateConfig(TelemetryModel newConfig) {
        new WorkspaceController().setTelemetryModel(newConfig);
        INSTANCE.apply(newConfig);

    }

    /**
     * Past het telemetrie-model toe: houdt de telemetrie-client synchroon met
     * {@code enabled}, en ververst de connection-string in het {@code model}-object.
     */
    private synchronized void apply(TelemetryModel stored) {
        // No stored model means first start, so telemetry defaults to on.
        TelemetryModel next = stored != null ? stored : new TelemetryModel();
        if (stored == null) {
            next.setEnabled(true);
        }

        if (!next.isEnabled()) {
            if (client != null) {
                // Flushes so queued telemetry is sent before the client is dropped. The cached
                // configuration stays for a later re-enable.
                client.flush();
                client = null;
            }
            this.model = next;
            return;
        }

        // Recomputed on every enabled apply. An existing client keeps the configuration it was
        // built with.
        String connectionString = connectionString(INSTRUMENTATION_KEY);
        String serverId = serverId();
        // Stored Base64-encoded in the model, not as plain text.
        next.setConnectionString(StringUtility.toBase64String(connectionString));
        next.setServerId(serverId);
        // The model is set before the client, so commonProperties() finds a model whenever it
        // finds a client.
        this.model = next;

        // Builds the client only once, so repeated apply() calls do not restart it or resend the
        // start event.
        if (client == null) {
            TelemetryClient started = new TelemetryClient(relayConfiguration(connectionString));
            started.getContext().getCloud().setRoleInstance(serverId);
            started.getContext().getDevice().setId(serverId);
            started.getContext().getInternal().setNodeName(serverId);
            client = started;
            trackEvent("josf_core_started");
        }
    }

    /** Bouw (eenmalig) de SDK-configuratie voor in-proces aanroepen. */
    private TelemetryConfiguration relayConfiguration(String connectionString) {
        // Built once. Connection strings passed in on later calls are ignored.
        if (configuration == null) {
            TelemetryConfiguration created = new TelemetryConfiguration();
            created.setConnectionString(connectionString);

            created.getContextInitializers().add(new SdkVersionContextInitializer());
            created.getContextInitializers().add(new DeviceInfoContextInitializer());
            created.setChannel(new InProcessTelemetryChannel(created));

            configuration = created;
        }
        return configuration;
    }

    /** Connection-string op basis van de instrumentation-key, met de telemetrie-URL als ingestion-endpoint. */
    static String connectionString(String instrumentationKey) {
        return "InstrumentationKey=" + instrumentationKey + ";IngestionEndpoint=" + telemetryUrl();
    }

    /**
     * De telemetrie-URL uit de configuratie ({@code telemetryUrl}); als die ontbreekt wordt deze
     * afgeleid van {@code licenseServiceUrl} (zonder afsluitend {@code /api}), aangevuld met
     * {@code /telemetry/}.
     */
    static String telemetryUrl() {
        String configured = Starter.config == null ? null : Starter.config.getString("telemetryUrl");
        if (configured != null && !configured.isBlank()) {
            // Adds a trailing slash so the ingestion endpoint always ends in "/".
            return configured.endsWith("/") ? configured : configured + "/";
        }
        String licenseServiceUrl = Starter.config == null ? null : Starter.config.getString("licenseServiceUrl");
        if (licenseServiceUrl == null || licenseServiceUrl.isBlank()) {
            licenseServiceUrl = DEFAULT_LICENSE_SERVICE_URL;
        }
        String base = licenseServiceUrl.replaceAll("/+$", "").replaceAll("/api$", "");
        return base + TELEMETRY_PATH;
    }

    /** De fingerprint als server-identifier; valt terug op "unknown" als die niet opgevraagd kan worden. */
    private static String serverId() {
        try {
            // Any failure falls back to "unknown", so telemetry start never fails on the
            // fingerprint.
            return LicenceRoutes.getFingerprint();
        } catch (Exception e) {
            return "unknown";
        }
    }


    public static void trackException(Throwable throwable, Map<String, String> properties) {
        // Reads the client once, so a concurrent disable cannot null it between the check and the
        // call.
        TelemetryClient current = INSTANCE.client;
        if (current == null) {
            return;
        }
        // Errors and other non-Exception throwables are wrapped because the SDK call takes an
        // Exception.
        Exception exception = throwable instanceof Exception e ? e : new Exception(throwable);
        current.trackException(exception, commonProperties(properties), null);
    }

    public static void trackEvent(String eventName, Map<String, String> properties) {
        TelemetryClient current = INSTANCE.client;
        if (current == null) {
            return;
        }
        current.trackEvent(eventName, commonProperties(properties), null);
    }

    public static void trackEvent(String eventName) {
        trackEvent(eventName, null);
    }

    private static Map<String, String> commonProperties(Map<String, String> properties) {
        // Copies the map so the caller's map is left unchanged. Caller keys named timestamp,
        // serverId or josfVersion are overwritten.
        Map<String, String> metadata = properties != null ? new HashMap<>(properties) : new HashMap<>();
        metadata.put("timestamp", String.valueOf(System.currentTimeMillis()));
        metadata.put("serverId", INSTANCE.model.getServerId());
        metadata.put("josfVersion", VersionRoutes.getImplementedVersion());
        return metadata;
    }
}
