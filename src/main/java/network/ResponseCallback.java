package network;

import android.util.Log;

import java.lang.reflect.Type;

/**
 * The answer of a NetworkManager request, always called on the main thread. onMessage gets the
 * answer's text first, then onSuccess the answer parsed to getType(). A request the server did
 * not answer goes to onError, no network at all to onNoNetwork; an answer that is not a
 * readable 200 reply goes to onFailure. Unless overridden, onNoNetwork and onFailure go on to
 * onError.
 */
public abstract class ResponseCallback<T> {

    public abstract void onSuccess(T data);

    public abstract Type getType();

    /** @param code the HTTP status (200 when the text could not be parsed) */
    public void onFailure(String msg, int code) {
        onError(msg, code);
    }

    public void onError(String msg, int code) {
        Log.w("ResponseCallback", code + " " + msg);
    }

    public void onMessage(String msg) {
    }

    public void onNoNetwork(String msg, int code) {
        onError(msg, code);
    }
}
