package cordova.plugin.sentinel;

/**
 * Callback interface of the {@link SentinelLoggerTask}.
 */

interface LoggerTaskCallback {

    /**
     * Callback method called, when the asynchronous task completed its work.
     * @param error error object if thrown in the asynchronous task
     */
    void onLoggerTaskCompleted(TokenError error);
}
