/*
 * Three Lombok-accessed fields: the enabled flag, the encoded connection string and a server id.
 */
package josf.storage.workspace;

import lombok.Getter;
import lombok.Setter;

/**
 * The telemetry entry of the workspace file. The connection string is kept Base64-encoded.
 */
@Getter
@Setter
public class TelemetryModel {
    private boolean enabled;
    private String connectionString;
    private String serverId;
}
