/*
 * Adapts a list of AddressData to a ListView, showing each record's oazachomokuname in a list_item
 * row; each row's id is simply its position.
 */
package jp.syravia.kodairabousai;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AddressDataAdapter extends BaseAdapter {


	private Context context;
	private ArrayList<AddressData> list;

	private LayoutInflater layoutInflater = null;

	public AddressDataAdapter(Context context, ArrayList<AddressData> list) {
		this.context = context;
		this.list = list;
		this.layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The list must not be null; a null list throws here on first use.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AddressData selectedItem = (AddressData)getItem(position);


		// A new row is inflated on every call and convertView is never reused; with a null parent
		// the layout's root layout params are not applied.
		View view = layoutInflater.inflate(R.layout.list_item, null);

		TextView textView = (TextView) view.findViewById(R.id.list_item);
		textView.setText(selectedItem.oazachomokuname);


		return view;

	}

}
