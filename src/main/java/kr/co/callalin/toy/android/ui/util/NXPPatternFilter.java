/*
 * An InputFilter that tests each entered piece of text against a regular expression, compiled
 * afresh on every call, with the whole source required to match. Matching input passes through
 * unchanged. Non-matching input is refused, except that when it replaces a selected range the
 * source minus its last character is kept.
 */
package kr.co.callalin.toy.android.ui.util;

import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.Spanned;

import com.callalin.core.toylog.ToyLog;
import com.callalin.core.util.NXStringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NXPPatternFilter implements InputFilter {

    private String patternString;
    public NXPPatternFilter(@NonNull String pattern) {
        patternString = pattern;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result = source;
        // When NXStringUtil.isNull reports the pattern as absent, every edit is replaced by an
        // empty string, so nothing can be typed.
        if(NXStringUtil.isNull(patternString)){
            ToyLog.d("patternString is null");
            result = "";
        }else{
            ToyLog.d("In filter, source:"+source+" start:"+start +"  end:"+end +"  dest:"+dest+"  dStart:"+dstart+"  dend:"+dend);
            Pattern ps = Pattern.compile(patternString);
            Matcher m = ps.matcher(source);
            if(m.matches())
            {
                if(dstart == dend && (dstart != 0 && dstart != dend))
                {
                    result = String.valueOf(source.charAt(source.length() - 1));
                }
            }
            else
            {
                ToyLog.d("not matched source:"+source+"  dest:"+dest+"  dStart:"+dstart+"  dend:"+dend);
                // Deletions arrive as an empty source, and returning empty lets them go through.
                if(source.length() == 0)
                {
                    result = "";
                }
                else if(dend - dstart > 0)
                {
                    // Replacing a selection (dend greater than dstart): with pattern [0-9]* and
                    // source "12a", the result is "12".
                    result = source.subSequence(0, source.length() -1);
                }
                else
                {
                    // A plain insertion that fails the pattern is dropped.
                    result = "";
                }
            }
        }
        return result;
    }
}
