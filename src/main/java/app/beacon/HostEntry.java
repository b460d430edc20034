/*
 * Mutable record pairing an address with a label, an integer id and a long timestamp. Label and
 * timestamp have setters; address and id change only through the constructor or direct public
 * field access.
 */
package app.beacon;

public class HostEntry
{
    public String address, label;
    public int id;
    public long timestamp;

    public HostEntry(String address, String label, int id, long timestamp)
    {
        this.address = address;
        this.label = label;
        this.id = id;
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
