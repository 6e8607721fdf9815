/*
 * Shows ad-information items as switch rows in a ListView and reports switch flips back to the
 * caller. On API 21 and later it uses a SwitchCompat-based layout; below that it uses a plain
 * switch layout. Every new row gets the same checked-change listener. Each bind writes the item's
 * title, checked and enabled state, and its position into the row. When a switch flips, the
 * listener uses that stored position to find the item and passes it to the registered
 * ItemClickListener. toggleSwitch flips an item's flag and redraws the list.
 */
package kr.co.callalin.toy.android.ui.baseplate.view.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.toy.android.ui.baseplate.view.adapter.model.NXPAdInformationItem;
import kr.co.callalin.toy.android.ui.common.view.NXPSimpleListSwitchItem;

public class NXPAdInformationListAdapter extends ArrayAdapter<NXPAdInformationItem> {
	/**
	 * Chosen once when the class loads, and used by both the constructor and getView, so inflated
	 * rows always match the layout given to the superclass.
	 */
	private static int LISTIVEW_ITEM_REOUSCE_ID;

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			LISTIVEW_ITEM_REOUSCE_ID = R.layout.nxp_simple_list_view_switchcompat_item;
		} else {
			LISTIVEW_ITEM_REOUSCE_ID = R.layout.nxp_simple_list_view_switch_item;
		}
	}

	private ItemClickListener itemClickListener;

	public NXPAdInformationListAdapter(Context context, List<NXPAdInformationItem> itemList) {
		super(context, LISTIVEW_ITEM_REOUSCE_ID, itemList);
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		NXPAdInformationItem adInformationItem = getItem(position);
		NXPSimpleListSwitchItem simpleListViewItem;
		// The listener is attached only when a row is first inflated; a recycled row keeps the
		// listener it already has.
		if (convertView == null) {
			simpleListViewItem = (NXPSimpleListSwitchItem) LayoutInflater.from(getContext()).inflate(LISTIVEW_ITEM_REOUSCE_ID, parent, false);
			simpleListViewItem.setOnCheckedChangeListener(switchListener);
		} else if (convertView instanceof NXPSimpleListSwitchItem) {
			simpleListViewItem = (NXPSimpleListSwitchItem) convertView;
		} else {
			// A recycled view of another type is handed back as it is, without any data bound to
			// it.
			return convertView;
		}

		simpleListViewItem.setText(adInformationItem.getTitle());
		simpleListViewItem.setChecked(adInformationItem.isChecked());
		simpleListViewItem.setEnabled(adInformationItem.isEnabled());
		// The position must be set on every bind, because a recycled row may now show a different
		// item and the switch callback looks the item up by this index.
		simpleListViewItem.setPosition(position);

		convertView = simpleListViewItem;
		return convertView;
	}

	private NXPSimpleListSwitchItem.CheckedChangedListener switchListener = new NXPSimpleListSwitchItem.CheckedChangedListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, int position) {
			ToyLog.d("listview item changed:" + buttonView + " isChecked:" + isChecked + "  position:" + position);
			// A negative position is ignored, so no getItem lookup or callback happens for it.
			if (position >= 0) {
				NXPAdInformationItem adInformationItem = getItem(position);

				if (itemClickListener != null) {
					itemClickListener.onClickItem(buttonView, adInformationItem);
				}
			}
		}
	};

	public void toggleSwitch(NXPAdInformationItem adInformationItem) {
		// The model is changed first; notifyDataSetChanged then rebinds the visible rows so the
		// switch shows the new state.
		adInformationItem.setChecked(!adInformationItem.isChecked());
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(ItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public interface ItemClickListener {

		void onClickItem(CompoundButton buttonView, NXPAdInformationItem adInformationItem);
	}
}
