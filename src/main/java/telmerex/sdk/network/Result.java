/*
 * Holds either a value or an exception; hasValue is false whenever the value is null, even without
 * an error.
 */
package telmerex.sdk.network;

public class Result<T> {

    private Exception error;
    private T value;

    public Result(Exception error) {
        this.error = error;
    }

    public Result(T value) {
        this.value = value;
    }

    public Exception getError() {
        return error;
    }

    public T getValue() {
        return value;
    }

    public boolean hasValue() {
        return value != null;
    }
}
