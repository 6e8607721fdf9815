/*
 * createAlertView inflates the plain alert layout and wires its two buttons: each runs the
 * listener set through the builder, if there is one, and then always dismisses the dialog. The
 * nested Builder repeats each parent setter only to return its own type, so chained calls keep
 * NXPAlertDialog.Builder. createDialog supplies the NXPAlertDialog that the casts in create and
 * show expect.
 */
package kr.co.callalin.toy.android.ui.common;

import android.content.Context;
import android.view.View;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.common.view.NXPAlertView;

/**
 * Alert dialog with a plain message: NXPScrollableAlertDialog's behaviour on an NXPAlertView body.
 */
public class NXPAlertDialog extends NXPScrollableAlertDialog {

    protected NXPAlertDialog(Context context) {
        super(context);
    }

    @Override
    protected NXPAlertViewBase createAlertView(Context context) {
        // The listener fields are read when a button is clicked, not when the view is made, so
        // values set afterwards still apply.
        NXPAlertView view = (NXPAlertView) View.inflate(context, R.layout.nxp_alert_dialog_view, null);
        view.setPositiveButtonClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                if (positiveBtnClickListener != null) {
                    positiveBtnClickListener.onClick(v);
                }
                // Dismissed whether or not a listener exists, and only after it has run, so the
                // listener sees the dialog still open.
                dismiss();
            }
        });
        view.setNegativeButtonClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                if (negativeBtnClickListener != null) {
                    negativeBtnClickListener.onClick(v);
                }
                dismiss();
            }
        });

        return view;
    }

    /**
     * The setters return this Builder, so calls chain to create() for an NXPAlertDialog.
     */
    public static class Builder extends NXPScrollableAlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public Builder setTitle(String title) {
            super.setTitle(title);
            return this;
        }

        @Override
        public Builder setMessage(String message) {
            super.setMessage(message);
            return this;
        }

        @Override
        public Builder setOnCancelListener(OnCancelListener listener) {
            super.setOnCancelListener(listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            super.setNegativeButton(text, listener);
            return this;
        }

        @Override
        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            super.setPositiveButton(text, listener);
            return this;
        }

        @Override
        public Builder setCancelable(boolean cancelable) {
            super.setCancelable(cancelable);
            return this;
        }

        @Override
        protected NXPAlertDialog createDialog() {
            return new NXPAlertDialog(context);
        }

        @Override
        public NXPAlertDialog create() {
            // Narrowed return type, so callers get an NXPAlertDialog without casting.
            return (NXPAlertDialog) super.create();
        }

        @Override
        public NXPAlertDialog show() {
            return (NXPAlertDialog) super.show();
        }
    }
}
