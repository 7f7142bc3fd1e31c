/*
 * Shows a two-page guide in a ViewFlipper and decodes each page's drawable only when that page
 * becomes current. onCreate loads the first page's image. Touches reach onTouchEvent, which
 * records the event and feeds the GestureDetector. Its fling handler flips pages, releases the old
 * bitmap and loads the new page's image. mBitmap holds one decoded bitmap at a time and is shared
 * by setImage and the fling handler, and two back buttons close the screen.
 */
package jp.syravia.kodairabousai;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import jp.syravia.BaseActivity;

/**
 * アプリの基本説明画面
 *
 */
public class Guide4Activity extends BaseActivity implements View.OnClickListener {

    private ViewFlipper viewFlipper;                    // アイテムを切り替えるViewFlipper

    /**
     * Most recent event of any kind passed to onTouchEvent, not only down events; onFling uses it
     * as the start event when the detector supplies null.
     */
    protected MotionEvent mLastOnDownEvent = null;
    private GestureDetector mGestureDetector;
    String TAG                 = "Guide4Activity";      // for Debug
    Bitmap  mBitmap = null;


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_guide4);

        // 画像切り替えの準備をする
        viewFlipper = (ViewFlipper)findViewById(R.id.flipper);
        mGestureDetector = new GestureDetector(this, mOnGestureListener);      // タッチリスナーを登録

        // Index of the child the flipper shows first, so the matching image is decoded before any
        // swipe.
        int child_index = viewFlipper.indexOfChild(viewFlipper.getCurrentView());
        setImage(child_index);

        // 戻るボタンのタッチイベント

        final Button button1 = (Button) findViewById(R.id.button_back1);
        // finish runs on the first touch event of any kind, so pressing the button closes the
        // screen without waiting for the finger to lift.
        button1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                finish();
                return false;
            }
        });

        final Button button2 = (Button) findViewById(R.id.button_back2);
        button2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                finish();
                return false;
            }
        });

    }

    /**
     * Decodes the drawable for the given flipper page into mBitmap and puts it in that page's
     * image view; only indices 0 and 1 have a case, so the flipper is expected to hold two pages.
     */
    private void setImage(int child_index)
    {
        ImageView iv=null;

        switch ( child_index )
        {
        case 0:
            iv = (ImageView) findViewById(R.id.customimageview1);
            mBitmap =  BitmapFactory.decodeResource(this.getResources(), R.drawable.sogo1);   // 画像読み込み
            break;
        case 1:
            iv = (ImageView) findViewById(R.id.customimageview2);
            mBitmap =  BitmapFactory.decodeResource(this.getResources(), R.drawable.sogo2);   // 画像読み込み
            break;
        }
        // 画像表示
        iv.setImageBitmap(mBitmap);

    }

    // 画像切り替え処理
    private final GestureDetector.SimpleOnGestureListener mOnGestureListener =
            new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onFling(MotionEvent event1,
                MotionEvent event2, float velocityX, float velocityY)
        {
            Log.v(TAG, "onFling");

            // When the detector gives no start event, the last recorded touch is used instead; if
            // either event is still missing the fling is ignored.
            if (event1 == null)
            {
                event1 = mLastOnDownEvent;
            }

            if (event1 == null || event2 == null)
            {
                return false;
            }

            float absVelocityX = Math.abs(velocityX);
            float absVelocityY = Math.abs(velocityY);

            final float THRESHOLD   = 300;

            // A fling counts only when it is mostly horizontal and faster than 300 pixels per
            // second on that axis; e.g. velocityX -800 with velocityY 200 passes and shows the
            // next page, while velocityX 250 is ignored.
            if (absVelocityX > absVelocityY && absVelocityX > THRESHOLD)
            {
                // アイテムを切り替え
                if (velocityX > 0) {
                    // A positive velocityX is a left-to-right swipe, which goes back a page.
                    viewFlipper.showPrevious();
                } else {
                    viewFlipper.showNext();
                }

                // Frees the previous page's pixels before decoding the next, so only one page
                // bitmap is held; after recycle the check is true and the newly current page is
                // loaded.
                mBitmap.recycle();
                if (mBitmap.isRecycled()){
                    int child_index = viewFlipper.indexOfChild(viewFlipper.getCurrentView());
                    setImage(child_index);
                }

                return true;
            }

            return false;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Log.v(TAG, "onTouchEvent");

        mLastOnDownEvent = event;

        // The detector's answer becomes this method's return value, so the event counts as
        // consumed only when the detector handled it.
        return mGestureDetector.onTouchEvent(event);
    }
    @Override
    public void onClick(View v) {
        // Finishes only for a view whose id is 1; other ids fall through with no action.
        switch (v.getId()) {
        // 戻るボタンをクリックした場合
        case 1:
            finish();
            break;
         }

    }
}
