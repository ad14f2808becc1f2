/*
 * Holds the request body that names a test context by id; unknown JSON properties are ignored when
 * Jackson reads it.
 */
package josf.ai.FormFiller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * What the form filler scans: the page of the given test context's browser.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormFillerConfiguration {
    private String contextId;
}
