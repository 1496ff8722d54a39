// Stand-in for the Wi-Fi provisioning library (smartlink.*, not to be had), written from SmartLinkActivity's calls:
// start sends the Wi-Fi name and password to the devices waiting to be provisioned and returns at once; the
// run reports to the callback set before it; stop ends a run (also when it has ended already).
package smartlink;

import android.content.Context;

public interface SmartLinkManager {
    void setCallback(SmartLinkCallback callback);

    void start(Context context, String password, String ssid) throws Exception;

    void stop();
}
