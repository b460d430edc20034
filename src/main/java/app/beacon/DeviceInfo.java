/*
 * Mutable record of a device's name, address and enabled flag; all fields are public, and the
 * enabled flag is the only one with a setter.
 */
package app.beacon;

public class DeviceInfo {
    public String name;
    public String address;
    public boolean enabled;

    public DeviceInfo(boolean enabled, String name, String address) {
        this.enabled = enabled;
        this.name = name;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }
    public boolean isEnabled()
    {
        return enabled;
    }
}
