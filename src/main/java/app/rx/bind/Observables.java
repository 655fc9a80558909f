package app.rx.bind;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import autodispose2.AutoDispose;
import autodispose2.AutoDisposeConverter;
import autodispose2.ScopeProvider;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;

/**
 * Binds Rx streams to a lifecycle: a stream given to {@code to(...)} is disposed when its
 * owner reaches the end event (ON_DESTROY unless one is given), or when a ViewModel's scope ends.
 */
public final class Observables {
    private Observables() {
    }

    public static <T> AutoDisposeConverter<T> fromLiveData(LifecycleOwner owner) {
        return fromLiveDataEvent(owner, Lifecycle.Event.ON_DESTROY);
    }

    public static <T> AutoDisposeConverter<T> fromLiveDataEvent(LifecycleOwner owner,
                                                                Lifecycle.Event end) {
        // The lifecycle is read at subscription, not when the converter is made.
        return AutoDispose.autoDisposable(() -> untilEvent(owner.getLifecycle(), end));
    }

    public static <T> AutoDisposeConverter<T> fromPublisher(ScopeProvider scope) {
        return AutoDispose.autoDisposable(scope);
    }

    private static Completable untilEvent(Lifecycle lifecycle, Lifecycle.Event end) {
        // Subscribed on the main thread, since addObserver must be called there.
        return Completable.create(emitter -> {
            // Already destroyed: complete at once, since no later event will arrive and the stream
            // would never be disposed.
            if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                emitter.onComplete();
                return;
            }
            LifecycleEventObserver observer = (source, event) -> {
                // ON_DESTROY ends the scope even when an earlier end event was chosen and never
                // came.
                if (event == end || event == Lifecycle.Event.ON_DESTROY) {
                    emitter.onComplete();
                }
            };
            lifecycle.addObserver(observer);
            // Lifecycle observers may only be removed on the main thread.
            emitter.setCancellable(() -> AndroidSchedulers.mainThread()
                    .scheduleDirect(() -> lifecycle.removeObserver(observer)));
        }).subscribeOn(AndroidSchedulers.mainThread());
    }
}
