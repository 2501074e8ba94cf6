/*
 * The identifier kinds used in file and session events, with integer codes 0 and 1.
 */
package telmerex.sdk.api.model;

public enum IdType {
    LC_PROJECT_ID(0),
    LC_MOBILE_APP_ID(1);

    private int mValue;

    IdType(int value) {
        this.mValue = value;
    }

    public int getValue(){
        return mValue;
    }
}
