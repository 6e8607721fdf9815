/*
 * Adapts EditText's text watching so that each callback also receives the field that changed.
 * setTextWatcher registers an anonymous TextWatcher that forwards the three standard callbacks, in
 * their usual order, to an NXPTextWatcher, with this view as the first argument.
 */
package kr.co.callalin.toy.android.ui.common;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that reports its text changes together with itself, so one watcher can serve several
 * fields.
 */
public class NXPEditText extends EditText {

    public interface NXPTextWatcher {
        void beforeTextChanged(View v, CharSequence s, int start, int count, int after);

        void onTextChanged(View v, CharSequence s, int start, int before, int count);

        void afterTextChanged(View v, Editable s);
    }

    public NXPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call adds another adapter rather than replacing the last one, so calling it twice makes
     * the watcher hear every change twice. The watcher must not be null, because the adapter calls
     * it without a check.
     */
    public void setTextWatcher(final NXPTextWatcher watcher) {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                watcher.beforeTextChanged(NXPEditText.this, s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                watcher.onTextChanged(NXPEditText.this, s, start, before, count);
            }

            @Override
            public void afterTextChanged(Editable s) {
                watcher.afterTextChanged(NXPEditText.this, s);
            }
        });
    }
}
