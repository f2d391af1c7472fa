package app.ble;

/**
 * Receives what a {@link BleScanner} finds, as often as the scan reports.
 */
public interface ScanResultsConsumer<T> {

    void accept(T results);
}
