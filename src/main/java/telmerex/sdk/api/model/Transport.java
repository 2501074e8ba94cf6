/*
 * The two transport interfaces, BLE and NFC_HCE, with integer codes 0 and 1.
 */
package telmerex.sdk.api.model;

public enum Transport {
    BLE(0),
    NFC_HCE(1);

    private int mValue;

    Transport(int value) {
        this.mValue = value;
     }
    public int getValue(){
        return mValue;
    }
}
