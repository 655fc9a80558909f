/*
 * Wraps a TextWatcher in an Observable: each onTextChanged emits the new text, and the view's
 * current text is sent right after the watcher is registered.
 */
package app.rx.bind;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

/** Text changes of a TextView as a stream; the current text comes first. */
public final class TextViewObservables {
    private TextViewObservables() {
    }

    public static Observable<CharSequence> textChanges(TextView view) {
        return Observable.create(emitter -> {
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    emitter.onNext(s);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };
            // Set before the watcher is added; on dispose the watcher is removed through the main
            // thread, where views must be touched.
            emitter.setCancellable(() -> AndroidSchedulers.mainThread()
                    .scheduleDirect(() -> view.removeTextChangedListener(watcher)));
            view.addTextChangedListener(watcher);
            // Sent after registering, so no change can slip between the initial value and the
            // first watched change.
            emitter.onNext(view.getText());
        });
    }
}
