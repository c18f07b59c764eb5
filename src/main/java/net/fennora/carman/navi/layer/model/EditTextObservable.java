package net.fennora.carman.navi.layer.model;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import io.reactivex.rxjava3.android.MainThreadDisposable;
import io.reactivex.rxjava3.core.Observable;

/**
 * The text of an EditText as a stream.
 */
public class EditTextObservable {

    /** Emits the field's text on each change (on the main thread); disposing removes the watcher. */
    public static Observable<CharSequence> onTextChange(EditText editText) {
        return Observable.create(emitter -> {
            MainThreadDisposable.verifyMainThread();
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!emitter.isDisposed()) emitter.onNext(s.toString());
                }
            };
            editText.addTextChangedListener(watcher);
            emitter.setDisposable(new MainThreadDisposable() {
                @Override
                protected void onDispose() {
                    editText.removeTextChangedListener(watcher);
                }
            });
        });
    }
}
