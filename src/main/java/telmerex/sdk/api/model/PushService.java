/*
 * The push service choices, whose integer codes start at 1, not 0.
 */
package telmerex.sdk.api.model;

public enum PushService {
    GCM(1),
    FCM(2);

    private int mValue;

    PushService(int value) {
        this.mValue = value;
    }

    public int getValue(){
        return mValue;
    }
}
