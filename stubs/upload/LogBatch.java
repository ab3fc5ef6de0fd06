// Stand-in for the outside batch of log requests that is uploaded as the request body.
package upload;

import java.util.List;

public final class LogBatch {
    public final List<Object> logRequests;

    public LogBatch(List<Object> logRequests) {
        this.logRequests = logRequests;
    }
}
