package mqtt;

/**
 * What MessageParser.parseMessage finds in an MQTT answer to a request; each caller overrides
 * the parts it needs.
 */
public interface MessageCallback {

    /** 200 when the request succeeded, else the answer's code. */
    default void onCode(Object status) {
    }

    /** The data list of a get answer, as JSON text. */
    default void onData(Object data) {
    }

    /** The outcome of a set: 200 when it succeeded, else the answer's code. */
    default void onResult(Object setResult) {
    }

    /** The unit's send time of the answer, yyyyMMddHHmmss. */
    default void onTime(String time) {
    }

    default void onMessageId(Object messageId) {
    }
}
