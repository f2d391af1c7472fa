package constant;

/**
 * Error codes a device answer carries over the Bluetooth link (read by DeviceResponse).
 */
public enum ErrorCodes {
    unknowCode(1000),
    failedCode(1001),
    idMismatchCode(1002),
    formatErrorCode(1003),
    requestErrorCode(1004),
    updateStartCode(1005),
    updateSuccesCode(1006);

    private final int value;

    ErrorCodes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
