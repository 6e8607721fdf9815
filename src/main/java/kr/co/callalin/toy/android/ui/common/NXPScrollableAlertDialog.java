/*
 * Shows an AlertDialog whose content is an inflated NXPScrollableAlertView. Text and option
 * setters forward to that view, while button and cancel listeners are kept on the dialog and
 * invoked by wrappers installed when the view is built. Builder collects values in DialogParams,
 * and create() applies only those that were set, with a localized confirm label as the fallback
 * positive text. Subclasses can swap the view through createAlertView or the dialog type through
 * Builder.createDialog.
 */
package kr.co.callalin.toy.android.ui.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.callalin.core.util.NXStringUtil;
import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.common.view.NXPScrollableAlertView;

/**
 * 메시지 스크롤이 가능한 alert dialog
 *
 */
public class NXPScrollableAlertDialog extends AlertDialog {

    /**
     * Built in the constructor but only set as content in onCreate.
     */
    protected NXPAlertViewBase alertView;

    /**
     * Kept here instead of registered with Dialog, because onCreate installs a forwarding listener
     * that reads this field.
     */
    protected OnCancelListener cancelListener;
    protected View.OnClickListener positiveBtnClickListener;
    protected View.OnClickListener negativeBtnClickListener;

    /**
     * Uses ToyDialogTheme as the default theme.
     */
    protected NXPScrollableAlertDialog(Context context) {
        super(context, R.style.ToyDialogTheme);

        this.alertView = createAlertView(context);
    }

    protected NXPScrollableAlertDialog(Context context, int resId) {
        super(context, resId);

        // Inflates with the dialog's own context from getContext() rather than the argument.
        this.alertView = createAlertView(getContext());
    }

    /**
     * The layout root must be an NXPScrollableAlertView, or the cast throws. Both wrappers read
     * the listener fields at click time, so setters called after construction still take effect.
     * They dismiss the dialog after the listener runs, even when it is null.
     */
    protected NXPAlertViewBase createAlertView(Context context) {

        NXPScrollableAlertView view = (NXPScrollableAlertView) View.inflate(context, R.layout.nxp_scrollable_alret_dialog_view, null);
        view.setPositiveButtonClickListener(new NXClickListener() {
            @Override
            protected void onSwallowClick(View v) {
                if (positiveBtnClickListener != null) {
                    positiveBtnClickListener.onClick(v);
                }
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Content is set here, so the view's contents can be configured before show().
		setContentView(alertView);

		// Calls super because this class's own setOnCancelListener only stores the listener.
		super.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (cancelListener != null) {
					cancelListener.onCancel(dialog);
				}
			}
		});
	}

    /**
     * Text setters skip silently when createAlertView produced no view.
     */
    public void setTitle(String title) {
        if (alertView != null) {
            alertView.setTitle(title);
        }
    }

	public void setHeader(String header) {
		if (alertView != null) {
			alertView.setHeader(header);
		}
	}
	
    public void setMessage(String message) {
        if (alertView != null) {
            alertView.setMessage(message);
        }
    }

	public void setFooter(String footer) {
		if (alertView != null) {
			alertView.setFooter(footer);
		}
	}

    public void setNegativeButtonText(String text) {
        if (alertView != null) {
            alertView.setNegativeButtonText(text);
        }
    }

	/**
	 * Stored only; the negative wrapper in createAlertView reads it when clicked.
	 */
	public void setNegativeButtonClickListener(View.OnClickListener listener) {
		this.negativeBtnClickListener = listener;
	}


    public void setPositiveButtonText(String text) {
        if (alertView != null) {
            alertView.setPositiveButtonText(text);
        }
    }

	public void setPositiveButtonClickListener(View.OnClickListener listener) {
		this.positiveBtnClickListener = listener;
	}

    public void setScrollable(boolean enable) {
        if (alertView != null) {
            alertView.setScrollable(enable);
        }
    }

    public void setMaxHeight(int maxheight) {
        if (alertView != null) {
            alertView.setMessageMaxHeight(maxheight);
        }
    }

	/**
	 * Stores the listener instead of registering it; the forwarder installed in onCreate calls it
	 * on cancel.
	 */
	@Override
	public void setOnCancelListener(OnCancelListener listener) {
		this.cancelListener = listener;
	}

    public static class Builder {
        protected Context context;
        /**
         * Every field starts null, and null means "leave the dialog's default".
         */
        protected DialogParams p;

        public Builder(Context context) {
            this.p = new DialogParams();
            this.context = context;
        }

        /**
         * Set the title using the given string.
         * 
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setTitle(String title) {
            p.title = title;
            return this;
        }
        
        /**
         * Set the header using the given string.
         *
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setHeader(String header) {
        	p.header = header;
        	return this;
        }
        
        public Builder setMessage(String message) {
            p.message = message;
            return this;
        }
        
        /**
         * Set the footer using the given string.
         *
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setFooter(String footer) {
        	p.footer = footer;
        	return this;
        }
        
        public Builder setOnCancelListener(OnCancelListener listener) {
            p.cancelListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            p.negativeButtonText = text;
            p.negativeBtnClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            p.positiveButtonText = text;
            p.positiveBtnClickListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            p.cancelable = cancelable;
            return this;
        }

        public Builder setScrollable(boolean scrollable) {
            p.scrollable = scrollable;
            return this;
        }

        public Builder setMaxHeight(int maxheight) {
            p.maxHeight = maxheight;
            return this;
        }

        /**
         * Hook for subclasses to return another dialog type that create() then configures.
         */
        protected NXPScrollableAlertDialog createDialog() {
            return new NXPScrollableAlertDialog(context);
        }

        /**
         * Example: setPositiveButton(null, l) leaves the text unset, so the localized confirm
         * string is used while l is still attached. The message is always applied, even when null;
         * header and footer are applied only when NXStringUtil.isNotNull accepts them.
         */
        public NXPScrollableAlertDialog create() {
            
            NXPScrollableAlertDialog dialog  = createDialog();

            if (p.title != null) {
            	dialog.setTitle(p.title);
            }

	        if (p.cancelable != null) {
				dialog.setCancelable(p.cancelable);
			}

	        if (p.scrollable != null) {
		        dialog.setScrollable(p.scrollable);
	        }
	        
	        if (NXStringUtil.isNotNull(p.positiveButtonText)) {
		        dialog.setPositiveButtonText(p.positiveButtonText);
	        }
	        else {
		        NXToyLocaleManager lm = NXToyLocaleManager.getInstance(context);
		        String buttonText = lm.getString(R.string.confirm);
		        dialog.setPositiveButtonText(buttonText);
	        }
	        
	        if (NXStringUtil.isNotNull(p.negativeButtonText)) {
		        dialog.setNegativeButtonText(p.negativeButtonText);
	        }
	        
	        if (NXStringUtil.isNotNull(p.header)) {
		        dialog.setHeader(p.header);
	        }
	        
	        if (NXStringUtil.isNotNull(p.footer)) {
		        dialog.setFooter(p.footer);
	        }
	        
            dialog.setMessage(p.message);

            if (p.maxHeight != null) {
                dialog.setMaxHeight(p.maxHeight);
            }

            dialog.setPositiveButtonClickListener(p.positiveBtnClickListener);
            dialog.setNegativeButtonClickListener(p.negativeBtnClickListener);

	        dialog.setOnCancelListener(p.cancelListener);

	        // Outside touches never close the dialog, whatever setCancelable was given.
	        dialog.setCanceledOnTouchOutside(false);	       //바깥쪽 선택하면 사라지는 현상 제거
            return dialog;
        }

        /**
         * Equivalent to create() followed by show(), returning the shown dialog.
         */
        public NXPScrollableAlertDialog show() {
            NXPScrollableAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    /**
     * Boxed Boolean and Integer fields let null mean "not set", so false or 0 can still be applied
     * deliberately.
     */
    protected static class DialogParams
    {
        String title;
        String header;
        String message;
        String footer;
        
        String positiveButtonText;
        String negativeButtonText;
        
        Boolean cancelable;
        Boolean scrollable;

        Integer maxHeight;
        
        OnCancelListener cancelListener;
        View.OnClickListener positiveBtnClickListener;
        View.OnClickListener negativeBtnClickListener;
    }
}
