// Stand-in for the Wi-Fi provisioning library (smartlink.*, not to be had), written from SmartLinkActivity's calls:
// one device that answered a provisioning run, by its MAC and its address.
package smartlink;

public class SmartLinkResult {
    private final String deviceMac;
    private final String deviceIp;

    public SmartLinkResult(String deviceMac, String deviceIp) {
        this.deviceMac = deviceMac;
        this.deviceIp = deviceIp;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceIp() {
        return deviceIp;
    }
}
