package app.plugin.request;

/**
 * A subfile contains a reference of another file
 *
 */
public final class SubFile {
    private FileName file;

    /**
     * A null file is accepted; equals, hashCode and toString all handle it.
     */
    public SubFile(FileName file) {
        this.file = file;
    }

    /**
     * Getter for FileName associated with SubFile
     *
     * @return FileName associated with SubFile
     */
    public FileName getFile() {
        return file;
    }

    /**
     * Function to compare two SubFiles
     *
     * @param o Object to compare SubFile to
     * @return boolean returns true if o is the same as SubFile instance
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || o.getClass() != SubFile.class) {
            return false;
        }

        SubFile that = (SubFile) o;

        // Equality is delegated to FileName, which compares projectId and the fileId bytes.
        if (this.file != null ? !this.file.equals(that.file) : that.file != null) {
            return false;
        }

        return true;
    }

    /**
     * Function to get hashCode for SubFile
     *
     * @return int that is the hashCode
     */
    @Override
    public int hashCode() {
        // The constant is only a seed. Two SubFiles whose files are equal get the same hash.
        int result = (file != null ? file.hashCode() : 0) + 12989;
        return result;
    }

    /**
     * Function to get String representation of SubFile
     *
     * @return String that is representation of SubFile
     */
    @Override
    public String toString() {
        return "SDK Sub File with id  " + (file != null ? file.toString() : "Unknown");
    }
}
