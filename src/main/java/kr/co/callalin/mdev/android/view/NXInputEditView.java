/*
 * Compound text input made of an EditText inside a container, a clear button and a message line,
 * with most setters forwarding straight to the inner EditText. initView looks up the child views
 * and wires a text watcher. That watcher forwards every change to an optional
 * NPTextChangedListener and shows the clear button whenever the field holds text. Clicking the
 * clear button empties the field, and the padding getters report the inner EditText's padding
 * instead of this layout's own.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callalin.npaccount.R;

import kr.co.callalin.mdev.android.util.NXResourcesUtil;

public class NXInputEditView extends NXPRelativeLayout{

    public EditText editText;
    protected ImageButton rightButton;
    private TextView messageAreaTextView;
    private RelativeLayout editTextContainer;

    /**
     * Optional listener, set through setListener and called from the internal watcher on each text
     * change.
     */
    NPTextChangedListener mListener = null;
    Context mContext;

    public interface NPTextChangedListener {
        void onTextChanged(CharSequence s, int start, int before, int count);
    }

    public NXInputEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Every other method dereferences the views looked up here, so this must run before any of
     * them, and the ids must exist in the inflated layout.
     */
    @Override
    protected void initView() {
        editTextContainer = (RelativeLayout) this.findViewById(R.id.edit_text_container);
        editText = (EditText) this.findViewById(R.id.common_edit_text);
        rightButton = (ImageButton) this.findViewById(R.id.clear_btn);
        // Hidden at first; the watcher shows it once text is entered.
        rightButton.setVisibility(View.GONE);
        messageAreaTextView = (TextView) this.findViewById(R.id.tvMessageArea);

        rightButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // setText also fires the watcher, which sees an empty string and hides the button
                // too.
                editText.setText("");
                rightButton.setVisibility(View.GONE);

            }
        });

        editText.addTextChangedListener(textWatcherInput);

    }

    /**
     * Only onTextChanged does work. It calls the listener first, then sets the button's visibility
     * from the new length: 0 characters hides it, 1 or more show it.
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

            if( s.length()> 0 ) {
                rightButton.setVisibility(View.VISIBLE);
            }else {
                rightButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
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

    public String getText(){
        return editText.getText().toString();
    }

    public Editable getTextEditable(){
        return editText.getText();
    }

    public void setText(CharSequence text){
        editText.setText(text);
    }

    public void clearText(){
        editText.getText().clear();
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
     * Takes no argument and always switches the field to masked password display; no method in
     * this class switches it back.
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

    /**
     * Does the same as setFilters; both replace the whole filter array on the inner EditText.
     */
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
     * Setting a background resource can replace a view's padding with the drawable's padding, so
     * the container's padding is saved first and restored afterwards.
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
        // Uses the EditText's window token, so it has an effect only while the view is attached to
        // a window.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Added alongside the internal watcher, not in place of it, so the clear button keeps
     * updating.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    public void setMessageAreaTextViewVisibility (int visibility){
        messageAreaTextView.setVisibility(visibility);
    }

    /**
     * Turns focus and clicks on or off for both the field and the clear button. In either case it
     * sets the clear button's background to the check drawable.
     */
    public void setEditable(boolean isEditable){
        editText.setFocusable(isEditable);
        editText.setFocusableInTouchMode(isEditable);
        editText.setClickable(isEditable);

        rightButton.setClickable(isEditable);
        rightButton.setBackground(NXResourcesUtil.getDrawableByResId(mContext, R.drawable.check));
    }

    public int getTextLength(){
        return editText.getText().length();
    }

    /**
     * Same Editable as getTextEditable; edits through it change the field directly.
     */
    public Editable getEditable(){
        return editText.getText();
    }
}
