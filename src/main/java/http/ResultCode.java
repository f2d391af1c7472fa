package http;

/**
 * The "code" of a cloud answer: 1 = success, 7 = nothing stored for the request (the code the
 * storage answers use for it too, see DeviceResponse's callers); any other code is a failure.
 */
public class ResultCode {

    public static boolean isSuccess(int code) {
        return code == 1;
    }

    public static boolean isNoData(int code) {
        return code == 7;
    }
}
