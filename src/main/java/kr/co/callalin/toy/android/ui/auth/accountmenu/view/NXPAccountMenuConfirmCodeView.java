/*
 * An entry screen for the code that links an account to another device. It is split across four
 * text fields, each taking four characters through shared input filters. Every field edit reaches
 * afterTextChanged. A short field disables the confirm button and hides the error. A full field
 * passes focus forward through requestNextViewFocus, which enables confirm only once all fields
 * are full. getLinkCode joins the fields for the caller, and setErrorText shows a server or
 * validation message. Close clicks go to closeButtonClickListener; confirm and back go to
 * buttonClickListener, and those also hide the keyboard.
 */
package kr.co.callalin.toy.android.ui.auth.accountmenu.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.callalin.mdev.android.view.NXPLinearLayout;
import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.toy.android.ui.auth.accountmenu.interfaces.NXPAccountMenuOnClickListener;
import kr.co.callalin.toy.android.ui.common.NXPEditText;
import kr.co.callalin.toy.android.ui.util.NXPPatternFilter;
import kr.co.callalin.utility.StringUtil;

/**
 * 본 클래스는 계정 메뉴에서 다른 기기로 계정 추가 할 때 승인 번호를 입력 하는 차면이다
 */

public class NXPAccountMenuConfirmCodeView extends NXPLinearLayout implements NXPAccountMenuOnClickListener, NXPEditText.NXPTextWatcher {

    /**
     * 승인 코드 View 의 리소스 Id 가져옴.
     * 만약 View 개수가 4개가 아니면, 조정 가능 해야 함
     * List 에 있지 않으면 입력 값이 저장 되지 않음
     */

    private static final int LENGTH_FILTER_SIZE = 4;
    /**
     * The order of these ids sets both the focus order and the order in which getLinkCode joins
     * the fields.
     */
    private List<Integer> linkCodeIdList = Arrays.asList(R.id.account_menu_link_code1, R.id.account_menu_link_code2, R.id.account_menu_link_code3, R.id.account_menu_link_code4);
    /**
     * Only fields found in the layout are added, so its size, not linkCodeIdList's, sets the full
     * code length that confirm needs.
     */
    private List<NXPEditText> linkCodeEditTextList;
    private Button linkOtherDeviceButton;
    private TextView linkOtherDeviceCodeDescription;
    private TextView linkOtherDeviceErrorCdoe;

    private View.OnClickListener buttonClickListener;
    private View.OnClickListener closeButtonClickListener;


    public NXPAccountMenuConfirmCodeView(Context context) {
        super(context);
    }

    public NXPAccountMenuConfirmCodeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initView() {

        NXToyLocaleManager localeManager = NXToyLocaleManager.getInstance(getContext());
        TextView title = findViewById(R.id.title);

        if (title != null) {
            title.setText(localeManager.getString(R.string.npres_account_menu_add_device_btn));
        }

        linkOtherDeviceCodeDescription = findViewById(R.id.account_menu_link_other_device_code_desc);
        if (linkOtherDeviceCodeDescription != null) {
            linkOtherDeviceCodeDescription.setText(localeManager.getString(R.string.npres_account_menu_receive_link_other_device_code_desc));
        }

        linkOtherDeviceErrorCdoe = findViewById(R.id.account_menu_link_other_device_error_code);

        linkOtherDeviceButton = findViewById(R.id.account_menu_link_other_device_code_btn);
        if (linkOtherDeviceButton != null) {
            linkOtherDeviceButton.setText(localeManager.getString(R.string.confirm));
            linkOtherDeviceButton.setOnClickListener(onSwallowClickListener);
        }

        View backButton = findViewById(R.id.backBtn);

        if (backButton != null) {
            backButton.setOnClickListener(onSwallowClickListener);
        }

        View closeButton = findViewById(R.id.closeBtn);

        if (closeButton != null) {
            closeButton.setOnClickListener(onSwallowClickListener);
        }


        // One filter array is shared by all fields. LengthFilter caps each at LENGTH_FILTER_SIZE
        // characters, and AllCaps upper-cases what passes the pattern filter.
        InputFilter[] inputFilters = new InputFilter[3];
        inputFilters[0] = new NXPPatternFilter("^[a-zA-Z0-9]+$");
        inputFilters[1] = new InputFilter.LengthFilter(LENGTH_FILTER_SIZE);
        inputFilters[2] = new InputFilter.AllCaps();

        linkCodeEditTextList = new ArrayList<>();

        // A missing field is logged and skipped, so the remaining fields still work and the code
        // just gets shorter.
        for(int i = 0; i < linkCodeIdList.size(); i++) {
            NXPEditText editText = findViewById(linkCodeIdList.get(i));

            if (editText == null) {
                ToyLog.d("linkCode TextView not found.");
                continue;
            }

            editText.setFilters(inputFilters);
            editText.setTextWatcher(this);
            linkCodeEditTextList.add(editText);

            // Focus starts on the first id only if that field exists; if it is missing, no field
            // gets initial focus.
            if (i == 0) {
                editText.requestFocus();
            }
        }
    }

    @Override
    public void setOnClickListener(OnClickListener v) {
        buttonClickListener = v;
    }

    @Override
    public void setCloseButtonClickListener(OnClickListener v) {
        closeButtonClickListener= v;
    }


    /**
     * Called with false on every short field and with the full-length check once the last field is
     * reached.
     */
    public void setRestorelinkOtherDeviceButtonEnable(boolean enable) {
        if (linkOtherDeviceButton != null) {
            linkOtherDeviceButton.setEnabled(enable);
        }
    }

    /**
     * Joins the fields in list order, for example "AB12" + "CD34" + "EF56" + "GH78" gives a
     * 16-character code; empty fields add nothing, so a partial entry is simply shorter.
     */
    public String getLinkCode() {
        StringBuilder inputCode = new StringBuilder();

        for (EditText editText : linkCodeEditTextList) {
            inputCode.append(editText.getText());
        }

        return inputCode.toString();
    }

    /**
     * A message that StringUtil.isNull rejects is ignored and leaves the error view as it was; any
     * other text makes the view visible, then sets the message.
     */
    public void setErrorText(String text) {

        if (!StringUtil.isNull(text) && linkOtherDeviceErrorCdoe != null) {
            setErrorDescriptionVisibility(VISIBLE);
            linkOtherDeviceErrorCdoe.setText(text);
        }
    }

    public void setErrorDescriptionVisibility(int visibility) {
        if ( linkOtherDeviceErrorCdoe != null) {
            linkOtherDeviceErrorCdoe.setVisibility(visibility);
        }
    }

    /**
     * 입력 칸 만큼만 입력 받으면 다음 칸으로 포커싱 변경해 주는 함수
     */
    private void requestNextViewFocus(View currentView) {

        // -1 means the view is not one of the code fields, and then nothing happens.
        int currentIndex = linkCodeEditTextList.indexOf(currentView);
        ToyLog.d("current TextView index:" + currentIndex);

        if (currentIndex != -1) {
            int nextIndex = currentIndex + 1;

            // nextIndex equal to the size means the current field is the last one, so the else
            // branch checks completeness instead of moving focus.
            if (nextIndex < linkCodeEditTextList.size()) {

                try {
                    NXPEditText nextTextView = linkCodeEditTextList.get(nextIndex);

                    // A full next field is skipped by recursing from it. Once the chain passes the
                    // last field, the current field and every later one are full, and confirm is
                    // enabled only if every earlier field is full too.
                    if (nextTextView.getText().length() == LENGTH_FILTER_SIZE) {
                        requestNextViewFocus(nextTextView);
                    } else {
                        nextTextView.requestFocus();
                        nextTextView.setSelection(nextTextView.getText().length());
                    }
                } catch (IndexOutOfBoundsException e) {
                    ToyLog.e("exception:" + e.toString());
                }
            } else {
                // Example with lengths 4, 2, 4, 4 after filling the third field: the fourth is
                // full, so recursion reaches the end, and getLinkCode has 14 characters, not 16,
                // so confirm stays disabled.
                setRestorelinkOtherDeviceButtonEnable(getLinkCode().length() == linkCodeEditTextList.size() * LENGTH_FILTER_SIZE);
            }

        }

    }

    private NXClickListener onSwallowClickListener = new NXClickListener() {
        @Override
        protected void onSwallowClick(View v) {

            // Each listener is null-checked here, so clicks before the listeners are set do
            // nothing and cause no error.
            if (v.getId() == R.id.closeBtn) {
                if (closeButtonClickListener != null) {
                    closeButtonClickListener.onClick(v);
                }
            } else {
                if (buttonClickListener != null) {
                    buttonClickListener.onClick(v);
                }

                // 버튼 클릭 시 키보드 숨김
                View currentRootView = NXPAccountMenuConfirmCodeView.this.getRootView();
                // The root view's window token is the one the keyboard is attached to; flag 0
                // hides it whatever way it was opened.
                if (currentRootView != null) {
                    InputMethodManager closeKeyBoard = (InputMethodManager) currentRootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    closeKeyBoard.hideSoftInputFromWindow(currentRootView.getWindowToken(), 0);
                }
            }
        }
    };

    @Override
    public void beforeTextChanged(View v, CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(View v, CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(View v, Editable s) {
        // Fires after every edit, including deletions, so removing one character from a full field
        // disables confirm again.
        if (v instanceof TextView) {
            TextView textView = ((TextView)v);

            // Any field below four characters means the code cannot be complete, so any earlier
            // error message is cleared along with the button state.
            if (textView.getText().length() < LENGTH_FILTER_SIZE) {
                setRestorelinkOtherDeviceButtonEnable(false);
                setErrorDescriptionVisibility(GONE);
            } else {
                requestNextViewFocus(v);
            }
        }
    }
}
