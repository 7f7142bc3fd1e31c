/*
 * Serves as the entry menu: it hides the title bar and wires buttons that open the map, two
 * hazard-map PDFs, the guide, the about screen and several external pages. Before the shared
 * Globals application object loads its data, the needed permissions must be granted. On API 23 and
 * above, checkPermission, requestLocationPermission and onRequestPermissionsResult form a loop.
 * Each missing permission group is explained in a dialog and requested, and on grant
 * checkPermission runs again until the required set is present and getData is called. A denial
 * shows a toast and ends the loop without loading data.
 */
package jp.syravia.kodairabousai;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import jp.syravia.BaseActivity;

/**
 * アプリの入り口Activity
 *
 */
public class MainActivity extends BaseActivity
{
    /**
     * The app-wide Application instance cast to Globals; its getData is called once permissions
     * allow.
     */
    Globals globals;
    /**
     * Request codes that route permission results to the matching branch of
     * onRequestPermissionsResult; their values only need to differ from each other.
     */
    final int REQUEST_PERMISSION_STORAGE = 1000;
    final int REQUEST_PERMISSION_LOCATION = 3000;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Must come before setContentView, because the platform rejects window feature requests
        // once content has been added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.activity_main);

        // 設定情報を保持している　Global を呼び出す
        globals = (Globals)getApplication();
        // Runtime permissions exist only from API 23 (M); older versions grant them at install, so
        // data loads right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            globals.getData();
        }

        // マップボタンのタッチイベント
        final Button buttonMap = (Button) findViewById(R.id.button_start_map);
        // Each button reacts on ACTION_UP, so a press alone starts nothing, and it returns false
        // so the button still receives the event and keeps its normal pressed-state handling.
        buttonMap.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // 指が離された時
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // マップアクティビティに画面遷移する
                    Intent intent = new Intent(MainActivity.this, MapActivity.class);
                    startActivity(intent);
                }
                // イベントは消費しない
                return false;
            }
        });

        // Pdfボタンのタッチイベント
        final Button buttonPdf = (Button) findViewById(R.id.button_pdf);
        // PdfviewActivity receives the TITLE and PDF extras under these keys, with PDF holding a
        // relative path to the document; the two PDF buttons differ only in these values.
        buttonPdf.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // 指が離された時
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // Pdfアクティビティに画面遷移する
                    Intent intent = new Intent(MainActivity.this, PdfviewActivity.class);
                    intent.putExtra("TITLE", getString(R.string.title_activity_hazardmap));
                    intent.putExtra("PDF", "pdf/hazardmap-2024.pdf");
                    startActivity(intent);
                }
                // イベントは消費しない
                return false;
            }
        });

        // Pdfボタンのタッチイベント
        final Button buttonPdf2 = (Button) findViewById(R.id.button_pdf2);
        buttonPdf2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // 指が離された時
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // Pdfアクティビティに画面遷移する
                    Intent intent = new Intent(MainActivity.this, PdfviewActivity.class);
                    intent.putExtra("TITLE", getString(R.string.title_activity_hazardmap2));
                    intent.putExtra("PDF", "pdf/0729_kodaira_shinsui_A1_220.pdf");
                    startActivity(intent);
                }
                // イベントは消費しない
                return false;
            }
        });

        // 基本説明のタッチイベント
        final Button button_start_info = (Button) findViewById(R.id.button_start_info);
        button_start_info.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // 指が離された時
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // Guideアクティビティに画面遷移する
                    Intent intent = new Intent(MainActivity.this, GuideActivity.class);
                    startActivity(intent);
                }
                // イベントは消費しない
                return false;
            }
        });

        // アプリの説明のタッチイベント
        final Button button_start_about = (Button)findViewById(R.id.button_start_about);
        button_start_about.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // 指が離された時
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // Aboutアクティビティに画面遷移する
                    Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                    startActivity(intent);
                }
                // イベントは消費しない
                return false;
            }
        });

        // Twitterボタンのタッチイベント
        final ImageButton twitterButton = (ImageButton) findViewById(R.id.imagebutton_twitter);
        // External pages open through ACTION_VIEW with an https URI, so the system picks a browser
        // or app that handles it.
        twitterButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // 指が離された時
                if(event.getAction() == MotionEvent.ACTION_UP){
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://mobile.twitter.com/kodaira_tokyo"));
                    startActivity(intent);
                }
                // イベントは消費しない
                return false;
            }
        });

        // city HPボタンのタッチイベント
        final ImageButton cityButton = (ImageButton) findViewById(R.id.imagebutton_city);
        cityButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // 指が離された時
                if(event.getAction() == MotionEvent.ACTION_UP){
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.city.kodaira.tokyo.jp/"));
                    startActivity(intent);
                }
                // イベントは消費しない
                return false;
            }
        });

        // tokyo bosai mapボタンのタッチイベント
        final ImageButton tokyoBosaiMapButton = (ImageButton) findViewById(R.id.imagebutton_tokyobosaimap);
        tokyoBosaiMapButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // 指が離された時
                if(event.getAction() == MotionEvent.ACTION_UP){
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://map.bosai.metro.tokyo.lg.jp/"));
                    startActivity(intent);
                }
                // イベントは消費しない
                return false;
            }
        });

        // 避難者カードボタンのタッチイベント
        final ImageButton hinanshaButton = (ImageButton) findViewById(R.id.imagebutton_hinanshacard);
        hinanshaButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // 指が離された時
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    String url = "https://www.city.kodaira.tokyo.jp/kurashi/files/47279/047279/att_0000037.pdf";
                    String type = "application/pdf";

                    // ACTION_VIEW with an explicit PDF MIME type targets PDF-capable apps, and
                    // FLAG_ACTIVITY_NO_HISTORY keeps the viewer out of the back stack once the
                    // user leaves it.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), type);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    // A chooser makes the user pick the app every time instead of using a default.
                    Intent chooser = Intent.createChooser(intent, "Open With");
                    // Any ActivityNotFoundException from starting the chooser is caught and
                    // ignored, so the menu stays open with no message.
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                    }

                }
                // イベントは消費しない
                return false;
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Below Q, data loads only when storage, fine location and coarse location are all granted;
     * otherwise the next missing group is requested. From Q on, storage is not checked: data loads
     * once fine or coarse location is granted, else requestLocationPermission asks for it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkPermission() {

        // Android 10 未満かどうかで条件分岐
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // 既に許可している
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                // Below Q all three permissions are required, so a user who granted only location
                // still goes through requestLocationPermission for storage first.
                globals.getData();
            } else {
                requestLocationPermission();
            }
        } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // From Q on either location permission is enough; e.g. coarse granted with fine denied
            // still loads data.
            globals.getData();
        } else {
            requestLocationPermission();
        }
    }

    /**
     * Shows at most one non-cancelable explanation dialog per call, chosen by the first missing
     * group. Pressing OK starts the system request, whose answer arrives in
     * onRequestPermissionsResult with the matching request code. Below Q, storage is asked before
     * location, so when both are missing the user sees two rounds. A location dialog appears only
     * when both fine and coarse are denied.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestLocationPermission() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Manifest here resolves to the imported android.Manifest, because a single-type
            // import shadows this package's own Manifest class, so these are platform permission
            // names.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // 許可されていない時の処理
                new android.app.AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("ストレージ")
                        .setMessage("当アプリは、設定情報、写真等を保存します。保存するには許可が必要です。")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The request is made from the dialog's OK handler, so the system
                                // prompt appears only after the explanation is acknowledged.
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_STORAGE);
                            }
                        })
                        .create()
                        .show();
            } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 許可されていない時の処理
                new android.app.AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("位置情報")
                        .setMessage("当アプリは、位置情報を取得する機能があります。位置情報を取得するには許可が必要です。")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Fine and coarse are requested together; the result handler looks
                                // only at the first entry, which is fine location.
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_LOCATION);
                            }
                        })
                        .create()
                        .show();
            }
        } else {
            // From Q on storage is never requested, so this is the only dialog; it is skipped when
            // either location permission is already granted.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // 許可されていない時の処理
                new android.app.AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("位置情報")
                        .setMessage("当アプリは、位置情報を取得する機能があります。位置情報を取得するには許可が必要です。")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_LOCATION);
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Empty grantResults, as after an interrupted request, counts as denial. On grant,
     * checkPermission runs again and either loads data or requests the next missing group. On
     * denial a toast asks for the permission, and nothing more is requested until onCreate runs
     * again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_STORAGE) {
            // 使用が許可された
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermission();

            } else {
                // それでも拒否された時の対応
                Toast toast = Toast.makeText(this, "ストレージのパーミッションを付与してください", Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (requestCode == REQUEST_PERMISSION_LOCATION) {
            // 使用が許可された
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only grantResults[0], the fine-location answer, decides the branch here; e.g.
                // fine denied with coarse granted goes to the toast.
                checkPermission();
            } else {
                // それでも拒否された時の対応
                Toast toast = Toast.makeText(this, "位置情報のパーミッションを付与してください", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }
}
