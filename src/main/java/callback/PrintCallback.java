package callback;

/** The result of one printer job (connect, send or disconnect), delivered once on the main thread. */
public interface PrintCallback {
    void onSuccess();

    void onFailure();
}
