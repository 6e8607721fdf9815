/*
 * Reformats an EditText's text into fixed-size groups joined by a separator after every edit.
 * afterTextChanged posts the work to the EditText's message queue. The posted task first detaches
 * this watcher and the field's input filters, then strips separator characters and spaces and
 * re-inserts the separator every splitCount characters. It then restores the filters and the
 * watcher before passing the new text to the optional listener.
 */
package kr.co.callalin.toy.android.ui.util;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

import com.callalin.core.toylog.ToyLog;

import java.lang.ref.WeakReference;

public class NXPAutoSpliterTextWatcher implements TextWatcher {
    /**
     * Separator choices; toString yields the exact text that is inserted, so Wide_En_dash adds
     * three characters at each break.
     */
    public enum SpliterChar{
        En_dash("-"),
        Wide_En_dash(" - "),
        Asterisk("*"),
        BrokenBar("|")
        ;
        private String spliterCharacter;
        SpliterChar(String spliterCharacter){
            this.spliterCharacter = spliterCharacter;
        }

        @Override
        public String toString() {
            return spliterCharacter;
        }
    }

    public interface NXPAutoSpliterListener{
        void onAfterChanged(String s);
    }

    private SpliterChar spliter;
    private int splitCount;
    /**
     * Held weakly so this watcher does not keep the EditText alive; once it has been collected,
     * afterTextChanged only logs.
     */
    private WeakReference<EditText> owner;
    private NXPAutoSpliterListener autoSpliterListener;

    public NXPAutoSpliterTextWatcher(EditText editText, SpliterChar spliterChar, int splitCount, NXPAutoSpliterListener autoSpliterListener){
        owner = new WeakReference<>(editText);
        spliter = spliterChar;
        this.splitCount = splitCount;
        // A negative count is clamped to 0, which makes the insertion loop skip entirely, so the
        // text is only stripped.
        if(this.splitCount < 0){
            this.splitCount = 0;
        }
        this.autoSpliterListener = autoSpliterListener;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        final EditText editText = owner.get();
        if(editText == null){
            ToyLog.d("Owner EditText is null");
        }else{
            editText.post(new Runnable() {
                @Override
                public void run() {
                    ToyLog.d("before str:"+editable.toString());
                    // Removing the watcher first keeps the clear, append and insert edits below
                    // from calling afterTextChanged again and posting another pass.
                    editText.removeTextChangedListener(NXPAutoSpliterTextWatcher.this);
                    InputFilter[] filters = editText.getFilters();
                    // Filters are lifted so none of them can reject or alter the re-added text or
                    // the separators; the saved array is put back afterwards.
                    editText.setFilters(new InputFilter[0]);

                    String spliterStr = spliter.toString();

                    // Only the trimmed separator is removed, so for " - " the "-" goes here and
                    // the following replace clears the spaces left around it; spaces the user
                    // typed are dropped too.
                    String str = editable.toString().replace(spliterStr.trim(),"").replace(" ","");
                    editable.clear();
                    editable.append(str);
                    // Each insert lengthens the text, so the next index skips the group plus the
                    // separator just added. With splitCount 4 and "-", "123456789" becomes
                    // "1234-56789" at index 4, then "1234-5678-9" at index 9; "12345678" stops at
                    // "1234-5678" because length 9 is not greater than 9.
                    for(int i=splitCount;splitCount > 0 && editable.length() > i;i+=splitCount+spliterStr.length()){
                        editable.insert(i,spliterStr);
                    }

                    editText.setFilters(filters);
                    editText.addTextChangedListener(NXPAutoSpliterTextWatcher.this);

                    if(autoSpliterListener != null){
                        autoSpliterListener.onAfterChanged(editable.toString());
                    }
                }
            });
        }
    }


}
