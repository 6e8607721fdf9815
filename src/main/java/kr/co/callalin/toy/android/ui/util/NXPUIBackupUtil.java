/*
 * Snapshots and restores the state of chosen views inside a Dialog, keyed by view id.
 * backupViewDataFromDialog records the enabled flag, visibility, text and checked state into
 * ViewData entries in the order of the given ids. restoreViewDataToDialog looks each id up again
 * in the target dialog and writes those values back. Ids that cannot be found are logged and
 * skipped on both sides, and a null dialog or list gives an empty result or no action.
 */
package kr.co.callalin.toy.android.ui.util;

import android.app.Dialog;
import android.text.SpannableString;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.callalin.core.toylog.ToyLog;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.mdev.android.view.NXInputEditView;

public class NXPUIBackupUtil {
    /**
     * One snapshot per found view. The fields are package-private, so code outside this package
     * can only pass the objects between the two methods; for views that are neither text nor
     * compound views, text stays null and isChecked stays false.
     */
    public static class ViewData{
        int resouceId;
        int visibillity;
        boolean isChecked;
        boolean enabled;
        CharSequence text;
    }
    /**
     * Returns one entry per id that was found, duplicates included, so the list can be shorter
     * than resouceIdList.
     */
    public static List<ViewData> backupViewDataFromDialog(Dialog dialog, List<Integer> resouceIdList){
        List<ViewData> resultList = new ArrayList<>();
        if(dialog != null && resouceIdList != null){
            for(Integer resouceId : resouceIdList){
                View view = dialog.findViewById(resouceId);
                if(view == null){
                    ToyLog.d("In getViewDataFromDialog, resouceId ["+resouceId+"]  not found");
                }else{
                    ViewData viewData = new ViewData();
                    viewData.resouceId = resouceId;
                    viewData.enabled = view.isEnabled();
                    viewData.visibillity = view.getVisibility();
                    if(view instanceof TextView){
                        // The text is wrapped in a new SpannableString, so the stored value is a
                        // separate object from the one the view holds and keeps its spans.
                        viewData.text = new SpannableString(((TextView)view).getText());
                    }
                    // CompoundButton extends TextView, so a checkbox or switch gets both its label
                    // and its checked flag stored.
                    if(view instanceof CompoundButton){
                        viewData.isChecked = ((CompoundButton)view).isChecked();
                    }
                    // For an NXInputEditView this later assignment replaces any text set above
                    // with the result of getTextEditable.
                    if(view instanceof NXInputEditView){
                        viewData.text = ((NXInputEditView) view).getTextEditable();
                    }
                    resultList.add(viewData);
                }
            }
        }
        return resultList;
    }
    public static void restoreViewDataToDialog(Dialog dialog, List<ViewData> viewDataList){
        if(dialog != null && viewDataList != null){
            for(ViewData viewData : viewDataList){
                View view = dialog.findViewById(viewData.resouceId);
                if(view == null){
                    ToyLog.d("In restoreViewDataToDialog, resourceId ["+viewData.resouceId+"]  not found");
                }else{
                    // Restoring applies the same type checks in the same order as the backup, so
                    // an NXInputEditView ends with the text passed to its own setText.
                    view.setEnabled(viewData.enabled);
                    view.setVisibility(viewData.visibillity);
                    if(view instanceof TextView){
                        ((TextView)view).setText(viewData.text);
                    }
                    if(view instanceof CompoundButton){
                        ((CompoundButton)view).setChecked(viewData.isChecked);
                    }
                    if(view instanceof NXInputEditView){
                        ((NXInputEditView) view).setText(viewData.text);
                    }
                }
            }
        }
    }
}
