package mark.via.common.rx;

import autodispose2.lifecycle.LifecycleEndedException;

import c.k.v;

import d.t.d_2;
import d.t.e_2;
import d.t.f_2;

import g.b.a.b.k_2;
import g.b.a.j.a;

public class AutoDisposeViewModel extends v
        implements e_2<AutoDisposeViewModel.ViewModelEvent> {

    /**
     * Any bind while the ViewModel is in CREATED ends at CLEARED. A bind after CLEARED throws,
     * because no end event can follow it.
     */
    public static final d_2<ViewModelEvent> LIFECYCLE_PROVIDER = (d_2<ViewModelEvent>)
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
     * Starts in CREATED, so a subscriber that binds before h() runs sees a current state at once.
     */
    public final a<ViewModelEvent> lifecycleSubject = a.P(ViewModelEvent.CREATED);

    @Override
    public d_2<ViewModelEvent> b() {
        return LIFECYCLE_PROVIDER;
    }

    @Override
    public k_2<ViewModelEvent> c() {
        return lifecycleSubject.u();
    }

    @Override
    public g.b.a.b.d_2 d() {
        return f_2.c(this);
    }

    @Override
    public void h() {
        // Emits CLEARED before the parent teardown, so bound streams are disposed while the
        // ViewModel still exists.
        lifecycleSubject.onNext(ViewModelEvent.CLEARED);
        super.h();
    }

    @Override
    public ViewModelEvent a() {
        // Returns the last value emitted, which is CREATED until h() has run.
        return lifecycleSubject.Q();
    }
}
