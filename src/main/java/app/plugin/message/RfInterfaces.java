/*
 * Immutable pair of flags for BLE and HCE support, with JSON conversion under the keys ble and hce
 * and value-based equality and hashing.
 */
package app.plugin.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 *         This class defines which RF interfaces are available:
 *         Bluetooth Low Energy (BLE) and Host Card Emulation (HCE)
 */

public final class RfInterfaces {

    /** true if BLE is supported */
    public final boolean ble;
    /** true if HCE is supported */
    public final boolean hce;

    public RfInterfaces(boolean ble, boolean hce) {
        this.ble = ble;
        this.hce = hce;
    }

    public final static RfInterfaces fromJson(JSONObject jsonObject)
            throws JSONException {
        // The value under key ble is passed as the first constructor argument, which sets the ble
        // field; the hce value is passed as the second.
        boolean hce = jsonObject.getBoolean("ble");
        boolean ble = jsonObject.getBoolean("hce");

        return new RfInterfaces(hce, ble);
    }

    /**
     * Writes the same two keys that fromJson reads, so a round trip gives an equal object.
     */
    public static JSONObject toJson(RfInterfaces rfi) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("ble", rfi.getBle());
        json.put("hce", rfi.getHce());

        return json;
    }

    public boolean getBle() {
        return ble;
    }

    public boolean getHce() {
        return hce;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        RfInterfaces test = (RfInterfaces) obj;
        return (ble == test.ble) && (hce == test.hce);
    }

    @Override
    public int hashCode() {
        int hash = 0;
        // The hash is 31 times the ble bit plus the hce bit, giving 0, 1, 31 or 32 for the four
        // combinations.
        hash = hash * 31 + (ble ? 1 : 0);
        hash = hash * 31 + (hce ? 1 : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "RfInterfaces, BLE:" + ble + ", HCE: " + hce;
    }

}
