package sync.state;

/**
 * The operation a synchronize reply carries.
 */
public enum SyncState {
    /**
     * Declaration order fixes ordinal(), so reordering changes any stored or compared ordinal.
     */
    NOP,
    SYNCHRONIZE_META,
    MORE_AVAILABLE,
    DONE
}
