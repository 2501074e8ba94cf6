package app.plugin.message;

/**
 * Access methods to a source object of file data
 *
 */

public interface FileSource {

    /**
     * Returns the name of the file source object
     * @return filename
     */
    String getName();

    /**
     * @return data
     */
    byte[] getData();

    /**
     * @return timestamp
     */

    long getTimestamp();

    /**
     * @return  key
     */

    byte[] getKey();

    /**
     * @return  iv
     */

    byte[] getIv();

    /**
     * Sets the data of the file source object
     */

    void setData(byte[] bytes);



}
