/*
 * Generic single-method interface that yields a value of type T.
 */
package app.common.function;

public interface Provider<T> {
  T get();
}
