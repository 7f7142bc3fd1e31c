/*
 * Menu screen that wires each of its four guide buttons to open one guide screen and its back
 * button to finish. Every listener acts only on ACTION_UP, when the finger lifts, and returns
 * false so that the button's own touch handling still runs.
 */
package jp.syravia.kodairabousai;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import jp.syravia.BaseActivity;

/**
 * 基本説明のメニュー
 * 地震・火災・風水害・総合の各ガイドを開く
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the openOnTouch calls, because findViewById looks the
        // buttons up in it.
        setContentView(R.layout.activity_guide);

        openOnTouch(R.id.button_start_zishin, Guide1Activity.class);
        openOnTouch(R.id.button_start_kasai, Guide2Activity.class);
        openOnTouch(R.id.button_start_fusuidai, Guide3Activity.class);
        openOnTouch(R.id.button_start_all, Guide4Activity.class);

        // 「戻る」ボタン
        ((Button) findViewById(R.id.button_back)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                // 指が離された時
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    finish();
                }
                // イベントは消費しない
                return false;
            }
        });
    }

    /**
     * 指が離された時に、ボタンのガイドへ画面遷移する
     */
    private void openOnTouch(int buttonId, final Class<?> guide) {
        ((Button) findViewById(buttonId)).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // guide is final so the anonymous listener can use it. Each touch-up starts a
                    // new instance of that guide, and this menu stays underneath it.
                    startActivity(new Intent(GuideActivity.this, guide));
                }
                // イベントは消費しない
                return false;
            }
        });
    }
}
