/*
 * Shows a disaster-prevention map of a fixed area on an osmdroid MapView whose base tiles come
 * from an asset MBTiles provider, with a GSI web-tile overlay that can be switched on instead.
 * Search markers, three pulsing highlight rings, an animated dashed route line and a
 * current-location marker with a bearing arrow are layered on top. onCreate builds every view and
 * overlay once; onStart and onResume exchange the map center, the selected spot and the last fix
 * with the shared Globals application object. Button clicks are dispatched by numeric view ID in
 * onClick, and a latitude of 0 in globals.mLastLocation means no fix yet.
 */
package jp.syravia.kodairabousai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.syravia.BaseActivity;
import jp.syravia.map.osm.tileprovider.MBTilesProviderAssets;
import jp.syravia.map.osm.tileprovider.MapTileProviderAssets;
import jp.syravia.map.osm.tileprovider.tilesource.AssetsTileSource;
import jp.syravia.map.osm.views.overlay.AlphaTilesOverlay;

import org.osgeo.proj4j.CRSFactory;
import org.osgeo.proj4j.CoordinateReferenceSystem;
import org.osgeo.proj4j.CoordinateTransform;
import org.osgeo.proj4j.CoordinateTransformFactory;
import org.osgeo.proj4j.ProjCoordinate;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 地図画面
 * 地図を表示する
 *
 */
public class MapActivity extends BaseActivity  implements View.OnClickListener {

    /**
     * Shared with the path, search and location overlays through setLogger, so their debug output
     * goes to the same logger as this activity's.
     */
    private final static Logger logger = LoggerFactory.getLogger(MapActivity.class);

    /**
     * Created in onCreate with the MBTiles provider as its base layer. Overlays are added to its
     * overlay list in this order: GSI tiles, three highlight rings, route path, search markers,
     * location marker; osmdroid draws them in list order, so later ones appear on top.
     */
    private MapView mapView;
    private MapController mapController;
    /**
     * Asset tile source handed to the base MBTiles provider in onCreate; it is not one of the
     * entries in the overlay maps below.
     */
    private ITileSource tileSourceKodairabousai;
    /**
     * Refreshed by switchMap just before the GSI map is shown; a false value only produces a
     * warning toast and does not block the switch.
     */
    private boolean isConnected;

    /**
     * EPSG codes passed to proj4j's CRSFactory in onCreate; mTrans converts from the first system
     * to the second and mTrans2 converts back.
     */
    private static final String CSNAME1 = "EPSG:4326";
    private static final String CSNAME2 = "EPSG:2451";

    private CoordinateReferenceSystem mCrs1;
    private CoordinateReferenceSystem mCrs2;
    private CoordinateTransformFactory mCtFactory;
    private CRSFactory mCsFactory;
    private CoordinateTransform mTrans;
    private CoordinateTransform mTrans2;

    private ImageButton btnLeft; //検索結果を隠すボタン
    private ImageButton btnRight; //検索結果を表示するボタン
    /**
     * Left-edge result panel with ID 7. aroundSearch shows it; the left tab, the search-clear
     * choice and onStart (when a spot arrives with detailFlag false) hide it.
     */
    private ScrollView scrollView;
    /**
     * Child of scrollView. aroundSearch empties it and refills it with the radio group, the
     * category button and three rows per hit.
     */
    private LinearLayout linearLayout;
    private TextView txtMessage;

    /**
     * Base tile provider of mapView; selectMap also reads its zoom limits when the entry with a
     * null overlay (防災マップ) is selected.
     */
    private MBTilesProviderAssets mbtilesProviderAssetsArray;

    /**
     * Category dialog built by loadAroundSearch; kept here so a row's click handler from
     * createDialogLayout can dismiss it after starting the search.
     */
    AlertDialog m_dlg;

    /**
     * A new instance is built in every onStart. onResume starts it when it is not running, the
     * location button starts it, and onPause stops it.
     */
    private SimpleLocationManager mSimpleLocationManager = null;
    /**
     * -1 means no bearing yet. onUpdateLocation adds the arrow item only once this is 0 or more;
     * actual_bearing holds the latest raw reading from onUpdateBearing.
     */
    private float current_bearing = -1;
    private float actual_bearing = -1;

    /**
     * Shorthands for the wrap-content and match-parent size constants; the same values are also
     * used for LinearLayout parameters.
     */
    private final int WC = RelativeLayout.LayoutParams.WRAP_CONTENT;
    private final int MP = RelativeLayout.LayoutParams.MATCH_PARENT;

    /**
     * Rebuilt from scratch on every fix in onUpdateLocation and only written to the debug log.
     */
    private String mLocationData = "";

    // --------------------------------------------------------------------------
    // 地図の範囲
    private static final double MAP_LLX = 139.41624278045512; //左下
    /**
     * Corners of the map area in degrees: latitude 35.7046 to 35.7469, longitude 139.4162 to
     * 139.5293. They set the base map's scroll limit and the range test of the location button.
     */
    private static final double MAP_LLY = 35.70455013371446;
    private static final double MAP_URX = 139.52927233792215; //右上
    private static final double MAP_URY = 35.74694937802942;

    // 共有変数
    Globals globals;

    // --------------------------------------------------------------------------
    // 施設検索
    private MyItemizedOverlay searchOverlay = null;

    // --------------------------------------------------------------------------
    // 現在地表示
    private boolean mMyLocationFlag = false;
    /**
     * Holds the user marker and the bearing arrow; both items are built on the same
     * myLocationPoint.
     */
    private MyItemizedOverlay overlayMyLocation = null;
    private RotateOverlayItem myLocationItem = null;
    private RotateOverlayItem myLocationBearingItem = null;
    /**
     * Created on the first fix and then updated in place with setCoordsE6, while the marker and
     * arrow items are created only once.
     */
    private GeoPoint myLocationPoint = null;

    // --------------------------------------------------------------------------
    // ハイライト
    private boolean mHightlightFlag = false;
    /**
     * Three ring overlays given the same point; drawHightlight's timer enables them one after
     * another to make a pulse.
     */
    private MyItemizedOverlay hightlightOverlay0 = null;
    private MyItemizedOverlay hightlightOverlay1 = null;
    private MyItemizedOverlay hightlightOverlay2 = null;
    /**
     * At most one pulse schedule is kept; each drawHightlight cancels it and creates a new Timer.
     */
    Timer mHighlightTimer = null;

    /**
     * Route line from the last known location to the selected target; every search, clear and new
     * selection empties it first.
     */
    private MyPathOverlay searchSpotPath = null;
    /**
     * Dash phase step, cycled 0 to 3 by the one-second timer started in onCreate.
     */
    private int mSpotPathAnimation = 0;
    /**
     * Runs for the whole life of the activity and is cancelled in onDestroy.
     */
    private Timer mSpotPathTimer = null;

    // --------------------------------------------------------------------------
    // 周辺検索
    private int mAroundSearchSelectMode = 0; //0:現在地の周辺、1:画面の中心の周辺
    /**
     * Index into globals.markerCtrl.items chosen by a category row; 0 is used at first and after a
     * clear.
     */
    private int mAroundSearchSelectItem = 0;

    // --------------------------------------------------------------------------
    // 地図切り替え
    private int mapFlag = 0; //0：標準地図、1：防災マップ

    // --------------------------------------------------------------------------
    // 地図リスト
    Integer current_map_idx = -1;
    /**
     * The three maps share one key: each new entry's key is overlay_hash.size() taken before
     * insertion, so key 0 is 防災マップ with a null overlay (served by mapView's own provider) and key
     * 1 is the GSI overlay.
     */
    HashMap<Integer, TilesOverlay> overlay_hash = new HashMap<Integer, TilesOverlay>();
    /**
     * LinkedHashMap keeps insertion order, so selectMap visits the maps in the order they were
     * registered.
     */
    LinkedHashMap<Integer, String> overlay_name_hash = new LinkedHashMap<Integer, String>();
    /**
     * Scroll limit that selectMap applies when the map with the same key is chosen.
     */
    HashMap<Integer, BoundingBoxE6> overlay_bbox_hash = new HashMap<Integer, BoundingBoxE6>();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // タイトルバー非表示
        setContentView(R.layout.activity_map);

        // Both transforms are built once per activity instance and reused; drawHightlight projects
        // with mTrans.
        mCtFactory = new CoordinateTransformFactory();
        mCsFactory = new CRSFactory();
        mCrs1 = mCsFactory.createFromName(CSNAME1); //緯度経度
        mCrs2 = mCsFactory.createFromName(CSNAME2); //平面直角座標系
        mTrans = mCtFactory.createTransform(mCrs1, mCrs2); //緯度経度 => 平面直角座標系
        mTrans2 = mCtFactory.createTransform(mCrs2, mCrs1); //平面直角座標系 => 緯度経度

        RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.RelativeLayout1);
        Context mContext = rl.getContext();

        ResourceProxy rs = new DefaultResourceProxyImpl(mContext);

        // --------------------------------------------------------------------------
        // グローバルデータ
        globals = (Globals) this.getApplication();
        globals.getData();
        // Coordinates are reset to 0 so the whole screen treats the location as unknown until
        // onUpdateLocation stores a real fix; onStart, aroundSearch, the location button and the
        // list icons all test getLatitude() != 0.
        globals.mLastLocation.setLatitude(0);
        globals.mLastLocation.setLongitude(0);

        // 接続確認
        isConnected = Globals.isConnected(mContext);
        // The receiver and availability check built here go only to the base provider;
        // generateMapTileProviderArray and generateMbtilesProviderArray create their own for
        // overlay providers.
        Context applicationContext = mContext.getApplicationContext();
        final SimpleRegisterReceiver simpleRegisterReceiver = new SimpleRegisterReceiver(applicationContext);
        final NetworkAvailabliltyCheck networkAvailabliltyCheck = new NetworkAvailabliltyCheck(mContext);

        // --------------------------------------------------------------------------
        // 小平防災マップ
        tileSourceKodairabousai = new AssetsTileSource(getAssets(),
                "kodairabousai",
                ResourceProxy.string.mapnik, 10, 17, 256,
                ".png",true);
        mbtilesProviderAssetsArray = null;

        // データセットアップ
        Log.d("MapActivity", "setup mbtilesProviderAssetsArray:start");
        // Receives both the application context and this activity, plus the receiver, the
        // availability check and the asset tile source.
        mbtilesProviderAssetsArray = new MBTilesProviderAssets(applicationContext, this, simpleRegisterReceiver, networkAvailabliltyCheck, tileSourceKodairabousai);
        Log.d("MapActivity", "setup mbtilesProviderAssetsArray:end");

        // 地図の表示
        mapView = new MapView(mContext, 256, rs, mbtilesProviderAssetsArray);
        // 1 marks the base 防災マップ as shown at start, so the first press of the map-switch button
        // goes to the GSI map.
        mapFlag = 1;

        // 最大・最小範囲を設定
        BoundingBoxE6 bound = new BoundingBoxE6(MAP_URY, MAP_URX, MAP_LLY, MAP_LLX);
        // BoundingBoxE6 takes north, east, south, west, hence the URY, URX, LLY, LLX order.
        // Panning is kept inside the map area until selectMap replaces the limit.
        mapView.setScrollableAreaLimit(bound);

        // --------------------------------------------------------------------------
        // 地図の表示
        mapView.setBackgroundColor(Color.TRANSPARENT);
        mapView.setMultiTouchControls(true);
        mapView.setClickable(true);
        mapView.setTag("Mapa");

        // マップビューの設定
        mapView.setUseDataConnection(true);
        // The listener only logs zoom levels; both callbacks return false.
        mapView.setMapListener(new MapListener() {

            @Override
            public boolean onZoom(ZoomEvent event) {
                logger.debug("onZoom:" + event.getZoomLevel());
                return false;
            }

            @Override
            public boolean onScroll(ScrollEvent event) {
                return false;
            }
        });

        mapController = (MapController) mapView.getController();
        // Initial zoom; selectMap later resets the zoom bounds from the chosen map.
        mapController.setZoom(16);

        // When the stored center latitude is 0.0, a default center inside the map area is written
        // to globals; onStart then animates to whatever center globals holds.
        if (globals.center_latitude == 0.0 && globals.center_latitude == 0.0) {
            globals.center_latitude = 35.728573;
            globals.center_longitude = 139.477448;
        }

        // --------------------------------------------------------------------------
        // 防災マップoverlay
        Integer idx  = overlay_hash.size();
        // idx is 0 here because the maps are still empty. The null overlay marks the map drawn by
        // mapView's own provider, which selectMap checks for.
        overlay_name_hash.put(idx, "防災マップ");
        overlay_hash.put(idx, null);
        overlay_bbox_hash.put(idx, bound);

        // --------------------------------------------------------------------------
        // 地理院地図OverLay(標準)
        String [] urlArray = new String[] {
                "https://cyberjapandata.gsi.go.jp/xyz/std/"
        };
        // Zoom 5 to 17, 256-pixel PNG tiles; osmdroid's XYTileSource builds each tile URL as the
        // base URL followed by zoom/x/y and the extension.
        XYTileSource ts = new XYTileSource("gsi_map_std",ResourceProxy.string.mapnik, 5, 17, 256, ".png", urlArray);
        // generateTilesOverlay passes mapView to the new provider through setMapView, so it can
        // only run after mapView has been created above.
        TilesOverlay to = generateTilesOverlay(mContext, ts);
        mapView.getOverlays().add(to);

        // The white loading color is painted by the drawTiles override whenever the zoom is in
        // range, covering the base map while GSI tiles load. The overlay stays disabled until
        // switchMap selects it.
        to.setLoadingBackgroundColor(android.graphics.Color.WHITE);
        to.setEnabled(false);

        // --------------------------------------------------------------------------
        idx = overlay_hash.size();
        overlay_name_hash.put(idx, "地理院地図(標準)");
        overlay_hash.put(idx, to);
        // Whole-world limits, so panning is unrestricted while the GSI map is selected.
        overlay_bbox_hash.put(idx, new BoundingBoxE6(90f, 180f, -90f, -180f));

        // --------------------------------------------------------------------------
        hightlightOverlay0 = createOverlay(R.drawable.circle1, rs, mContext);
        hightlightOverlay1 = createOverlay(R.drawable.circle2, rs, mContext);
        hightlightOverlay2 = createOverlay(R.drawable.circle3, rs, mContext);

        // Added after the GSI overlay so the rings draw on top of either map.
        mapView.getOverlays().add(hightlightOverlay0);
        mapView.getOverlays().add(hightlightOverlay1);
        mapView.getOverlays().add(hightlightOverlay2);

        // パスの追加
        searchSpotPath = new MyPathOverlay(Color.rgb(255, 0, 0), mContext);
        searchSpotPath.setLogger(logger);
        searchSpotPath.setAntiAlias(true);
        searchSpotPath.setPathEffect(10, 10, 0);
        searchSpotPath.setStrokeWidth(14);
        mapView.getOverlays().add(searchSpotPath);

        // --------------------------------------------------------------------------
        searchOverlay = createOverlay(R.drawable.a, rs, mContext);
        searchOverlay.setLogger(logger);
        // Added after the path, so search markers draw over the route line.
        mapView.getOverlays().add(searchOverlay);

        // --------------------------------------------------------------------------
        // 現在地表示
        overlayMyLocation = createOverlay(R.drawable.user, rs, mContext);
        overlayMyLocation.setLogger(logger);
        // Added last, so the user marker draws above every other overlay.
        mapView.getOverlays().add(overlayMyLocation);

        // --------------------------------------------------------------------------
        // 経路の破線を動かす
        mSpotPathTimer = new Timer();
        // Timer ticks run on a background thread, so the body is posted with runOnUiThread before
        // it touches the overlay and invalidates the view. Example: ticks at 0, 1, 2 and 3 seconds
        // pass phases 0, 5, 10 and 15; on the fifth tick the counter is 4, is reset to 0 and phase
        // 0 is used again. Exceptions are discarded, so a failed tick does not stop the timer.
        mSpotPathTimer.schedule(
            new TimerTask(){
                public void run(){
                    runOnUiThread(new Runnable(){
                        public void run(){
                            try {

                                if (mSpotPathAnimation >= 4) {
                                    mSpotPathAnimation = 0;
                                }
                                searchSpotPath.setPathEffect(10, 10, mSpotPathAnimation*5);
                                mSpotPathAnimation++;

                                mapView.invalidate();
                            } catch(Exception e) {}
                        }
                    });
                }
            }, 0, 1000
        );

        // --------------------------------------------------------------------------
        // 地図画面を追加
        rl.addView(mapView, new RelativeLayout.LayoutParams(MP, MP));

        // ----------------------------------------------
        // top
        ImageButton btn = new ImageButton(mContext);
        // Numeric IDs are both onClick's dispatch keys and RelativeLayout anchors: 1 zoom in, 2
        // zoom out, 3 top, 4 search, 5 location, 7 list panel, 8 map switch, 10 and 11 list tabs,
        // 12 legend, 13 info. The right column runs 3, 4, 8, 12, 13 from the top; 2 and 1 stack
        // above 5 at the bottom.
        btn.setId(3);
        btn.setImageResource(R.drawable.top);
        btn.setOnClickListener(this);

        RelativeLayout.LayoutParams lp_relativeLayout2 = new RelativeLayout.LayoutParams(WC, WC);
        lp_relativeLayout2.setMargins(10, 10, 10, 10);
        lp_relativeLayout2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // 右に配置
        rl.addView(btn, lp_relativeLayout2); //トップ

        // ----------------------------------------------
        // 検索ボタン
        ImageButton btnSearch = new ImageButton(mContext);
        btnSearch.setId(4);
        btnSearch.setImageResource(R.drawable.search);
        btnSearch.setOnClickListener(this);
        RelativeLayout.LayoutParams lp_relativeLayout20 = new RelativeLayout.LayoutParams(WC, WC);
        lp_relativeLayout20.setMargins(10, 0, 10, 10);
        lp_relativeLayout20.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // 右に配置
        // BELOW 3 anchors this button under the top button; each BELOW rule needs the anchor ID
        // set before layout.
        lp_relativeLayout20.addRule(RelativeLayout.BELOW, 3); //トップ
        rl.addView(btnSearch, lp_relativeLayout20); //検索ボタン

        // ------------------------------------------------------------------------
        // 位置
        ImageButton btnLocation = new ImageButton(mContext);
        btnLocation.setId(5);
        btnLocation.setImageResource(R.drawable.gps);
        btnLocation.setOnClickListener(this);

        RelativeLayout.LayoutParams lp_relativeLayout3 = new RelativeLayout.LayoutParams(WC, WC);
        lp_relativeLayout3.setMargins(10, 10, 10, 10);
        lp_relativeLayout3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // 右に配置
        lp_relativeLayout3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 下に配置
        rl.addView(btnLocation, lp_relativeLayout3); //位置

        // ----------------------------------------------
        // zoom Out
        ImageButton btnZoomOut = new ImageButton(mContext);
        btnZoomOut.setId(2);
        btnZoomOut.setImageResource(R.drawable.zoomout);
        btnZoomOut.setOnClickListener(this);
        RelativeLayout.LayoutParams lp_relativeLayout4 = new RelativeLayout.LayoutParams(WC, WC);
        lp_relativeLayout4.setMargins(10, 10, 10, 0);
        // ABOVE 5 keeps zoom-out directly over the location button, and zoom-in is then placed
        // above zoom-out with ABOVE 2.
        lp_relativeLayout4.addRule(RelativeLayout.ABOVE, 5); // 位置
        lp_relativeLayout4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // 右に配置
        rl.addView(btnZoomOut, lp_relativeLayout4);

        // ----------------------------------------------
        // zoom in
        ImageButton btnZoomIn = new ImageButton(mContext);
        btnZoomIn.setId(1);
        btnZoomIn.setImageResource(R.drawable.zoomin);
        btnZoomIn.setOnClickListener(this);
        RelativeLayout.LayoutParams lp_relativeLayout5 = new RelativeLayout.LayoutParams(WC, WC);
        lp_relativeLayout5.setMargins(10, 10, 10, 0);
        lp_relativeLayout5.addRule(RelativeLayout.ABOVE, 2); //zoomout
        lp_relativeLayout5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // 右に配置
        rl.addView(btnZoomIn, lp_relativeLayout5); // zoomin

        // i10 densityにおけるサイズ(ピクセル)を取得
        float scale = getDisplayScale(mContext);
        // Design size scaled to pixels and rounded: at scale 2.0, 40 * 2.0 + 0.5 = 80.5, cast to
        // 80 pixels; at scale 1.5 it gives 60.
        int size = (int)(40 * scale + 0.5f);

        // ----------------------------------------------
        // リスト
        scrollView = new ScrollView(mContext);
        scrollView.setId(7);
        scrollView.setBackgroundColor(Color.rgb(243, 247, 230));

        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(0, 0, 0, 0);
        scrollView.addView(linearLayout);
        scrollView.setPadding(0, 0, 0, 0);

        // Panel width is 100 design units converted the same way, and its height fills the parent.
        RelativeLayout.LayoutParams lp_scrollview = new RelativeLayout.LayoutParams((int)(100 * scale + 0.5f), MP);
        lp_scrollview.setMargins(0, 0, 0, 0);
        lp_scrollview.addRule(RelativeLayout.ALIGN_PARENT_LEFT); //左に配置
        rl.addView(scrollView, lp_scrollview);
        // Hidden until aroundSearch fills and shows it.
        scrollView.setVisibility(View.INVISIBLE);

        // ----------------------------------------------
        // 左へ
        btnLeft = new ImageButton(mContext);
        btnLeft.setId(10);
        btnLeft.setPadding(0,0,0,0);
        btnLeft.setBackgroundDrawable(null);
        btnLeft.setImageResource(R.drawable.left_button);
        btnLeft.setOnClickListener(this);

        RelativeLayout.LayoutParams lp_relativeLayout41 = new RelativeLayout.LayoutParams(size, MP);
        // RIGHT_OF 7 places the close tab at the panel's right edge; it still takes its place
        // while the panel is invisible.
        lp_relativeLayout41.addRule(RelativeLayout.RIGHT_OF, 7);
        // Negative margins pull the tab 8 pixels left and 20 pixels past the top and bottom edges.
        lp_relativeLayout41.setMargins(-8, -20, 0, -20);
        rl.addView(btnLeft, lp_relativeLayout41);
        btnLeft.setVisibility(View.INVISIBLE);

        // ----------------------------------------------
        // 周辺検索
        btnRight = new ImageButton(mContext);
        btnRight.setId(11);
        btnRight.setPadding(0,0,0,0);
        btnRight.setBackgroundDrawable(null);
        btnRight.setImageResource(R.drawable.right_button);
        btnRight.setOnClickListener(this);

        RelativeLayout.LayoutParams lp_relativeLayout6 = new RelativeLayout.LayoutParams(size, MP);
        lp_relativeLayout6.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp_relativeLayout6.setMargins(-8, -20, 0, -20);
        rl.addView(btnRight, lp_relativeLayout6);
        // The open tab is visible at start. Every later change sets btnLeft and btnRight to
        // opposite states.
        btnRight.setVisibility(View.VISIBLE);

        // ----------------------------------------------
        // 地図切替ボタン
        ImageButton btnMaptype = new ImageButton(mContext);
        btnMaptype.setId(8);
        btnMaptype.setImageResource(R.drawable.map);
        btnMaptype.setOnClickListener(this);
        RelativeLayout.LayoutParams lp_relativeLayout7 = new RelativeLayout.LayoutParams(WC, WC);
        lp_relativeLayout7.setMargins(10, 0, 10, 10);
        lp_relativeLayout7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // 右に配置
        lp_relativeLayout7.addRule(RelativeLayout.BELOW, 4); //検索ボタン
        rl.addView(btnMaptype, lp_relativeLayout7); // 地図切替ボタン

        // ----------------------------------------------
        // 凡例
        ImageButton btnLegend = new ImageButton(mContext);
        btnLegend.setId(12);
        btnLegend.setImageResource(R.drawable.legends);
        btnLegend.setOnClickListener(this);
        RelativeLayout.LayoutParams lp_relativeLayout70 = new RelativeLayout.LayoutParams(WC, WC);
        lp_relativeLayout70.setMargins(10, 0, 10, 10);
        lp_relativeLayout70.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // 右に配置
        lp_relativeLayout70.addRule(RelativeLayout.BELOW, 8); //地図切替
        rl.addView(btnLegend, lp_relativeLayout70); // 凡例

        // ----------------------------------------------
        // info
        ImageButton btnInfo = new ImageButton(mContext);
        btnInfo.setId(13);
        btnInfo.setImageResource(R.drawable.info);
        btnInfo.setOnClickListener(this);
        RelativeLayout.LayoutParams lp_relativeLayout8 = new RelativeLayout.LayoutParams(WC, WC);
        lp_relativeLayout8.setMargins(10, 0, 10, 10);
        lp_relativeLayout8.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // 右に配置
        lp_relativeLayout8.addRule(RelativeLayout.BELOW, 12); //凡例
        rl.addView(btnInfo, lp_relativeLayout8); // info

        // ----------------------------------------------
        // メッセージ
        txtMessage = new TextView(this);
        txtMessage.setBackgroundColor(Color.TRANSPARENT);
        txtMessage.setText("");

        RelativeLayout.LayoutParams lp_relativeLayout9 = new RelativeLayout.LayoutParams(WC, WC);
        lp_relativeLayout9.setMargins(10, 10, 10, 10);
        lp_relativeLayout9.addRule(RelativeLayout.ALIGN_PARENT_TOP); // 上に配置
        rl.addView(txtMessage, lp_relativeLayout9);
    }

    /**
     * Returns scaledDensity from the default display's metrics, which Android computes as screen
     * density times the user's font scale; callers multiply design sizes by it.
     */
    public static float getDisplayScale(final Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        Display disp = wm.getDefaultDisplay();
        disp.getMetrics(dm);
        return dm.scaledDensity;
    }

    /**
     * Builds an item overlay whose default marker is the given drawable, with bounds set from the
     * drawable's intrinsic width and height.
     */
    private MyItemizedOverlay createOverlay(final int resid, final ResourceProxy rs, final Context c) {
        final Drawable defaultMarker0 = this.getResources().getDrawable(resid);
        final int mMarkerWidth = defaultMarker0.getIntrinsicWidth();
        final int mMarkerHeight = defaultMarker0.getIntrinsicHeight();
        defaultMarker0.setBounds(0, mMarkerHeight, mMarkerWidth, 0);

        MyItemizedOverlay overlay = new MyItemizedOverlay(defaultMarker0, rs, c);

        return overlay;
    }

    @Override
    // 4) この画面を復活(実行)
    protected void onStart() {
        super.onStart();

        // The manager built here is the one that onResume starts and onPause stops, and the one
        // whose callbacks update the location marker.
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        SensorManager sensorManager =
                (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // インスタンス生成
        mSimpleLocationManager = new SimpleLocationManager(locationManager, sensorManager);

        // GPS
        boolean isEnabled = mSimpleLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The GPS state is only logged; nothing else depends on it here.
        if (!isEnabled) {
            logger.debug("gps not Enabled");
        } else {
            logger.debug("gps Enabled");
        }

        // 地図の中心点
        if (globals.center_latitude != 0 || globals.center_longitude != 0) {
            // The center may have been written by onResume, by the search dialog or by other
            // screens, so returning here shows the last recorded position.
            GeoPoint c = new GeoPoint(globals.center_latitude, globals.center_longitude);
            mapController.animateTo(c);
        }

        // スポットID
        if (globals.searchSpotId != "" || globals.searchSpotName != "") {
            // A spot chosen on another screen: the path is cleared and the target is highlighted.
            // When detailFlag is false the search marker replaces earlier results and the list is
            // hidden.
            searchSpotPath.clearPath();
            GeoPoint centerPt = new GeoPoint(globals.target_latitude, globals.target_longitude);
            if (!globals.detailFlag) {
                searchOverlay.clear();
                searchOverlay.addItem(centerPt, globals.searchSpotId, globals.searchSpotName);
                scrollView.setVisibility(View.INVISIBLE);
                btnLeft.setVisibility(View.INVISIBLE);
                btnRight.setVisibility(View.VISIBLE);
            }
            drawHightlight(globals.target_longitude, globals.target_latitude);

            // The route line is only drawn once a fix exists, from the last location to the
            // target.
            if (globals.mLastLocation.getLatitude() != 0) {
                GeoPoint gPt = new GeoPoint(globals.mLastLocation.getLatitude(), globals.mLastLocation.getLongitude());
                searchSpotPath.addPoint(gPt.getLatitudeE6(), gPt.getLongitudeE6());
                searchSpotPath.addPoint(centerPt.getLatitudeE6(), centerPt.getLongitudeE6());
            }
        }

        if (globals.addressName != "") {
            // The address is cleared after the toast so the next onStart does not repeat it.
            Toast.makeText(getApplicationContext(), globals.addressName + "付近", Toast.LENGTH_LONG).show();
            globals.addressName = "";
        }
    }

    /**
     * Empties and hides all three rings; a ring that has not been created yet is skipped.
     */
    private void resetHighlightOverlay() {
        if (hightlightOverlay0 != null) {
            hightlightOverlay0.clear();
            hightlightOverlay0.setEnabled(false);
        }
        if (hightlightOverlay1 != null) {
            hightlightOverlay1.clear();
            hightlightOverlay1.setEnabled(false);
        }
        if (hightlightOverlay2 != null) {
            hightlightOverlay2.clear();
            hightlightOverlay2.setEnabled(false);
        }
    }

    /**
     * Takes longitude first, opposite to GeoPoint's order. The same point goes on all three rings
     * and a new pulse timer starts. mMyLocationFlag is cleared first, so a caller that wants the
     * pulse to follow the user (the location button) must set it again after this call.
     */
    private void drawHightlight(double lng, double lat) {
        mMyLocationFlag = false;
        try {

            resetHighlightOverlay();

            GeoPoint gPt = new GeoPoint(lat, lng);
            hightlightOverlay0.addItem(gPt, "", "", OverlayItem.HotspotPlace.CENTER);
            hightlightOverlay1.addItem(gPt, "", "", OverlayItem.HotspotPlace.CENTER);
            hightlightOverlay2.addItem(gPt, "", "", OverlayItem.HotspotPlace.CENTER);

            // 緯度経度 => 平面直角座標系
            ProjCoordinate llt = new ProjCoordinate();
            ProjCoordinate dst = new ProjCoordinate();
            llt.x = lng;
            llt.y = lat;

            // The projection runs inside the try, so any failure here is discarded and the pulse
            // timer below still starts.
            mTrans.transform(llt, dst);

        } catch(Exception e) {
        }

        // Only one pulse timer runs at a time. A new highlight cancels the previous timer before
        // replacing it, even one whose flag was cleared before its next tick.
        if (mHighlightTimer != null) {
            mHighlightTimer.cancel();
        }

        //タイマーのインスタンス作成
        mHighlightTimer = new Timer(false);

        mHightlightFlag = true;

        //Handler のインスタンス生成
        final Handler mHandler = new Handler();

        //タイマーの登録
        mHighlightTimer.schedule(
                new TimerTask() {
                    // The counter belongs to this TimerTask, so every new highlight starts again
                    // at tick 1.
                    int counter = 0;
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The search-clear choice sets mHightlightFlag false; the next
                                // tick then cancels the timer instead of enabling rings again.
                                if (!mHightlightFlag) {
                                    mHighlightTimer.cancel();
                                    mMyLocationFlag = false;
                                    return;
                                }
                                counter++;
                                // Ticks every 500 ms after a 500 ms delay: counter 1, 2 and 3
                                // enable rings 0, 1 and 2; 4 changes nothing; 5 hides all three.
                                // Counter 6 to 10 repeat the cycle, so two pulses are shown.
                                if (counter % 5 == 1) {
                                    hightlightOverlay0.setEnabled(true);
                                }
                                if (counter % 5 == 2) {
                                    hightlightOverlay1.setEnabled(true);
                                }
                                if (counter % 5 == 3) {
                                    hightlightOverlay2.setEnabled(true);
                                }
                                if (counter % 5 == 0) {
                                    hightlightOverlay0.setEnabled(false);
                                    hightlightOverlay1.setEnabled(false);
                                    hightlightOverlay2.setEnabled(false);
                                }
                                // On tick 11 (about 5.5 seconds after start) ring 0 has just been
                                // enabled, and all rings are then cleared and hidden and the timer
                                // stops.
                                if (counter > 10) {
                                    logger.debug("stop hightlightOverlay");
                                    resetHighlightOverlay();
                                    mHighlightTimer.cancel();
                                    mHightlightFlag = false;
                                    mMyLocationFlag = false;
                                }
                            }
                        });
                    }
                }, 500, 500);
    }

    @Override
    // 5) この画面を終了(中断回復)
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Stops location updates before the activity pauses; onResume starts them again.
        mSimpleLocationManager.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Frees cached tiles, detaches the provider and stops the route animation before the views
        // are released.
        mapView.getTileProvider().clearTileCache();
        mapView.getTileProvider().detach();
        mSpotPathTimer.cancel();

        // The list views are released only after the tile provider is detached and the path timer
        // is cancelled.
        scrollView = null;
        btnLeft = null;
        btnRight = null;
        linearLayout = null;
        System.gc();

        super.onDestroy();
    }

    @Override
    // 4) この画面を復活(実行)
    protected void onResume() {
        super.onResume();

        // Map centers are kept in microdegrees, so dividing by 1E6 gives degrees: 35728573 becomes
        // 35.728573.
        globals.center_latitude = mapView.getMapCenter().getLatitudeE6()/1E6;
        globals.center_longitude = mapView.getMapCenter().getLongitudeE6()/1E6;

        if (mSimpleLocationManager != null) {
            // 位置同期用のオブジェクトの再アタッチ
            if (!mSimpleLocationManager.isEnabled()) {
                mSimpleLocationManager.start();
            }
        }
    }

    /**
     * Creates an asset tile provider for an overlay with its own receiver and availability check,
     * and hands it the current mapView, so mapView must already exist.
     */
    MapTileProviderArray generateMapTileProviderArray(Context context, ITileSource ts) {
        Context applicationContext = context.getApplicationContext();
        final SimpleRegisterReceiver simpleRegisterReceiver = new SimpleRegisterReceiver(applicationContext);
        final NetworkAvailabliltyCheck networkAvailabliltyCheck = new NetworkAvailabliltyCheck(context);

        MapTileProviderAssets mapTileProviderArray = new MapTileProviderAssets(getApplicationContext(), context, simpleRegisterReceiver, networkAvailabliltyCheck, ts);
        mapTileProviderArray.setMapView(mapView);
        return mapTileProviderArray;
    }

    /**
     * Same construction as generateMapTileProviderArray, but with the MBTiles asset provider.
     */
    MBTilesProviderAssets generateMbtilesProviderArray(Context context, ITileSource ts) {
        Context applicationContext = context.getApplicationContext();
        final SimpleRegisterReceiver simpleRegisterReceiver = new SimpleRegisterReceiver(applicationContext);
        final NetworkAvailabliltyCheck networkAvailabliltyCheck = new NetworkAvailabliltyCheck(context);

        MBTilesProviderAssets mapTileProviderArray = new MBTilesProviderAssets(getApplicationContext(), context, simpleRegisterReceiver, networkAvailabliltyCheck, ts);
        mapTileProviderArray.setMapView(mapView);
        return mapTileProviderArray;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu){
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Legend and help open WebviewActivity with a TITLE and an asset URL as extras;
        // information opens GuideActivity; other items fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_legend:
                Intent intent = new Intent(MapActivity.this, WebviewActivity.class);
                intent.putExtra("TITLE", "凡例");
                intent.putExtra("URL", "file:///android_asset/kodaira/legend.html");
                startActivity(intent);
                return true;
            case R.id.action_infomation:
                Intent intent3 = new Intent(MapActivity.this, GuideActivity.class);
                startActivity(intent3);
                return true;
            case R.id.action_help:
                Intent intent2 = new Intent(MapActivity.this, WebviewActivity.class);
                intent2.putExtra("TITLE", "操作方法");
                intent2.putExtra("URL", "file:///android_asset/kodaira/help/help.html");
                startActivity(intent2);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    // 以下を追加するとsetOnClickListener(this)を指定したイベントを一元的に処理できる
    public void onClick(View view) {
        try {
            // Dispatches on the IDs given to the buttons in onCreate and aroundSearch. Any
            // exception in a branch is discarded, so a failing action does nothing.
            int viewID = view.getId();
            RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.RelativeLayout1);
            Context mContext = rl.getContext();
            switch (viewID){
                //zoom in
                case 1:
                    mapController.zoomIn();
                    break;

                //zoom out
                case 2:
                    mapController.zoomOut();
                    break;

                //前の画面に戻る
                case 3:
                    finish();
                    break;

                // 施設検索
                case 4:
                    String[] items2 = new String[4];
                    items2[0] = "施設検索";
                    items2[1] = "住所検索";
                    items2[2] = "周辺検索";
                    items2[3] = "検索結果のクリア";

                    ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(mContext, R.layout.list_item, items2);

                    // ダイアログの作成
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(mContext);
                    builder2.setTitle("検索");
                    builder2.setIcon(R.drawable.search2);
                    // which is the position in items2. The first item starts checked, and each
                    // choice dismisses the dialog after it runs.
                    builder2.setSingleChoiceItems(adapter2, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    Intent intent = new Intent(MapActivity.this, SearchActivity.class);
                                    // The map center is saved before the search screen opens, so
                                    // that screen can start from the area being viewed.
                                    globals.center_latitude = mapView.getMapCenter().getLatitudeE6()/1E6;
                                    globals.center_longitude = mapView.getMapCenter().getLongitudeE6()/1E6;
                                    startActivity(intent);
                                    break;
                                case 1:
                                    Intent intent2 = new Intent(MapActivity.this, AddressActivity.class);
                                    globals.center_latitude = mapView.getMapCenter().getLatitudeE6()/1E6;
                                    globals.center_longitude = mapView.getMapCenter().getLongitudeE6()/1E6;
                                    startActivity(intent2);
                                    break;
                                case 2:
                                    //周辺検索をキックする
                                    mAroundSearchSelectMode = 0;
                                    mAroundSearchSelectItem = 0;
                                    aroundSearch(mAroundSearchSelectMode, mAroundSearchSelectItem);
                                    break;
                                case 3:
                                    // Clears markers, path and rings. With mHightlightFlag false,
                                    // a running pulse timer cancels itself on its next tick.
                                    searchOverlay.clear();
                                    searchSpotPath.clearPath();
                                    resetHighlightOverlay();
                                    mHightlightFlag = false;
                                    mapView.invalidate();

                                    linearLayout.removeAllViews();
                                    mAroundSearchSelectMode = 0;
                                    mAroundSearchSelectItem = 0;

                                    scrollView.setVisibility(View.INVISIBLE);
                                    btnLeft.setVisibility(View.INVISIBLE);
                                    btnRight.setVisibility(View.VISIBLE);
                                    break;
                            }
                            dialog.dismiss();
                        }
                    }).show();
                    break;

                //現在位置を表示する
                case 5:
                    // start only requests updates. The code below uses whatever fix globals
                    // already holds, so the first press without an earlier fix just starts
                    // locating.
                    mSimpleLocationManager.start();
                    if (globals.mLastLocation != null) {
                        if (globals.mLastLocation.getLatitude() != 0) {
                            boolean flag = true;

                            // Range test against the map corners. Example: longitude 139.60 is
                            // above MAP_URX, so a toast appears; on the base map (mapFlag 1)
                            // nothing else happens, while on the GSI map the view still moves
                            // there.
                            if (MAP_LLX <= globals.mLastLocation.getLongitude() && globals.mLastLocation.getLongitude() <= MAP_URX &&
                                    MAP_LLY <= globals.mLastLocation.getLatitude() && globals.mLastLocation.getLatitude() <= MAP_URY) {
                                // 範囲内
                            } else {
                                Toast.makeText(getApplicationContext(), "現在位置は対象範囲外です。", Toast.LENGTH_LONG).show();
                                if (mapFlag == 1) {
                                    // 防災マップの場合は処理を行わない
                                    flag = false;
                                }
                            }
                            if (flag) {
                                GeoPoint gPt = new GeoPoint(globals.mLastLocation.getLatitude(), globals.mLastLocation.getLongitude());
                                drawHightlight(globals.mLastLocation.getLongitude(), globals.mLastLocation.getLatitude());
                                // Set after drawHightlight, which clears it, so onUpdateLocation
                                // keeps placing the rings on the user's point while the pulse
                                // runs.
                                mMyLocationFlag = true;
                                mapController.animateTo(gPt);
                            }
                        }
                    }
                    break;

                //マップのタイプを変更する
                case 8:
                    switchMap(mContext);
                    break;

                // 凡例
                case 12:
                    Intent intent3 = new Intent(MapActivity.this, WebviewActivity.class);
                    intent3.putExtra("TITLE", "凡例");
                    intent3.putExtra("URL", "file:///android_asset/kodaira/legend.html");
                    startActivity(intent3);
                    break;

                // インフォメーション
                case 13:
                    // Offers the same three targets as the options menu, in the same order.
                    String[] items = new String[3];
                    items[0] = String.format(getText(R.string.action_legend).toString());
                    items[1] = String.format(getText(R.string.action_infomation).toString());
                    items[2] = String.format(getText(R.string.action_help).toString());

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.list_item, items);

                    // ダイアログの作成
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("メニュー");
                    builder.setIcon(R.drawable.info);
                    builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    Intent intent = new Intent(MapActivity.this, WebviewActivity.class);
                                    intent.putExtra("TITLE", "凡例");
                                    intent.putExtra("URL", "file:///android_asset/kodaira/legend.html");
                                    startActivity(intent);
                                    break;
                                case 1:
                                    Intent intent2 = new Intent(MapActivity.this, GuideActivity.class);
                                    startActivity(intent2);
                                    break;
                                case 2:
                                    Intent intent3 = new Intent(MapActivity.this, WebviewActivity.class);
                                    intent3.putExtra("TITLE", "操作方法");
                                    intent3.putExtra("URL", "file:///android_asset/kodaira/help/help.html");
                                    startActivity(intent3);
                                    break;
                            }
                            dialog.dismiss();
                        }
                    }).show();
                    break;

                // 周辺検索リスト開く
                case 9:
                    // The 対象選択 button that aroundSearch adds has ID 9 and uses this activity as
                    // its click listener, so it lands here.
                    loadAroundSearch();
                    break;

                // リストを閉じる
                case 10:
                    scrollView.setVisibility(View.INVISIBLE);
                    btnLeft.setVisibility(View.INVISIBLE);
                    btnRight.setVisibility(View.VISIBLE);
                    break;

                // リスト開く
                case 11:
                    // Rebuilds the list with the saved mode and category rather than only showing
                    // the panel again.
                    aroundSearch(mAroundSearchSelectMode, mAroundSearchSelectItem);
                    break;
                }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the category dialog. The number passed with each row is the index into
     * globals.markerCtrl.items that aroundSearch compares against category names; 0 is the
     * all-categories row.
     */
    private void loadAroundSearch() {
        ScrollView scrollview = new ScrollView(this);
        scrollview.setBackgroundColor(Color.WHITE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Context mContext = layout.getContext();

        // ----------------------------------------------
        // 一時避難場所
        layout.addView(createDialogLayout(R.drawable.temporary_evacuation_area, R.string.temporary_evacuation_area_text1, 2));
        TextView textview2 =  new TextView(mContext);
        textview2.setText(R.string.temporary_evacuation_area_text2);
        LinearLayout.LayoutParams lp_10 = new LinearLayout.LayoutParams(WC, WC);
        lp_10.setMargins(10, 0, 10, 10);
        layout.addView(textview2,lp_10);
        ImageView line = (ImageView)View.inflate(this, R.layout.line, null);
        layout.addView(line);

        // ----------------------------------------------
        // 広域避難場所
        layout.addView(createDialogLayout(R.drawable.large_scale_evacuation_area, R.string.large_scale_evacuation_area_text1, 1));
        TextView textview =  new TextView(mContext);
        textview.setText(R.string.large_scale_evacuation_area_text2);
        LinearLayout.LayoutParams lp_4 = new LinearLayout.LayoutParams(WC, WC);
        lp_4.setMargins(10, 0, 10, 10);
        layout.addView(textview,lp_4);
        ImageView line4 = (ImageView)View.inflate(this, R.layout.line, null);
        layout.addView(line4);

        // ----------------------------------------------
        // 避難所
        layout.addView(createDialogLayout(R.drawable.emergency_refuge_center, R.string.emergency_refuge_center_text1, 3));
        TextView textview5 =  new TextView(mContext);
        textview5.setText(R.string.emergency_refuge_center_text2);
        LinearLayout.LayoutParams lp_52 = new LinearLayout.LayoutParams(WC, WC);
        lp_52.setMargins(10, 0, 10, 10);
        layout.addView(textview5,lp_52);
        line4 = (ImageView)View.inflate(this, R.layout.line, null);
        layout.addView(line4);

        // ----------------------------------------------
        // 福祉避難所
        layout.addView(createDialogLayout(R.drawable.secondary_refuge_center, R.string.secondary_refuge_center_text1, 4));
        TextView textview5_1 =  new TextView(mContext);
        textview5_1.setText(R.string.secondary_refuge_center_text2);
        LinearLayout.LayoutParams lp_52_1 = new LinearLayout.LayoutParams(WC, WC);
        lp_52_1.setMargins(10, 0, 10, 10);
        layout.addView(textview5_1,lp_52_1);
        line4 = (ImageView)View.inflate(this, R.layout.line, null);
        layout.addView(line4);

        // ----------------------------------------------
        // 市役所
        layout.addView(createDialogLayout(R.drawable.city_hall, R.string.city_hall_text1, 5));
        line4 = (ImageView)View.inflate(this, R.layout.line, null);
        layout.addView(line4);

        // ----------------------------------------------
        // 消防
        layout.addView(createDialogLayout(R.drawable.fire_station, R.string.fire_station_text1, 6));
        line4 = (ImageView)View.inflate(this, R.layout.line, null);
        layout.addView(line4);

        // ----------------------------------------------
        // 警察
        layout.addView(createDialogLayout(R.drawable.police_station, R.string.police_station_text1, 7));
        line4 = (ImageView)View.inflate(this, R.layout.line, null);
        layout.addView(line4);

        // ----------------------------------------------
        // 交番・駐在所
        layout.addView(createDialogLayout(R.drawable.police_box, R.string.police_box_text1, 8));
        line4 = (ImageView)View.inflate(this, R.layout.line, null);
        layout.addView(line4);

        // ----------------------------------------------
        // 病院
        layout.addView(createDialogLayout(R.drawable.hospital, R.string.hospital_text1, 9));
        line4 = (ImageView)View.inflate(this, R.layout.line, null);
        layout.addView(line4);

        // すべて
        layout.addView(createDialogLayout(R.drawable.allspot, R.string.all_text1, 0));

        scrollview.addView(layout);

        // The dialog is stored in m_dlg so a row click can close it; rows read m_dlg only when
        // clicked, after this assignment.
        m_dlg = new AlertDialog.Builder(this).setTitle("")
                .setIcon(R.drawable.search2)
                .setView(scrollview).show();
    }

    /**
     * Builds one dialog row: an icon button and HTML-formatted text from the string resource. A
     * click stores which as the selected category, reruns the search with the current mode and
     * closes the dialog.
     */
    private LinearLayout createDialogLayout(int resid, int resid2, int which) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setBackgroundColor(Color.WHITE);
        Context mContext = ll.getContext();

        // i10 densityにおけるサイズ(ピクセル)を取得
        float scale = getDisplayScale(mContext);
        // Icon size is 64 design units, e.g. 128 pixels at scale 2.0.
        int size = (int)(64 * scale + 0.5f);

        ImageButton buttonView = new ImageButton(mContext);
        buttonView.setImageResource(resid);
        final int selectItem = which;
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAroundSearchSelectItem = selectItem;
                aroundSearch(mAroundSearchSelectMode, mAroundSearchSelectItem);
                m_dlg.dismiss();
            }
        });

        LinearLayout.LayoutParams lp_10 = new LinearLayout.LayoutParams(size, size);
        lp_10.setMargins(10, 10, 10, 10);
        ll.addView(buttonView,lp_10);

        TextView textview =  new TextView(mContext);
        // The resource text is passed through Html.fromHtml, so markup in the string resource is
        // rendered rather than shown literally.
        String str = String.format(getText(resid2).toString());
        textview.setText(Html.fromHtml(str));
        LinearLayout.LayoutParams lp_10_2 = new LinearLayout.LayoutParams(WC, WC);
        lp_10_2.setMargins(10, 10, 10, 10);
        ll.addView(textview,lp_10_2);

        return ll;
    }

    /**
     * Rebuilds the result list from scratch: chooses an origin, clears earlier results and
     * selection, adds the mode radio group and the category button, then adds one entry per
     * matching category of each spot and shows the panel.
     */
    private void aroundSearch(int mode, int item) {
        double lat = 0;
        double lng = 0;
        // Without a fix the map center is used whatever the mode is; with a fix, mode 0 uses the
        // last location and any other mode uses the center.
        if (globals.mLastLocation.getLatitude() == 0) {
            // 現在地が未取得の場合は画面の中心
            lat = mapView.getMapCenter().getLatitudeE6()/1E6;
            lng = mapView.getMapCenter().getLongitudeE6()/1E6;
        } else {
            if (mode == 0) {
                lat = globals.mLastLocation.getLatitude();
                lng = globals.mLastLocation.getLongitude();
            } else {
                lat = mapView.getMapCenter().getLatitudeE6()/1E6;
                lng = mapView.getMapCenter().getLongitudeE6()/1E6;
            }
        }

        mapView.invalidate();

        // Clearing the spot ID stops onUpdateLocation from redrawing a route to the previous
        // selection.
        globals.searchSpotId = "";
        globals.searchSpotName = "";
        searchOverlay.clear();
        linearLayout.removeAllViews();
        searchSpotPath.clearPath();
        resetHighlightOverlay();

        //---------------------------------------------------------------
        RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.RelativeLayout1);
        Context mContext = rl.getContext();

        RadioButton radioButton = new RadioButton(mContext);
        radioButton.setText("現在位置の周辺検索");
        radioButton.setTextSize(12);
        // The radio IDs 0 and 1 equal the mode values, because the change listener stores
        // checkedId directly as the mode.
        radioButton.setId(0);

        // Without a fix the current-location option is disabled and the center option is checked,
        // matching the origin chosen above.
        if (globals.mLastLocation.getLatitude() == 0) {
            radioButton.setEnabled(false);
        } else {
            radioButton.setEnabled(true);
        }

        RadioButton radioButton2 = new RadioButton(mContext);
        radioButton2.setText("画面中心の周辺検索");
        radioButton2.setTextSize(12);
        radioButton2.setId(1);

        RadioGroup radioGroup = new RadioGroup(mContext);
        radioGroup.addView(radioButton);
        radioGroup.addView(radioButton2);

        if (globals.mLastLocation.getLatitude() == 0) {
            radioGroup.check(1);
        } else {
            radioGroup.check(mAroundSearchSelectMode);
        }

        LinearLayout.LayoutParams lp_rg = new LinearLayout.LayoutParams(WC, WC);
        radioGroup.setLayoutParams(lp_rg);
        // The listener is attached after the initial check, so that check does not trigger it. A
        // user change stores the mode and rebuilds the whole list, this group included.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // ラジオグループ内で選択されるごとに呼ばれる
                mAroundSearchSelectMode = checkedId;
                aroundSearch(mAroundSearchSelectMode, mAroundSearchSelectItem);
            }
        });
        linearLayout.addView(radioGroup);

        // ----------------------------------------------
        // 対象選択
        Button btn = new Button(mContext);
        // ID 9 routes clicks through onClick to loadAroundSearch, which opens the category dialog.
        btn.setId(9);
        btn.setTextColor(Color.WHITE);
        btn.setTextSize(15);
        btn.setText("対象選択");
        btn.setBackgroundResource(R.drawable.custom_button2);
        btn.setOnClickListener(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MP, WC);
        lp.setMargins(0, 0, 0, 10);
        linearLayout.addView(btn, lp);

        // Numbers hits from 1 across all categories in the order they are added.
        int count = 1;
        ArrayList<SpotMarker> spotlist = globals.markerCtrl.getAroundSortSpot(lat, lng);

        for (int i=0; i<spotlist.size(); i++) {
            SpotMarker s = spotlist.get(i);
            // 広域避難場所
            if (s.large_scale_evacuation_area) {
                // Each category flag is tested separately. With the all-categories item, a spot
                // flagged both 広域避難場所 and いっとき避難場所 gets two entries, e.g. 1 and 2, and two
                // markers.
                if (globals.markerCtrl.items[item].equals("すべて") ||
                        globals.markerCtrl.items[item].equals("広域避難場所")) {
                    aroundSearchAddView(count, s, R.drawable.large_scale_evacuation_area);
                    count++;
                }
            }

            // いっとき避難場所
            if (s.temporary_evacuation_area) {
                if (globals.markerCtrl.items[item].equals("すべて") ||
                        globals.markerCtrl.items[item].equals("いっとき避難場所")) {
                    aroundSearchAddView(count, s, R.drawable.temporary_evacuation_area);
                    count++;
                }
            }

            // 避難所
            if (s.emergency_refuge_center) {
                if (globals.markerCtrl.items[item].equals("すべて") ||
                    globals.markerCtrl.items[item].equals("避難所")) {
                    aroundSearchAddView(count, s, R.drawable.emergency_refuge_center);
                    count++;
                }
            }

            // 福祉避難所
            if (s.secondary_refuge_center) {
                if (globals.markerCtrl.items[item].equals("すべて") ||
                        globals.markerCtrl.items[item].equals("福祉避難所")) {
                    aroundSearchAddView(count, s, R.drawable.secondary_refuge_center);
                    count++;
                }
            }

            // 市役所
            if (s.city_hall) {
                if (globals.markerCtrl.items[item].equals("すべて") ||
                        globals.markerCtrl.items[item].equals("市役所")) {
                    aroundSearchAddView(count, s, R.drawable.city_hall);
                    count++;
                }
            }

            // 消防
            if (s.fire_station) {
                if (globals.markerCtrl.items[item].equals("すべて") ||
                        globals.markerCtrl.items[item].equals("消防署・出張所"))
                {
                    aroundSearchAddView(count, s, R.drawable.fire_station);
                    count++;
                }
            }

            // 警察
            if (s.police_station) {
                if (globals.markerCtrl.items[item].equals("すべて") ||
                        globals.markerCtrl.items[item].equals("警察署"))
                {
                    aroundSearchAddView(count, s, R.drawable.police_station);
                    count++;
                }
            }

            // 交番・駐在所
            if (s.police_box) {
                if (globals.markerCtrl.items[item].equals("すべて") ||
                        globals.markerCtrl.items[item].equals("交番・駐在所"))
                {
                    aroundSearchAddView(count, s, R.drawable.police_box);
                    count++;
                }
            }

            // 病院
            if (s.hospital) {
                if (globals.markerCtrl.items[item].equals("すべて") ||
                        globals.markerCtrl.items[item].equals("病院"))
                {
                    aroundSearchAddView(count, s, R.drawable.hospital);
                    count++;
                }
            }
        }

        // The panel and close tab are shown and the open tab hidden, even when no spot matched.
        scrollView.setVisibility(View.VISIBLE);
        btnLeft.setVisibility(View.VISIBLE);
        btnRight.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds one hit: a marker on searchOverlay, then a numbered name line, a right-aligned distance
     * line and a full-width icon button in the list.
     */
    private void aroundSearchAddView(int count, final SpotMarker s, int res) {
        // Spot coordinates are stored as strings and parsed with Double.parseDouble each time they
        // are needed.
        GeoPoint centerPt = new GeoPoint(Double.parseDouble(s.latitude), Double.parseDouble(s.longitude));
        searchOverlay.addItem(centerPt, s.id, s.name);

        RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.RelativeLayout1);
        Context mContext = rl.getContext();
        TextView tv = new TextView(mContext);
        tv.setText(count + "." + s.name);
        linearLayout.addView(tv);

        // 距離
        TextView tvDistance = new TextView(mContext);
        // Uses the default locale's number format; for example 1234 becomes 1,234 in a locale with
        // comma grouping, followed by m.
        tvDistance.setText(NumberFormat.getNumberInstance().format(s.distance) + "m　");
        tvDistance.setTextSize(10);
        tvDistance.setBackgroundColor(Color.rgb(243, 247, 230));
        tvDistance.setTextColor(Color.BLACK);
        tvDistance.setGravity(Gravity.RIGHT);
        linearLayout.addView(tvDistance);

        // i10 densityにおけるサイズ(ピクセル)を取得
        float scale = getDisplayScale(mContext);
        int size = (int)(64 * scale + 0.5f);
        ImageButton buttonView = new ImageButton(mContext);
        // This button has its own click listener, so it does not go through onClick even though
        // its ID is 8.
        buttonView.setId(8);
        buttonView.setImageResource(res);
        buttonView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                GeoPoint centerPt = new GeoPoint(Double.parseDouble(s.latitude), Double.parseDouble(s.longitude));
                // The target is stored in globals so onStart and onUpdateLocation can place the
                // rings there again.
                globals.target_latitude = Double.parseDouble(s.latitude);
                globals.target_longitude = Double.parseDouble(s.longitude);

                drawHightlight(Double.parseDouble(s.longitude), Double.parseDouble(s.latitude));
                if (globals.mLastLocation.getLatitude() != 0) {
                    GeoPoint gPt = new GeoPoint(globals.mLastLocation.getLatitude(), globals.mLastLocation.getLongitude());
                    // The route is replaced only when a fix exists; otherwise the earlier path is
                    // left as it is.
                    searchSpotPath.clearPath();
                    searchSpotPath.addPoint(gPt.getLatitudeE6(), gPt.getLongitudeE6());
                    searchSpotPath.addPoint(centerPt.getLatitudeE6(), centerPt.getLongitudeE6());
                }

                mapController.animateTo(centerPt);
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MP, size);
        linearLayout.addView(buttonView, lp);
    }

    /**
     * Wraps an MBTiles provider in an overlay whose drawTiles first fills the canvas with the
     * loading color whenever the zoom is within the overlay's range, then draws the tiles. The
     * overlay starts disabled.
     */
    TilesOverlay generateMbtilesOverlay(Context context, ITileSource ts) {
        Context applicationContext = context.getApplicationContext();

        final MBTilesProviderAssets tileProvider = generateMbtilesProviderArray(context, ts);

        AlphaTilesOverlay to = new AlphaTilesOverlay(tileProvider, applicationContext) {

            @Override
            public void drawTiles(Canvas c, int zoomLevel, int tileSizePx, Rect viewPort) {
                // Outside the zoom range nothing is painted, so the layers below stay visible.
                if(getMinimumZoomLevel() <= zoomLevel && zoomLevel <= getMaximumZoomLevel()) {
                    c.drawColor(getLoadingBackgroundColor());
                }
                super.drawTiles(c, zoomLevel, tileSizePx, viewPort);
            }

        };

        // Fully opaque; selectMap is what enables it.
        to.setAlpha(255);
        to.setEnabled(false);
        return to;
    }

    /**
     * Same as generateMbtilesOverlay, but over an asset tile provider; this is the variant used
     * for the GSI map in onCreate.
     */
    TilesOverlay generateTilesOverlay(Context context, ITileSource ts) {
        Context applicationContext = context.getApplicationContext();

        final MapTileProviderArray tileProvider = generateMapTileProviderArray(context, ts);

        AlphaTilesOverlay to = new AlphaTilesOverlay(tileProvider, applicationContext) {

            @Override
            public void drawTiles(Canvas c, int zoomLevel, int tileSizePx, Rect viewPort) {
                if(getMinimumZoomLevel() <= zoomLevel && zoomLevel <= getMaximumZoomLevel()) {
                    c.drawColor(getLoadingBackgroundColor());
                }
                super.drawTiles(c, zoomLevel, tileSizePx, viewPort);
            }

        };

        to.setAlpha(255);
        to.setEnabled(false);
        return to;
    }

    /**
     * Toggles between the two maps and keeps mapFlag in step: 0 goes to the base map and sets 1; 1
     * goes to the GSI map and sets 0.
     */
    private void switchMap(Context context) {
        if (mapFlag == 0) {
            selectMap("防災マップ");
            mapFlag = 1;
        } else {
            // 接続確認
            isConnected = Globals.isConnected(context);
            // Without a connection only a toast is shown; the GSI map is still selected.
            if (!isConnected) {
                // httpに接続できない場合
                Toast.makeText(getApplicationContext(), "通信できません。\nキャッシュデータを表示します。", Toast.LENGTH_LONG).show();
            }
            selectMap("地理院地図(標準)");
            mapFlag = 0;
        }
        mapView.invalidate();
    }

    /**
     * Enables the overlay whose name matches and disables every other non-null overlay. It also
     * applies the matching map's zoom limits and scroll bounds. If no name matches, every overlay
     * is disabled and the limits stay unchanged.
     */
    private void selectMap(String name) {
        // current_map_idx stays -1 when the base map is chosen, because only non-null overlays
        // record their key.
        current_map_idx = -1;
        for (Map.Entry<Integer, String> e : overlay_name_hash.entrySet()) {
            Integer idx = e.getKey();
            String name_str = e.getValue();
            TilesOverlay to = overlay_hash.get(idx);

            // 対応する地図 or NutralMap
            if ( name.equals(name_str) ) {
                // A null overlay means the map drawn by mapView's own provider, so the zoom limits
                // come from mbtilesProviderAssetsArray.
                if (to != null) {
                    to.setEnabled(true);
                    mapView.setMaxZoomLevel(to.getMaximumZoomLevel());
                    mapView.setMinZoomLevel(to.getMinimumZoomLevel());
                    logger.debug( idx +":"+ overlay_name_hash.get(idx) );
                    current_map_idx = idx;
                } else {
                    mapView.setMaxZoomLevel(mbtilesProviderAssetsArray.getMaximumZoomLevel());
                    mapView.setMinZoomLevel(mbtilesProviderAssetsArray.getMinimumZoomLevel());
                }

                // 最大・最小範囲を設定
                BoundingBoxE6 bb = overlay_bbox_hash.get(idx);
                Log.d("chuogeom", idx + ":" + bb.toString());
                // Replaces the scroll limit set in onCreate: the map-area box for the base map,
                // the whole world for GSI.
                mapView.setScrollableAreaLimit(bb);
            } else {
                if (to != null) {
                    to.setEnabled(false);
                }
            }
        }
    }

    /**
     * Runs process() behind a spinner: start_job shows the dialog and starts a thread that sleeps
     * 100 ms and posts a message, and the handler then calls process() and dismisses the dialog on
     * its own thread.
     */
    public abstract class WaitDialogWithJob implements Runnable {
        private ProgressDialog waitDialog;
        private Handler handler;
        private Thread thread;
        Activity act;

        public WaitDialogWithJob(Activity activity) {
            // A Handler made with no arguments binds to the constructing thread's looper, so the
            // job must be constructed on the UI thread for process() and the dismiss to run there.
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    process();
                    waitDialog.dismiss();
                    waitDialog = null;
                }
            };
            act = activity;
        }

        // ジョブ実行
        public void start_job() {
            setWait();
        }

        // *****************
        // 待機ダイアログ
        private void setWait() {
            //待機ダイアログの表示
            waitDialog = new ProgressDialog(act);
            waitDialog.setMessage("......");
            waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            waitDialog.show();

            //待機処理の実行
            thread = new Thread(this);
            thread.start();
        }

        /**
         * Runs on the worker thread; the message it sends afterwards is what calls process(), so
         * process() never runs on this thread.
         */
        public void run() {
            try {
                //時間稼ぎ（処理メッセージの認知用、本来は必要ない）
                Thread.sleep(100);
            } catch (InterruptedException e) {}

            //処理中メッセージを送る
            handler.sendEmptyMessage(0);
        }

        public abstract void process();
    }

    /**
     * Location callbacks for this screen: each fix is stored in globals.mLastLocation, the user
     * marker and bearing arrow are updated, and the highlight rings and route line are redrawn.
     */
    final class SimpleLocationManager extends BetterLocationManager {
        /**
         * Loaded once per manager instance and reused for every bearing arrow item.
         */
        final Drawable arrow_rotate = MapActivity.this.getResources().getDrawable(R.drawable.arrow_rotate_big);

        public SimpleLocationManager(LocationManager locationManager, SensorManager sensorManager) {
            super(locationManager, sensorManager);
        }

        public SimpleLocationManager(LocationManager locationManager) {
            this(locationManager, null);
        }

        @Override
        protected void onLocationProviderNotAvailable() {
            // Positive button opens the system location settings; if no activity handles that
            // intent, the exception is discarded. Skip only closes the dialog.
            new AlertDialog.Builder(MapActivity.this)
                    .setTitle("現在地機能を改善")
                    .setMessage("現在、位置情報は一部有効でないものがあります。次のように設定すると、もっともすばやく正確に現在地を検出できるようになります:\n\n● 位置情報の設定でGPSとワイヤレスネットワークをオンにする\n\n● Wi-Fiをオンにする")
                    .setPositiveButton("設定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    } catch (ActivityNotFoundException e) { }
                                }
                            })
                    .setNegativeButton("スキップ",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { }
                            })
                    .create()
                    .show();
        }

        @Override
        protected void onLocationProgress(long elapsed) {
            // The toast appears only on the progress call with elapsed 0 and only while no
            // location is known.
            if (getCurrentLocation() == null && elapsed == 0) {
                Toast.makeText(getApplicationContext(), "現在地を特定しています。", Toast.LENGTH_LONG).show();
                logger.info("現在地を特定しています。");
            }
        }

        @Override
        protected void onLocationTimeout() {
            if (getCurrentLocation() == null) {
                Toast.makeText(getApplicationContext(), "一時的に現在地を検出できません。", Toast.LENGTH_LONG).show();
                logger.info("一時的に現在地を検出できません。");
            } else {
                // On timeout an existing location is passed on with updateLocation; the toast
                // appears only when there is none.
                updateLocation(getCurrentLocation(), true);
            }
        }

        //現在地取得後の描画
        @Override
        protected void onUpdateLocation(Location location, int finalReportCount) {
            // Any exception while handling a fix is discarded, so a bad update leaves the previous
            // marker in place.
            try {
                // 現在地の保持
                globals.mLastLocation.set(location);

                mLocationData = "";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPANESE);

                mLocationData = "Provider：" + location.getProvider() + "\n"
                    + "緯度：" + location.getLatitude() + "\n"
                    + "経度：" + location.getLongitude() + "\n"
                    + "測位日時：" + sdf.format(new Date(location.getTime())) + "\n"
                    + "誤差： " + Float.toString(location.getAccuracy()) + " m" + "\n"
                    + "高度： " + (location.hasAltitude()? location.getAltitude() :"不明") + "\n"
                    + "方位： " + (location.hasBearing()? location.getBearing() :"不明") + "\n"
                    + "速度： " + (location.hasSpeed()? location.getSpeed() + "[meters/second]" :"不明");

                logger.debug(mLocationData);

                if (myLocationPoint == null) {
                    myLocationPoint = new GeoPoint(globals.mLastLocation.getLatitude(), globals.mLastLocation.getLongitude());
                } else {
                    // GeoPoint の変更
                    myLocationPoint.setCoordsE6((int) (globals.mLastLocation.getLatitude() * 1e6), (int) (globals.mLastLocation.getLongitude() * 1e6));
                }

                // マーカ描画
                if (myLocationItem == null) {
                    // Created once, with a null drawable and bottom-center hotspot, then only its
                    // shared point changes.
                    myLocationItem = new RotateOverlayItem(null, "", "", myLocationPoint, null, OverlayItem.HotspotPlace.BOTTOM_CENTER);
                    overlayMyLocation.addItem(myLocationItem);
                }

                // 方角
                if (current_bearing >= 0) {
                    if (myLocationBearingItem == null) {
                        myLocationBearingItem = new RotateOverlayItem(null, "", "", myLocationPoint, arrow_rotate, OverlayItem.HotspotPlace.CENTER);
                        overlayMyLocation.addItem(myLocationBearingItem);
                    }
                    myLocationBearingItem.setAngle(current_bearing);
                }

                GeoPoint gPt = new GeoPoint(globals.target_latitude, globals.target_longitude);
                hightlightOverlay0.clear();
                hightlightOverlay1.clear();
                hightlightOverlay2.clear();

                // Rings are refilled on each fix only while a pulse runs: at the user's point
                // after the location button, otherwise at the stored target when both its
                // coordinates are non-zero.
                if (mHightlightFlag) {
                    if (mMyLocationFlag) {
                        hightlightOverlay0.addItem(myLocationPoint, "", "", OverlayItem.HotspotPlace.CENTER);
                        hightlightOverlay1.addItem(myLocationPoint, "", "", OverlayItem.HotspotPlace.CENTER);
                        hightlightOverlay2.addItem(myLocationPoint, "", "", OverlayItem.HotspotPlace.CENTER);
                    } else {
                        if (globals.target_latitude != 0 && globals.target_longitude != 0) {
                            hightlightOverlay0.addItem(gPt, "", "", OverlayItem.HotspotPlace.CENTER);
                            hightlightOverlay1.addItem(gPt, "", "", OverlayItem.HotspotPlace.CENTER);
                            hightlightOverlay2.addItem(gPt, "", "", OverlayItem.HotspotPlace.CENTER);
                        }
                    }
                }

                mapView.invalidate();

                // スポットの選択、情報が表示されている場合のみ処理を実行
                if (!"".equals(globals.searchSpotId)) {
                    searchSpotPath.clearPath();
                    if (globals.target_latitude != 0 && globals.target_longitude != 0) {
                        // The line is added only when the target differs from the fix in both
                        // latitude and longitude.
                        if (globals.target_longitude != globals.mLastLocation.getLongitude() && globals.target_latitude != globals.mLastLocation.getLatitude()) {
                            searchSpotPath.addPoint(myLocationPoint.getLatitudeE6(), myLocationPoint.getLongitudeE6());
                            searchSpotPath.addPoint(gPt.getLatitudeE6(), gPt.getLongitudeE6());
                        }
                    }
                }
            } catch(Exception e) {
            }
        }

        @Override
        protected void onUpdateBearing(float bearing) {
            actual_bearing  = bearing;
            // Changes of 1 degree or less are ignored: from 10.0, a reading of 10.8 is dropped and
            // 11.5 is applied. From the initial -1, a first reading of 0.5 differs by 1.5 and is
            // applied.
            if (1.0 < Math.abs(actual_bearing - current_bearing)) {
                current_bearing = actual_bearing;
                if (myLocationPoint != null) {
                    if (myLocationBearingItem == null) {
                        myLocationBearingItem = new RotateOverlayItem(null, "", "", myLocationPoint, arrow_rotate, OverlayItem.HotspotPlace.CENTER);
                        overlayMyLocation.addItem(myLocationBearingItem);
                    }
                    // By the time this runs current_bearing has just been set from the reading, so
                    // the arrow gets that angle; -1 is used only when it is negative.
                    myLocationBearingItem.setAngle(current_bearing >=0 ? current_bearing : -1);
                }
            }
        }
    }
}
