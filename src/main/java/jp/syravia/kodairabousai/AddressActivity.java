/*
 * Builds an address picker at run time inside the XML RelativeLayout: a back button (id 1), a
 * filter button (id 2) and an address list (id 3), stacked with BELOW rules. The list starts with
 * every address from the shared Globals application object. Choosing an entry in the filter dialog
 * replaces the list with the result of getSearchAddress. Tapping an address writes its coordinates
 * and name into Globals, clears the spot search and finishes, so the result goes back through
 * Globals rather than an Intent.
 */
package jp.syravia.kodairabousai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import jp.syravia.BaseActivity;

/**
 * 住所の絞り込みをする画面
 *
 */
public class AddressActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Context of the root layout, shared by the created views, both adapters and the dialog.
	 */
	private Context context;
	Globals globals;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_address);

		/**
		 * activity_address.xml の RelativeLayout
		 */
		RelativeLayout relativeLayout1 = (RelativeLayout)findViewById(R.id.RelativeLayout5);
		context = relativeLayout1.getContext();

		/////////////////////////////////////////////////////////
		// 戻るボタン
		Button clButton = new Button(context);
		// The literal ids 1 and 2 are what onClick switches on and what the BELOW rules refer to,
		// so they must stay in step.
		clButton.setId(1);
		clButton.setTextColor(Color.WHITE);
		clButton.setTextSize(15);
		clButton.setText("　戻る　");
		clButton.setBackgroundResource(R.drawable.custom_button2);
		clButton.setOnClickListener(this);

		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(WC, WC);
		params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params1.setMargins(10, 10, 10, 10);
		relativeLayout1.addView(clButton, params1);

		/////////////////////////////////////////////////////////
		// 住所の絞り込み設定ボタン
        Button spButton = new Button(context);
        spButton.setId(2);
        spButton.setTextColor(Color.WHITE);
        spButton.setTextSize(15);
        spButton.setText("住所の絞り込み設定");
        spButton.setBackgroundResource(R.drawable.custom_button2);
        spButton.setOnClickListener(this);

		// Full width, unlike the back button, which wraps its text and sits at the right.
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(MP, WC);
	    params2.setMargins(10, 0, 10, 10);
	    params2.addRule(RelativeLayout.BELOW, clButton.getId());
        relativeLayout1.addView(spButton, params2);

		/////////////////////////////////////////////////////////
        // 住所リスト一覧リスト
        ListView listView = new ListView(context);
		listView.setId(3);

		globals = (Globals)this.getApplication();
		globals.getData();
		ArrayList<AddressData> addressData = globals.addressCtrl.getAddress();
		listView.setAdapter(new AddressDataAdapter(context, addressData));
		listView.setOnItemClickListener(new ClickEvent());

		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(WC, WC);
		params3.setMargins(10, 0, 10, 10);
		params3.addRule(RelativeLayout.BELOW, spButton.getId());
		relativeLayout1.addView(listView, params3);

	}

	/**
     * ボタンイベント
     * @param v クリックされたビュー
     */
	public void onClick(View v) {
		// Only ids 1 and 2 are handled; any other view does nothing.
		switch (v.getId()) {
		case 1:
			finish();
			break;
		case 2:

			// The dialog lists addressCtrl.items, and the chosen index is looked up in that same
			// array in selectAddress.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_item, globals.addressCtrl.items);

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("住所の絞り込み設定");
			builder.setIcon(R.drawable.search2);
			// Item 0 starts checked; picking any item filters the list and closes the dialog at
			// once, with no OK step.
			builder.setSingleChoiceItems(adapter, 0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectAddress(which);
							dialog.dismiss();
						}

					});

			builder.show();

			break;
		}

	}
	/**
	 * Instance field initialisers run at construction, before onCreate, so WC and MP are already
	 * set when the layout is built.
	 */
	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
	private final int MP = ViewGroup.LayoutParams.MATCH_PARENT;

	private void selectAddress(int which) {

		 // 住所リスト一覧リストを削除する
        RelativeLayout relativeLayout1 = (RelativeLayout)findViewById(R.id.RelativeLayout5);
        // Index 2 is the list only because it was the third child added (back button 0, filter
        // button 1), which holds only while RelativeLayout5 has no children of its own in the XML.
        relativeLayout1.removeViewAt(2);

		// 選択したデータに応じた住所リスト一覧を作成する
		ArrayList<AddressData> data = globals.addressCtrl.getSearchAddress(globals.addressCtrl.items[which]);

        ListView listView = new ListView(context);
		listView.setId(3);
		listView.setAdapter(new AddressDataAdapter(context, data));
		listView.setOnItemClickListener(new ClickEvent());

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(WC, WC);
		params2.setMargins(10, 0, 10, 10);
		// The literal 2 is the filter button's id, so the new list sits below it like the first
		// one did.
		params2.addRule(RelativeLayout.BELOW, 2);
		relativeLayout1.addView(listView, params2);

	}

	class ClickEvent implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			//選択された項目を取得
			AddressData selectedItem = (AddressData) parent.getItemAtPosition(position);

			// Coordinates are stored as text and parsed here; text that is not a number throws
			// NumberFormatException.
			globals.center_latitude = Double.parseDouble(selectedItem.latitude);
			globals.center_longitude = Double.parseDouble(selectedItem.longitude);
			globals.addressName = selectedItem.oazachomokuname;
			// Blank spot id and name are written together with the new address choice.
			globals.searchSpotId = "";
			globals.searchSpotName = "";

			finish();

		}
	}

}
