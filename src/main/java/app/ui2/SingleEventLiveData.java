/*
 * A LiveData that delivers each set value at most once. setValue raises pending, and each wrapped
 * observer clears it with compareAndSet before forwarding. Only the first observer to run gets the
 * value, and re-delivery of the stored value to a new or reactivated observer is dropped.
 */
package app.ui2;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class SingleEventLiveData<T> extends MutableLiveData<T> {
	public final AtomicBoolean pending = new AtomicBoolean(false);

	@Override
	public void observe(LifecycleOwner owner, final Observer<? super T> observer) {
		if (hasActiveObservers()) {
			Timber.w("Multiple observers registered but only one will be notified of changes.");
		}

		// Wrap the observer so it only receives pending values
		super.observe(owner, t -> {
			if (pending.compareAndSet(true, false)) {
				observer.onChanged(t);
			}
		});
	}

	@Override
	public void setValue(T value) {
		pending.set(true);
		super.setValue(value);
	}

	/**
	 * Sets a null value.
	 */
	public void setNullValue() {
		setValue(null);
	}
}
