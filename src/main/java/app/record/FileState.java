package app.record;

/**
 * State of a file as the backend reports and receives it; the constant names are the JSON values.
 */
public enum FileState {
    /**
     * Each constant name is its JSON value; renaming one breaks reading records that use the old
     * name.
     */
    available,
    deployInProgress,
    deployed,
    removeInProgress,
    removed,
    requestAdd,
    requestRemove,
    rejected
}
