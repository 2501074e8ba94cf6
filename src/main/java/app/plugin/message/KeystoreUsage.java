/*
 * Names the two keystore users, core and the reader plugin, with codes 1 and 2 and a readable
 * label for each.
 */
package app.plugin.message;

public enum KeystoreUsage {
    CORE(1),
    READER_PLUGIN(2);

    private int value;

    private KeystoreUsage(int value) {
        this.value = value;
    }

    public String toString() {
        switch (value) {
            case 1:
                return "Keystore Usage for CORE";
            case 2:
                return "Keystore Usage for Acme Reader Plugin";
            default :
                return "Unknown Keystore Usage";
        }
    }    
}
