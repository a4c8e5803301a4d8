package cordova.plugin.sentinel.stubs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import mockwebserver3.MockResponse;
import mockwebserver3.RecordedRequest;

/**
 * Stand-in for the error-logging service at the configured errorLoggingUrl, which can't be had
 * here: it keeps each TokenError that SentinelLoggerTask posts and answers the new instance id
 * that it gave the error.
 */
public final class ErrorLogService extends HttpsService {
    /** The posted errors, as JSON text, by their instance ids. */
    public final Map<String, String> errors = new ConcurrentHashMap<>();

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!"POST".equals(request.getMethod())
                || !"/sentinel.errorlogging/errorlog/mobile".equals(request.getUrl().encodedPath())) {
            return new MockResponse.Builder().code(404).build();
        }
        String instanceId = UUID.randomUUID().toString();
        errors.put(instanceId, request.getBody().utf8());
        return new MockResponse.Builder().body(instanceId).build();
    }
}
