package constant;

/**
 * Result codes of an ECU request, put under "code" of EcuRequestHandler's answers. They follow
 * EcuApi's own numbers (0 timeout, 1 ok, 2 ECU-id mismatch), so "1" is success as for the ECU's
 * aipResultCode.
 */
public enum ResultCode {
    Timeout("0"),
    Success("1"),
    EcuIdError("2"),
    Failed("3"),
    ParamError("4"),
    OldPasswordError("5");

    private final String code;

    ResultCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
