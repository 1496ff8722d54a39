// Stand-in for the Wi-Fi provisioning library (smartlink.*, not to be had), written from SmartLinkActivity's calls:
// what a provisioning run reports. onError reports one device that answered (the run goes on); onComplete and
// onTimeout end the run. They may come from any thread.
package smartlink;

public interface SmartLinkCallback {
    void onError(SmartLinkResult result);

    void onComplete();

    void onTimeout();
}
