/*
 * The two key owners that setDefaultFile takes, each with an integer code of 0 or 1.
 */
package telmerex.sdk.api.model;

public enum KeyOwner {
    MOBILE_APP_DEFAULT(0),
    LC_PROJECT_DEFAULT(1);

    private int mValue;

    KeyOwner(int value) {
        this.mValue = value;
    }

    public int getValue(){
        return mValue;
    }
}
