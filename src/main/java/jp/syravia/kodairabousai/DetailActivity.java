/*
 * Shows the details of one spot chosen by the string extra "ID". The screen lists its name and
 * address, then a row with a navigation button and a map button, then one icon for each facility
 * flag the spot has set. The spot comes from the shared Globals application object, whose data is
 * loaded on demand just before the lookup. The navigation button hands walking directions to the
 * Google Maps app. The map button writes the spot's position and identity back into Globals and
 * closes this screen, so the screen returned to can read them.
 */
package jp.syravia.kodairabousai;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.syravia.BaseActivity;

/*
 * 詳細情報表示Activityクラス
 */
public class DetailActivity extends BaseActivity{
    // グローバル変数クラスへの参照
    Globals globals;

    // 定数定義
    private final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;


    // onCreate()メソッド, Activity生成時にコールされる
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before setContentView, so the no-title request sits
    	// between super.onCreate and the layout call.
    	super.onCreate(savedInstanceState);
    	// タイトルバーを消す
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // レイアウトを設定
        setContentView(R.layout.activity_detail);

        // Intentの取得
        Intent intent = getIntent();
        // Intent情報からID取得
        final String id = intent.getStringExtra("ID");

        // 「戻る」ボタンを設定
        Button btn_back = (Button)findViewById(R.id.button_back);
        // Finishes only on ACTION_UP, so the screen closes when the finger is released rather than
        // when it first presses. Returning false leaves the event unconsumed.
        btn_back.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View view, MotionEvent event) {
                //何もせずに戻る
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    finish();
                    return false;
                }
                return false;
            }
        });


        //LinearLayoutを追加 コンテントの取得
        LinearLayout layout = (LinearLayout)findViewById(R.id.attr_control);
        // Horizontal row that holds the two action buttons side by side; it is added to the main
        // layout after the title and before the icons.
        LinearLayout layout_btn = new LinearLayout(this);
        layout_btn.setOrientation(LinearLayout.HORIZONTAL) ;
        Context context = layout.getContext();
        globals = (Globals)getApplication();
        // Must run before the lookup below: it loads spot data from assets only when none is
        // loaded yet, so a freshly started process still finds the spot.
        globals.getData();
        final SpotMarker spot = globals.markerCtrl.getSelectSpot(id);
        // An unknown ID leaves nothing to show, so the screen closes before any view is built.
        if(spot == null){
        	finish();
        	return;
        }
        // Clears any map centre left in Globals. Only the map button below sets a new one, so
        // leaving by the back button leaves it at 0.0.
        globals.center_latitude = 0.0;
        globals.center_longitude = 0.0;


        //TextViewを追加 タイトル
        TextView textView = new TextView(context);
        // Fixed view ids: the title is 2, the buttons are 3 and 4, and the icons continue from 5.
        textView.setId(2);
        textView.setLines(3);
        textView.setTextColor(Color.BLACK);

        String name = spot.name;
        // A null name or address would print as the word null in the concatenation below, so each
        // falls back to an empty string.
        if(name == null){ name = "";}
        String address = spot.address;
        if(address == null){ address = "";}

        textView.setText("名称：" + name + "\n所在地：" + address);

	    LinearLayout.LayoutParams layoutParamsTitle =
	    		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTitle.setMargins(10, 0, 10, 10);
        layout.addView(textView, layoutParamsTitle);


        // インターネットの接続状況確認
        boolean netWork_Flag = Globals.isConnected(context);

	        // ナビ起動ボタン
	        Button btn1 = new Button(context);
			// Without an active, connected network the navigation button is still shown, but
			// disabled.
			if(!netWork_Flag){
				btn1.setEnabled(false);
			}
	        btn1.setId(3) ;
	        btn1.setTextColor(Color.WHITE) ;
	        btn1.setTextSize(15) ;
	        btn1.setText("ナビ起動");
	        btn1.setBackgroundResource(R.drawable.custom_button2);
	        btn1.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	// getApplicationInfo throws NameNotFoundException when the Maps package is
	            	// absent; that skips the intent and shows the toast instead.
	            	try{
	            		// Googleマップがインストールされているか確認
	            		getPackageManager().getApplicationInfo("com.google.android.apps.maps", PackageManager.GET_META_DATA);
	                    //Googleマップナビ起動
	                    String str = "http://maps.google.com/maps?dirflg=w&saddr="
	                               + globals.mLastLocation.getLatitude() + ","
	                               + globals.mLastLocation.getLongitude()
	                               + "(現在地)";

	            		// The start point is the last known device location and the end point is
	            		// the spot; dirflg=w asks for walking directions. For example, a location
	            		// of 1.0,2.0 and a spot at "3.0","4.0" give
	            		// saddr=1.0,2.0(現在地)&daddr=3.0,4.0(目的地).
	            		str += "&daddr=" + spot.latitude + "," + spot.longitude + "(" + "目的地" + ")";
	    				Intent intent2 = new Intent();
	    				intent2.setAction(android.content.Intent.ACTION_VIEW);
	    				// Naming the Maps activity explicitly sends the URL to that app rather
	    				// than to whatever would otherwise handle the http link.
	    				intent2.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
	    				Uri uri = Uri.parse(str);
	    				// IntentにURIを設定
	    				intent2.setData(uri);
	    				startActivity(intent2);
	            	}catch (PackageManager.NameNotFoundException e){
	            		Toast.makeText( getApplicationContext(),"Googleマップナビがインストールされていません。", Toast.LENGTH_LONG).show();
	            	}

	            }
	        });
	        LinearLayout.LayoutParams layoutParamsBtn =
	        		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        layoutParamsBtn.setMargins(10, 0, 10, 10);
	        layout_btn.addView(btn1, layoutParamsBtn);



	        //「地図表示」ボタン表示
	        Button btn2 = new Button(context);
	        btn2.setId(4) ;
	        btn2.setTextColor(Color.WHITE) ;
	        btn2.setTextSize(15) ;
	        btn2.setText("地図表示");
	        btn2.setBackgroundResource(R.drawable.custom_button2);
	        btn2.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	    			// 地図表示用緯度経度追加
	    			globals.center_latitude = Double.parseDouble(spot.latitude);
	    			globals.center_longitude = Double.parseDouble(spot.longitude);
	    			// 中心位置をセット
	    			globals.target_latitude = globals.center_latitude;
	    			globals.target_longitude = globals.center_longitude;

	    			// 表示データのセット
	    			globals.searchSpotId = spot.id;
	    			// The spot id, the spot name and detailFlag are left in Globals for the screen
	    			// that finish() returns to.
	    			globals.searchSpotName = spot.name;
	    			// DetailFlagの設定
	    			globals.detailFlag = true;
	            	finish();
	            }
	        });

	        LinearLayout.LayoutParams layoutParamsBtn2 =
	        		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        layoutParamsBtn2.setMargins(10, 0, 10, 10);

	        layout_btn.addView(btn2, layoutParamsBtn2);

	        layout.addView(layout_btn);

	        // imageAddView gives each icon the id nowView_id + 1, so starting from 4 the first
	        // icon gets 5. A spot with only temporary_evacuation_area and hospital set gets icons
	        // 5 and 6, placed in the fixed order of the checks below.
	        int nowView_id = 4;
	        if(spot.large_scale_evacuation_area){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_large_scale_evacuation_area); // 広域避難地
	        	nowView_id++;
	        }
	        if(spot.temporary_evacuation_area){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_temporary_evacuation_area); // 一時避難地
	        	nowView_id++;
	        }
	        if(spot.emergency_refuge_center){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_emergency_refuge_center); // 応急救護所
	        	nowView_id++;
	        }
	        if(spot.secondary_refuge_center){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_secondary_refuge_center); // 二次避難所
	        	nowView_id++;
	        }
	        if(spot.city_hall){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_city_hall); // 市役所
	        	nowView_id++;
	        }
	        if(spot.fire_station){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_fire_station); //消防署
	        	nowView_id++;
	        }
	        if(spot.police_station){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_police_station); // 警察署
	        	nowView_id++;
	        }
	        if(spot.police_box){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_police_box); //交番
	        	nowView_id++;
	        }
	        if(spot.hospital){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_hospital); // 病院
	        	nowView_id++;
	        }
	        if(spot.emergency_public_address_system){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_emergency_public_address_system); // 非常用放送設備
	        	nowView_id++;
	        }
	        if(spot.emergency_pa_relay_station){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_emergency_pa_relay_station); // 防災行政無線中継局
	        	nowView_id++;
	        }
	        if(spot.emergency_water_supply){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_emergency_water_supply); // 飲料用等ろ水機等
	        	nowView_id++;
	        }
	        if(spot.drinking_water_tank){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_drinking_water_tank); // 貯水槽
	        	nowView_id++;
	        }
	        if(spot.emergency_well_water){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_emergency_well_water); // 緊急用自噴井
	        	nowView_id++;
	        }
	        if(spot.emergency_provisions_storage){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_emergency_provisions_storage); // 応急物資集積所
	        	nowView_id++;
	        }
	        if(spot.emergency_rescue_equipment_storage){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_emergency_rescue_equipment_storage); // 応急物資保管庫
	        	nowView_id++;
	        }
	        if(spot.fire_reserves_center){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_fire_reserves_center); // 消防団予備基地
	        	nowView_id++;
	        }
	        if(spot.helicopter){
	        	imageAddView(layout, context, nowView_id, R.drawable.l_temporary_heikcopter_landing_pad); // 臨時ヘリポート
	        	nowView_id++;
	        }


    }

    // ImageViewをレイアウトに追加
    private void imageAddView(LinearLayout layout, Context context, int nowView_id, int idInt){
        // Appends one icon below the previous views of the main layout, using the same 10-pixel
        // side and bottom margins as the title and buttons.
        ImageView img = new ImageView(context);
        img.setId(nowView_id + 1);
        img.setImageResource(idInt);

	    LinearLayout.LayoutParams layoutParams =
	    		new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 0, 10, 10);
	    layout.addView(img , layoutParams );
    }
}
