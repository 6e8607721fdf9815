/*
 * Text input with a caller-defined button on its right: an EditText in a container with a message
 * line, where most setters forward to the inner EditText. initView looks up the child views and
 * forwards text changes to an optional NPTextChangedListener. It also swaps the field's background
 * between focused and not-focused drawables as focus moves. Unlike NXInputEditView, the right
 * button has no built-in action; its click handling and label come from setRightButtonListener and
 * setRightButtonText.
 */
package kr.co.callalin.mdev.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.core.util.NXByteUtil;
import com.callalin.npaccount.R;

import java.util.Arrays;

import kr.co.callalin.mdev.android.util.NXResourcesUtil;

public class NXRightClickableEditTextView extends NXPRelativeLayout{

    public EditText editText;
    protected Button rightButton;
    private TextView messageAreaTextView;
    private RelativeLayout editTextContainer;
    /**
     * Inner layout whose background shows focus; it is separate from editTextContainer, whose
     * background setBackgroundResource replaces.
     */
    private LinearLayout eiditTextContent;
    NPTextChangedListener mListener = null;
    Context mContext;


    public NXRightClickableEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Must run before any other method, since each of them dereferences the views found here.
     */
    @Override
    protected void initView() {
        editTextContainer = (RelativeLayout) this.findViewById(R.id.nxp_common_edit_text_container);
        eiditTextContent = (LinearLayout) this.findViewById(R.id.nxp_common_edit_text_layout);
        editText = (EditText) this.findViewById(R.id.nxp_common_edit_text);
        rightButton = (Button) this.findViewById(R.id.nxp_common_edit_text_right_btn);
        messageAreaTextView = (TextView) this.findViewById(R.id.nxp_common_edit_text_tvMessageArea);

        editText.addTextChangedListener(textWatcherInput);
        // The focus background is applied only on the first focus change; until then the layout's
        // own background shows.
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    eiditTextContent.setBackground(NXResourcesUtil.getDrawableByResId(getContext(), R.drawable.common_edittext_focused));
                }else{
                    eiditTextContent.setBackground(NXResourcesUtil.getDrawableByResId(getContext(), R.drawable.common_edittext_not_focused));
                }
            }
        });
    }

    /**
     * Only forwards changes; unlike NXInputEditView, there is no button visibility to keep in
     * step.
     */
    TextWatcher textWatcherInput = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(mListener != null) {
                mListener.onTextChanged(s, start, before, count);
            }
        }
    };

    public void setListener(NPTextChangedListener listener) {
        this.mListener = listener;
    }

    public void setKeyListener( OnKeyListener listener)
    {
        editText.setOnKeyListener( listener );
    }

    public void setEditorActionListener( TextView.OnEditorActionListener listener)
    {
        editText.setOnEditorActionListener( listener );
    }

    /**
     * The right button does nothing until a listener is set here, and a later call replaces it.
     */
    public void setRightButtonListener(OnClickListener listener){
        rightButton.setOnClickListener(listener);
    }

    public String getText(){
        return editText.getText().toString();
    }

    /**
     * Copies the text into a char array, clears the field, converts the chars with
     * NXByteUtil.charArrayToBytes, then overwrites the temporary array with zeros, so this method
     * never builds a String of the text. For example, a field holding 4 characters fills a 4-slot
     * array, which is zeroed after conversion, and the field reads empty on return. The clear
     * fires the text watchers, and the caller owns the returned bytes.
     */
    public byte[] getTextToBytes(){
        byte[] password = null;
        Editable editable = editText.getText();
        char[] passwordChars = new char[editable.length()];
        editable.getChars(0, editable.length(), passwordChars, 0);
        // The field is cleared before conversion, so it is empty even if the conversion throws.
        editable.clear();
        password = NXByteUtil.charArrayToBytes(passwordChars);
        Arrays.fill(passwordChars, (char)0);
        return  password;
    }

    public void setText(CharSequence text){
        editText.setText(text);
    }

    public void clearText(){
        editText.getText().clear();
    }

    public void setRightButtonText(CharSequence text) {
        rightButton.setText(text);
    }

    public void setFocus(){
        editText.requestFocus();
    }

    public void setInputType(int inputType){
        editText.setInputType(inputType);
    }

    public void setFilters(InputFilter[] inputFilters){
        editText.setFilters(inputFilters);
    }

    public void setHint(String desc){
         editText.setHint(desc);
    }

    /**
     * Takes no argument and always switches the field to masked password display.
     */
    public void setTransformationMethod(){
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }

    public void setImeOption(int option){
        editText.setImeOptions(option);
    }

    public void setPrivateImeOptions(String option){
        editText.setPrivateImeOptions(option);
    }

    public void setFilter(InputFilter[] filter){
        editText.setFilters(filter);
    }

    public void setSelection(int selection){
        editText.setSelection(selection);
    }

    public void setTextColorHint(int color){
        editText.setHintTextColor(color);
    }

    /**
     * The container's padding is saved and restored because a new background resource can replace
     * it with the drawable's padding.
     */
    public void setBackgroundResource (int resid){
        int bottom = editTextContainer.getPaddingBottom();
        int top = editTextContainer.getPaddingTop();
        int right = editTextContainer.getPaddingRight();
        int left = editTextContainer.getPaddingLeft();

        editTextContainer.setBackgroundResource(resid);

        editTextContainer.setPadding(left, top, right, bottom);
    }

    public void setErrorMessage(String description){
        messageAreaTextView.setText(description);
    }

    /**
     * Padding queries on this view return the inner EditText's values, not this layout's own.
     */
    @Override
    public int getPaddingLeft (){
        return editText.getPaddingLeft();
    }

    @Override
    public int getPaddingRight (){
        return editText.getPaddingRight();
    }

    @Override
    public int getPaddingTop (){
        return editText.getPaddingTop();
    }

    @Override
    public int getPaddingBottom (){
        return editText.getPaddingBottom();
    }

    public void showSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Added alongside the internal watcher, which keeps forwarding to mListener.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void setMessageAreaTextViewVisibility (int visibility){
        messageAreaTextView.setVisibility(visibility);
    }

    /**
     * Leaves the right button as it is, unlike NXInputEditView.setEditable.
     */
    public void setEditable(boolean isEditable){
        editText.setFocusable(isEditable);
        editText.setFocusableInTouchMode(isEditable);
        editText.setClickable(isEditable);
    }

    public int getTextLength(){
        return editText.getText().length();
    }

    /**
     * A separate type from NXInputEditView.NPTextChangedListener despite the same method, so one
     * object serves both views only if it implements both interfaces.
     */
    public interface NPTextChangedListener {
        void onTextChanged(CharSequence s, int start, int before, int count);
    }
}
