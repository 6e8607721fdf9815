/*
 * Shows terms as arrow rows in a ListView and sends a tapped row's term to a
 * TermsItemClickListener. Rows are inflated with one shared NXClickListener and keep their list
 * position. When a click arrives through onSwallowClick, that stored position is used to fetch the
 * term, and the term is sent on only when it is not null.
 */
package kr.co.callalin.toy.android.ui.baseplate.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.callalin.core.session.model.NXToyTerm;
import com.callalin.core.toylog.ToyLog;
import com.callalin.npaccount.R;

import java.util.List;

import kr.co.callalin.mdev.android.view.listener.NXClickListener;
import kr.co.callalin.toy.android.ui.common.view.NXPSimpleListArrowItem;

public class NXPBasePlateTermsListAdapter extends ArrayAdapter<NXToyTerm> {
	private static final int LISTIVEW_ITEM_REOUSCE_ID = R.layout.nxp_simple_list_view_arrow_item;

	private TermsItemClickListener termsItemClickListener;

	public NXPBasePlateTermsListAdapter(Context context, List<NXToyTerm> arrays) {
		super(context, LISTIVEW_ITEM_REOUSCE_ID, arrays);
	}

	public void setOnTermsItemClickListener(TermsItemClickListener listener) {
		this.termsItemClickListener = listener;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		NXToyTerm terms = getItem(position);

		NXPSimpleListArrowItem simpleListViewItem;
		if (convertView == null) {
			simpleListViewItem = (NXPSimpleListArrowItem) LayoutInflater.from(getContext()).inflate(LISTIVEW_ITEM_REOUSCE_ID, parent, false);
			// One listener instance serves every row; it is attached only at inflation, and
			// recycled rows keep it.
			simpleListViewItem.setOnClickListener(listViewClickLisenter);
		} else if (convertView instanceof NXPSimpleListArrowItem) {
			simpleListViewItem = (NXPSimpleListArrowItem) convertView;
		} else {
			return convertView;
		}

		// For a null item the row keeps the text and position from its previous binding.
		if (terms != null) {
			simpleListViewItem.setText(terms.title);
			simpleListViewItem.setPosition(position);
		}

		convertView = simpleListViewItem;
		return convertView;
	}

	private NXClickListener listViewClickLisenter = new NXClickListener() {
		@Override
		protected void onSwallowClick(View view) {
			ToyLog.d("listview item clicked:" + view);
			if (termsItemClickListener != null) {
				NXPSimpleListArrowItem simpleListViewItem = (NXPSimpleListArrowItem) view;
				// The position read here is the one getView stored, so it matches the item the row
				// was last bound to.
				NXToyTerm terms = getItem(simpleListViewItem.getPosition());

				ToyLog.d("clicked terms item position:" + simpleListViewItem.getPosition() + "  text:" + simpleListViewItem.getText());

				if (terms != null)
					termsItemClickListener.onClickTerms(terms);
			}
		}
	};

	public interface TermsItemClickListener {
		void onClickTerms(NXToyTerm terms);
	}

}
