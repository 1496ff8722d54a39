package listener;

/**
 * Hears the outcome of a network connect that PrinterService reports by broadcast
 * (PortSelectFra.PrinterStatusReceiver hands it on): "success" or "failure".
 */
public interface ConnectResultListener {
    void onConnectResult(String result);
}
