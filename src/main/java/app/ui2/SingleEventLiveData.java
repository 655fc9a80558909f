package app.ui2;

import c.k.i_2;
import c.k.n_2;
import c.k.o_2;

import java.util.concurrent.atomic.AtomicBoolean;

import o.a.a;

/**
 * Delivers each set value at most once: the first wrapped observer to see it clears the flag, so
 * other observers and re-subscriptions after rotation get nothing.
 */
public class SingleEventLiveData<T> extends n_2<T> {
	public final AtomicBoolean pending = new AtomicBoolean(false);

	@Override
	public void g(i_2 owner, final o_2<? super T> observer) {
		if (f()) {
			a.i("Multiple observers registered but only one will be notified of changes.");
		}

		// Wrap the observer so it only receives pending values
		super.g(owner, t -> {
			// Atomic test-and-clear so only one delivery consumes the value.
			if (pending.compareAndSet(true, false)) {
				observer.a(t);
			}
		});
	}

	@Override
	public void m(T value) {
		pending.set(true);
		super.m(value);
	}

	/**
	 * Sets a null value.
	 */
	public void setNullValue() {
		m(null);
	}
}
