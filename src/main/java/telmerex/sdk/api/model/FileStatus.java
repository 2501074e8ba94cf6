/*
 * The lifecycle states a file can be in, each tied to an integer code from 0 to 7 and given a
 * lowercase readable label.
 */
package telmerex.sdk.api.model;

public enum FileStatus {
    AVAILABLE(0),
    DEPLOY_IN_PROGRESS(1),
    DEPLOYED(2),
    REMOVE_IN_PROGRESS(3),
    REMOVED(4),
    REQUEST_ADD(5),
    REQUEST_REMOVE(6),
    REJECTED(7);

    private int mValue;

    FileStatus(int value){
        this.mValue = value;
    }

    public int getValue(){
        return mValue;
    }

    @Override
    public String toString() {
        // toString switches on the stored code rather than the constant name, so REMOVED, which
        // carries 4, prints "removed".
        switch (mValue) {
            case 0: return "available";
            case 1: return "deploy in progress";
            case 2: return "deployed";
            case 3: return "remove in progress";
            case 4: return "removed";
            case 5: return "request add";
            case 6: return "request remove";
            case 7: return "rejected";
        }
        // Only a code outside 0 to 7 would reach this line, and no current constant holds one.
        return "unknown file status";
    }
}
