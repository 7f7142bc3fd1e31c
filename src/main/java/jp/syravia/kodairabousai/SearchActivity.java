/*
 * Builds a search screen in code inside the layout's RelativeLayout: a target-type button, a back
 * button, a prompt, a text field and a list of spots taken from the shared Globals marker
 * controller. Submitting the field, or picking a type in the dialog, rebuilds the list through
 * search(), which filters with the text kept in m_str and the type index kept in m_selectItem.
 * Tapping a result copies its coordinates, id and name into Globals and closes the activity. The
 * views are placed by the fixed ids 1 to 5, and onClick and findViewById(1) rely on those same
 * ids.
 */
package jp.syravia.kodairabousai;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.util.ArrayList;

import jp.syravia.BaseActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchActivity extends BaseActivity implements OnClickListener
{

    private final static Logger logger = LoggerFactory.getLogger(MapActivity.class);

	/** WRAP_CONTENT */
	private final int WC = LayoutParams.WRAP_CONTENT;
	/** MATCH_PARENT */
	private final int MP = LayoutParams.MATCH_PARENT;


	/** 現在選択 */
	private int m_selectItem = 0;

	/** 条件ダイアログ */
	private AlertDialog m_dlg;

	/** 現在検索文字列 */
	private String m_str = "";

	/** グローバル変数 */
	Globals globals;

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//自動フォーカス機能無効化
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		//画面セット
		setContentView(R.layout.activity_search);

		// Every view below is added to this RelativeLayout and created with its context; search()
		// looks the layout up again by the same id.
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.RelativeLayout3);
		final Context context = rl.getContext();

		// getData() runs before markerCtrl is read for the button label and for the first list.
		globals = ((Globals)this.getApplication());
		//グローバル変数取得
		globals.getData();

		// 対象選択ボタン
		Button button_search_kind = new Button(context);
		// Id 1 anchors the prompt's BELOW rule and is the case onClick uses to open the type
		// dialog; the dialog rows also find this button by id 1 to relabel it.
		button_search_kind.setId(1);
		button_search_kind.setTextColor(Color.WHITE);
		button_search_kind.setTextSize(15);
		// The label starts at items[0] because m_selectItem starts at 0, which is also the index
		// the all-spots dialog row sets.
		button_search_kind.setText("対象:" + globals.markerCtrl.items[m_selectItem]);
		button_search_kind.setBackgroundResource(R.drawable.custom_button2);
		button_search_kind.setOnClickListener(this);

		RelativeLayout.LayoutParams button_search_kind_Params = new RelativeLayout.LayoutParams(WC, WC);
		button_search_kind_Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		button_search_kind_Params.setMargins(10,10,10,10);

		rl.addView(button_search_kind,button_search_kind_Params);

		// 戻るボタン
		Button button_back = new Button(context);
		// Id 2 is the case in onClick that finishes the activity.
		button_back.setId(2);
		button_back.setTextColor(Color.WHITE);
		button_back.setTextSize(15);
		button_back.setText("　戻る　");
		button_back.setBackgroundResource(R.drawable.custom_button2);
		button_back.setOnClickListener(this);

		RelativeLayout.LayoutParams button_back_Params = new RelativeLayout.LayoutParams(WC, WC);
		button_back_Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		button_back_Params.setMargins(10,10,10,10);
		rl.addView(button_back,button_back_Params);

		// メッセージ
		TextView textView_result = new TextView(context);
		textView_result.setText("検索キーワードを入力してください。");
		textView_result.setId(3);

		RelativeLayout.LayoutParams textView_result_Params = new RelativeLayout.LayoutParams(WC, WC);
		textView_result_Params.setMargins(10,0,10,0);
		// The vertical order comes from ids: prompt below 1, field below 3, list below 4, so
		// changing an id changes the stacking.
		textView_result_Params.addRule(RelativeLayout.BELOW,1);
		rl.addView(textView_result,textView_result_Params);


		// 入力欄
		EditText editText = new EditText(context);
		editText.setId(4);
		editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		editText.setInputType(InputType.TYPE_CLASS_TEXT);
		editText.setOnEditorActionListener(new OnEditorActionListener(){
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				logger.debug("actionId:"+actionId);

				// IME_ACTION_SEARCH comes from the soft keyboard's search key and IME_NULL is what
				// a hardware Enter key reports, so both start a search. The text is kept in m_str
				// so a later type change can repeat the same query.
				if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId ==  EditorInfo.IME_NULL ){
					// Input Method Service(キーボード)を閉じる
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					m_str =	v.getText().toString();
					search(m_str,context);

				}
				// Returning true for every action marks it as consumed, so the editor's default
				// action handling does not run.
				return true;
			}
		});


		RelativeLayout.LayoutParams editText_Params = new RelativeLayout.LayoutParams(MP, WC);
		editText_Params.setMargins(10,0,10,10);
		editText_Params.addRule(RelativeLayout.BELOW,3);
		rl.addView(editText,editText_Params);

		// 検索結果
		ListView listView=new ListView(context);
		listView.setId(5);
		// The first list is built without a query or type; those only reach the list once search()
		// runs.
		ArrayList<SpotMarker> spots = globals.markerCtrl.getSpot();
		MarkerDataAdapter adapter=new MarkerDataAdapter(context,spots);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ClickEvent());

		RelativeLayout.LayoutParams listView_Params = new RelativeLayout.LayoutParams(WC, WC);
		listView_Params.setMargins(10,0,10,10);
		listView_Params.addRule(RelativeLayout.BELOW,4);
		rl.addView(listView,listView_Params);

	}

	//検索結果一覧の再作成
	private void search(String searchText, Context context)
	{

		RelativeLayout rl = (RelativeLayout)findViewById(R.id.RelativeLayout3);
		// This removes the child at index 4, which is the result list only while it is the fifth
		// child of the layout, as onCreate adds it.
		rl.removeViewAt(4);
		// 検索結果
		ListView listView=new ListView(context);
		listView.setId(5);

		// searchText is empty if a type is picked before any search, since m_str starts as an
		// empty string; what an empty query matches is decided by getSearchSpot.
		ArrayList<SpotMarker> spots = globals.markerCtrl.getSearchSpot(searchText,m_selectItem);

		MarkerDataAdapter adapter=new MarkerDataAdapter(context,spots);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ClickEvent());

		RelativeLayout.LayoutParams listView_Params = new RelativeLayout.LayoutParams(WC, WC);
		listView_Params.setMargins(10,0,10,10);
		listView_Params.addRule(RelativeLayout.BELOW,4);

		// Adding at the end puts the new list back as the last child, at the index the next
		// removeViewAt(4) expects.
		rl.addView(listView,listView_Params);
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case 1:
				// The type dialog is a vertical list inside a ScrollView. Each row from
				// createDialogLayout carries the index it will store in m_selectItem: 2, 1, 3 and
				// 4 for the four shelter kinds, 5 to 9 for the public facilities and 0 for all
				// spots. Explanatory text and divider lines sit between rows.
				LinearLayout ll = new LinearLayout(this);
				ScrollView scrollView = new ScrollView(this);
				scrollView.setBackgroundColor(Color.WHITE);
				ll.setOrientation(LinearLayout.VERTICAL);

				final Context context = ll.getContext();

				//収容避難場所に一時避難
				ll.addView(createDialogLayout(R.drawable.temporary_evacuation_area,R.string.temporary_evacuation_area_text1,2));
				TextView textView1 = new TextView(context);
				textView1.setText(R.string.temporary_evacuation_area_text2);
				LinearLayout.LayoutParams textView1_Params = new LinearLayout.LayoutParams(WC, WC);
				textView1_Params.setMargins(10,0,10,10);
				ll.addView(textView1,textView1_Params);
				ll.addView(View.inflate(this, R.layout.line, null));

				//避難場所
				ll.addView(createDialogLayout(R.drawable.large_scale_evacuation_area,R.string.large_scale_evacuation_area_text1,1));
				TextView textView2 = new TextView(context);
				textView2.setText(R.string.large_scale_evacuation_area_text2);
				LinearLayout.LayoutParams textView2_Params = new LinearLayout.LayoutParams(WC, WC);
				textView2_Params.setMargins(10,0,10,10);
				ll.addView(textView2,textView2_Params);
				ll.addView(View.inflate(this, R.layout.line, null));

				ll.addView(createDialogLayout(R.drawable.emergency_refuge_center,R.string.emergency_refuge_center_text1,3));
				TextView textView3 = new TextView(context);
				textView3.setText(R.string.emergency_refuge_center_text2);
				LinearLayout.LayoutParams textView3_Params = new LinearLayout.LayoutParams(WC, WC);
				textView3_Params.setMargins(10,0,10,10);
				ll.addView(textView3,textView3_Params);
				ll.addView(View.inflate(this, R.layout.line, null));

				ll.addView(createDialogLayout(R.drawable.secondary_refuge_center,R.string.secondary_refuge_center_text1,4));
				TextView textView4 = new TextView(context);
				textView4.setText(R.string.secondary_refuge_center_text2);
				LinearLayout.LayoutParams textView4_Params = new LinearLayout.LayoutParams(WC, WC);
				textView4_Params.setMargins(10,0,10,10);
				ll.addView(textView4,textView4_Params);

				//役所
				ll.addView(View.inflate(this, R.layout.line, null));
				ll.addView(createDialogLayout(R.drawable.city_hall,R.string.city_hall_text1,5));

				//消防署
				ll.addView(View.inflate(this, R.layout.line, null));
				ll.addView(createDialogLayout(R.drawable.fire_station,R.string.fire_station_text1,6));

				//警察署
				ll.addView(View.inflate(this, R.layout.line, null));
				ll.addView(createDialogLayout(R.drawable.police_station,R.string.police_station_text1,7));

				//交番
				ll.addView(View.inflate(this, R.layout.line, null));
				ll.addView(createDialogLayout(R.drawable.police_box,R.string.police_box_text1,8));

				//病院
				ll.addView(View.inflate(this, R.layout.line, null));
				ll.addView(createDialogLayout(R.drawable.hospital,R.string.hospital_text1,9));

				//全避難場所
				ll.addView(View.inflate(this, R.layout.line, null));
				ll.addView(createDialogLayout(R.drawable.allspot,R.string.all_text1,0));


				scrollView.addView(ll);
				// The dialog is kept in m_dlg so a row button can dismiss it after a choice; it is
				// assigned as show() returns, before a row can be tapped.
				m_dlg =
						new AlertDialog.Builder(this)
								.setTitle("対象選択")
								.setIcon(R.drawable.search2)
								.setView(scrollView)
								.show();
				break;
			case 2:
				finish();
				break;
		}
	}

	/**
	 * Builds one dialog row: an icon button sized from the display scale with an HTML-formatted
	 * string resource beside it. The button captures selectItem, so tapping it sets the type,
	 * relabels the id 1 button, reruns the current query and closes the dialog.
	 */
	private LinearLayout createDialogLayout(int image,int text,final int selectItem)
	{

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setBackgroundColor(Color.WHITE);
		final Context context = ll.getContext();

		// 64 units are scaled to pixels and rounded by adding 0.5 before truncation; with
		// scaledDensity 1.5 that is 96.5, giving a 96-pixel square button.
		float width = getDisplayScale(context) * 64f + 0.5f;
		int w = (int)width;

		ImageButton imageButton = new ImageButton(context);
		imageButton.setImageResource(image);
		imageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Button button_search_kind = (Button)findViewById(1);

				m_selectItem = selectItem;
				button_search_kind.setText("対象:" + globals.markerCtrl.items[m_selectItem]);

				RelativeLayout rl = (RelativeLayout)findViewById(R.id.RelativeLayout3);
				Context context = rl.getContext();

				search(m_str,context);

				m_dlg.dismiss();
			}
		});

		LinearLayout.LayoutParams imageButton_Params = new LinearLayout.LayoutParams(w, w);
		imageButton_Params.setMargins(10,10,10,10);

		ll.addView(imageButton,imageButton_Params);

		TextView textView = new TextView(context);
		// The string resource goes through Html.fromHtml, so markup inside it shows as formatting.
		textView.setText(Html.fromHtml(String.format(getText(text).toString())));

		LinearLayout.LayoutParams textView_Params = new LinearLayout.LayoutParams(WC, WC);
		textView_Params.setMargins(10,10,10,10);

		ll.addView(textView,textView_Params);

		return ll;

	}

	/**
	 * Returns scaledDensity, the screen density multiplied by the user's font-size setting, so the
	 * icon size follows both.
	 */
	public static float getDisplayScale(Context context) {

		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		return displayMetrics.scaledDensity;
	}

	// クリックイベント
	class ClickEvent implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The tapped row's adapter item is cast to SpotMarker, so the adapter must hold
			// SpotMarker objects.
			SpotMarker item = (SpotMarker)parent.getItemAtPosition(position);

			// The coordinates are stored as strings and parsed here; a null value throws
			// NullPointerException and a non-numeric one NumberFormatException, which stops the
			// handler before finish().
			globals.center_latitude = Double.parseDouble(item.latitude);
			globals.center_longitude = Double.parseDouble(item.longitude);
			// Center and target get the same point, and the spot's id and name are stored with
			// detailFlag cleared; finish() then leaves these values in the shared application
			// object for other screens.
			globals.target_latitude = globals.center_latitude;
			globals.target_longitude = globals.center_longitude;
			globals.searchSpotId = item.id;
			globals.searchSpotName = item.name;
			globals.detailFlag = false;
			finish();
		}
	}
}
