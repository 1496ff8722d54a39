// Stand-in for the Wi-Fi provisioning library (smartlinkprovider.*, not to be had), written from
// SmartLinkActivity's calls: hands out a manager.
package smartlinkprovider;

import smartlink.SmartLinkManager;

public class SmartLinkManagerFactory {
    public static SmartLinkManager getManager() {
        return new UdpSmartLinkManager();
    }
}
