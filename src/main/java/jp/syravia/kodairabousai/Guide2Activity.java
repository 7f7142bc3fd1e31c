/*
 * Shows a one-page picture guide in a ViewFlipper, with the image decoded from the kasai drawable.
 * The gesture handling matches the other guide screens: a fast horizontal fling flips the page,
 * recycles the shown bitmap and calls setImage for the page now shown. The back button closes the
 * screen on touch.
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

/*
 * ガイド画像表示Activityクラス
 */
public class Guide2Activity extends BaseActivity implements View.OnClickListener{
	protected MotionEvent mLastOnDownEvent = null;
    private ViewFlipper viewFlipper;
	String TAG = "Guide2Activity";
	private GestureDetector mGestureDetector;
	Bitmap mBitmap = null;


    // onCreate()メソッド, Activity生成時にコールされる
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

        // レイアウトを設定
        setContentView(R.layout.activity_guide2);

        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mGestureDetector = new GestureDetector(this, mOnGestureListener);

        // 表示中のページの画像を設定
		int child = viewFlipper.indexOfChild(viewFlipper.getCurrentView());
		// Decodes the image for the page shown at start, which is index 0 in a single-page
		// flipper.
		setImage(child);


        // 「戻る」ボタンを設定
        Button btn_back1 = (Button)findViewById(R.id.button_back1);
        // Finishes on the first touch event of any action, including the initial press.
        btn_back1.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View view, MotionEvent event) {
                //何もせずに戻る
                finish();
                return false;
            }
        });

    }


	/**
	* setImage
	*
	* 指定した画像に変更
	*
	*/
    private void setImage(int child){
		ImageView customImageView = null;
		// Only page index 0 is mapped, to customimageview1 and the kasai image; mBitmap keeps the
		// bitmap for recycling on the next fling.
		switch (child){
			case 0 :
				customImageView =
						(ImageView) findViewById(R.id.customimageview1);
		    	mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.kasai);
				break;
		}

		customImageView.setImageBitmap(mBitmap); // Bitmapデータをセット
	}

    /**
     * onFling時の処理.
     */
    private final GestureDetector.SimpleOnGestureListener mOnGestureListener
                = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            Log.v(TAG, "onFling");

            float sensitvity = 300;

            if((e1 == null ? mLastOnDownEvent : e1) == null || e2 == null) return false;

            // The fling must be mostly horizontal and faster than 300 pixels per second; for
            // example, velocityX -400 with velocityY 50 qualifies. With one page, showNext and
            // showPrevious stay on index 0.
            if(Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > sensitvity){
                if(velocityX > 0 ){
                	viewFlipper.showPrevious();
                }else{
                	viewFlipper.showNext();
                }
                // 前の画像を解放
                mBitmap.recycle();

				// Once the old bitmap is recycled, the same page's image is decoded again, because
				// the current index is still 0.
				if (mBitmap.isRecycled() == true) { // bitmapのリサイクルを確認時の処理


					int child = viewFlipper.indexOfChild(viewFlipper
							.getCurrentView());
					setImage(child);
				}
                return true;
            }
            return false;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent e){
        Log.v(TAG, "onTouchEvent");

        // Each event reaching the activity is stored here before it is handed to the detector.
        mLastOnDownEvent = e;

        return mGestureDetector.onTouchEvent(e);
    }

    public void onClick(View v){
        // Closes only for a view whose id is 1.
        if(v.getId() == 1){
            finish();
        }
    }

}
