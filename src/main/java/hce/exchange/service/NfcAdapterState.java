/*
 * Two adapter states with codes 0 and 1; toString turns the code into a log label, covering both
 * codes.
 */
package hce.exchange.service;

public enum NfcAdapterState {
    NfcAdapterStateOff(0),
    NfcAdapterStateOn(1);

    private int code;
    private NfcAdapterState(int code) {
        this.code = code;
    }

    public String toString() {
        String adapterState = "Unknown State";
        switch (code) {
            case 0:
                adapterState = "Nfc Adapter State Off";
                break;
            case 1:
                adapterState = "Nfc Adapter State On";
                break;
        }
        return adapterState;
    }

}
