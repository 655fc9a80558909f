/*
 * A single-method callback that hands one result of type T to its receiver.
 */
package app.ui2;

public interface ResultCallback<T> {
	void onResult(T result);
}
