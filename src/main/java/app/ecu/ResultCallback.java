package app.ecu;

/**
 * Receives an EcuRequestHandler answer: a JSON object with "code" and, for most requests, "data".
 */
public interface ResultCallback {

    void onResult(String json);
}
