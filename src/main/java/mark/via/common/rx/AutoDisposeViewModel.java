package mark.via.common.rx;

import autodispose2.lifecycle.LifecycleEndedException;

import androidx.lifecycle.ViewModel;

import autodispose2.lifecycle.CorrespondingEventsFunction;
import autodispose2.lifecycle.LifecycleScopeProvider;
import autodispose2.lifecycle.LifecycleScopes;

import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class AutoDisposeViewModel extends ViewModel
        implements LifecycleScopeProvider<AutoDisposeViewModel.ViewModelEvent> {

    /**
     * Any bind while the ViewModel is in CREATED ends at CLEARED. A bind after CLEARED throws,
     * because no end event can follow it.
     */
    public static final CorrespondingEventsFunction<ViewModelEvent> LIFECYCLE_PROVIDER = (CorrespondingEventsFunction<ViewModelEvent>)
            event -> {
                // CREATED is the only event that has a matching end event
                if (event != AutoDisposeViewModel.ViewModelEvent.CREATED) {
                    throw new LifecycleEndedException("Cannot bind to ViewModel " +
                            "lifecycle after onCleared.");
                }
                return AutoDisposeViewModel.ViewModelEvent.CLEARED;
            };

    /**
     * The ViewModel lifecycle events emitted.
     */
    public enum ViewModelEvent {
        CREATED, CLEARED
    }

    /**
     * Starts in CREATED, so a subscriber that binds before onCleared() runs sees a current state at once.
     */
    public final BehaviorSubject<ViewModelEvent> lifecycleSubject = BehaviorSubject.createDefault(ViewModelEvent.CREATED);

    @Override
    public CorrespondingEventsFunction<ViewModelEvent> correspondingEvents() {
        return LIFECYCLE_PROVIDER;
    }

    @Override
    public Observable<ViewModelEvent> lifecycle() {
        return lifecycleSubject.hide();
    }

    @Override
    public CompletableSource requestScope() {
        return LifecycleScopes.resolveScopeFromLifecycle(this);
    }

    @Override
    public void onCleared() {
        // Emits CLEARED before the parent teardown, so bound streams are disposed while the
        // ViewModel still exists.
        lifecycleSubject.onNext(ViewModelEvent.CLEARED);
        super.onCleared();
    }

    @Override
    public ViewModelEvent peekLifecycle() {
        // Returns the last value emitted, which is CREATED until onCleared() has run.
        return lifecycleSubject.getValue();
    }
}
