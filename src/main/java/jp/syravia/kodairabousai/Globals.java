/*
 * Holds state that all the activities share through the Application object: the marker and address
 * data controllers, the last device location, a map centre and target, and the spot picked on the
 * detail screen. onCreate derives the map storage directories under the app's external files
 * directory once per process. getData fills the controllers from assets only while they are empty,
 * so callers can invoke it before each lookup.
 */
package jp.syravia.kodairabousai;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/*
 * アプリケーション全部で使用する変数を保持するクラス
 */
public class Globals extends Application {
	MarkerDataController markerCtrl = new MarkerDataController();
	AddressDataController addressCtrl = new AddressDataController();

	// 現在位置
	Location mLastLocation = new Location("");
	/**
	 * The centre and the target are both set from a chosen spot; GlobalsAllInit returns all four
	 * to 0.0.
	 */
	double center_latitude = 0.0;
	double center_longitude = 0.0;
	double target_latitude = 0.0;
	double target_longitude = 0.0;
	String searchSpotId = "";
	String searchSpotName ="";
	boolean detailFlag = false;
	String addressName = "";

	private static final String FILE_PATH = "kodaira/data.json"; // アセットフォルダ上のポイントデータへのパス

	// ファイルのパス
	public static String SDCARD_PATH = "";
	public static String OSMDROID_MAP_FILE_SOURCE_DIRECTORY_PATH = "";
	public static File OSMDROID_PATH;
	public static String TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH = "";
	public static File TILEMAPVIEWER_PATH;
	public static File TILE_PATH_BASE; // TILEMAPVIEWERのタイルのパス

    // onCreateメソッドの実装
	@Override
	public void onCreate() {
		super.onCreate();

	    // 地図データパスの設定
	    SDCARD_PATH = getExternalFilesDir(null).getPath();
		// With an external files directory X, the paths become X/osmdroid, X/tilemapviewer and
		// X/tilemapviewer/tiles.
		OSMDROID_MAP_FILE_SOURCE_DIRECTORY_PATH = SDCARD_PATH + "/osmdroid";
		TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH = SDCARD_PATH + "/tilemapviewer";
	    OSMDROID_PATH = new File(OSMDROID_MAP_FILE_SOURCE_DIRECTORY_PATH);
	    TILEMAPVIEWER_PATH = new File(TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH);
		TILE_PATH_BASE = new File(TILEMAPVIEWER_MAP_FILE_SOURCE_DIRECTORY_PATH, "tiles");
	}

	// 初期化処理
	public void GlobalsAllInit(){
		// Resets only the selection and centre fields; mLastLocation and the loaded controller
		// data are kept.
		center_latitude = 0.0;
		center_longitude = 0.0;
		searchSpotId = "";
		searchSpotName = "";
		addressName = "";
		detailFlag = false;
		target_latitude = 0.0;
		target_longitude = 0.0;
	}

	/* インターネット接続しているか否かを調べるメソッド
	 */
	  public static boolean isConnected(Context context) {
	      ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	      // No active network counts as not connected; otherwise the active network's connected
	      // state is returned.
	      if(cm.getActiveNetworkInfo() != null) {
	          return cm.getActiveNetworkInfo().isConnected();
	      }
	      else {
	          return false;
	      }
	  }



	/**
	* getData
	*
	* アセットのJSONファイルからデータを読み込む
	*
	*/
    public void getData(){
    	// JSONファイルからデータ作成
    	AssetManager assetManager = getResources().getAssets();
    	InputStream is;
    	try {
			int countSpot = markerCtrl.getSpotCount();
			// A non-zero count means the data is already loaded, so repeated calls do not reopen
			// or parse the asset.
			if(countSpot == 0){
				is = assetManager.open(FILE_PATH);
				markerCtrl.loadJson(is);
			}
			int countAddress = addressCtrl.getAddressCount();
			if(countAddress == 0){
				addressCtrl.initialize();
			}

		} catch (IOException e) {
			// The IOException is logged and swallowed. If it comes from opening the asset, the
			// address initialisation after it is skipped too.
			Log.e("GLOBALS","message",e);
			e.printStackTrace();
		}
    }
}
