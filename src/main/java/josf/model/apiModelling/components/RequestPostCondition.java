/*
 * Adds retry settings to the post-condition steps of a request: how many retries to make and a
 * timeout in milliseconds.
 */
package josf.model.apiModelling.components;

import josf.model.base.PostCondition;

import lombok.Getter;
import lombok.Setter;

/** The checks run after a request, retried as retryConditions say until they pass. */
@Getter
@Setter
public class RequestPostCondition extends PostCondition {
    public RetryConditions retryConditions;

    @Getter
    @Setter
    public static class RetryConditions {
        public int retryCount;
        public long timeoutMs;
    }
}
