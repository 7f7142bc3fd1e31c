/*
 * Shows a two-page picture guide in a ViewFlipper, keeping only the current page's image decoded.
 * A fast horizontal fling flips the page, recycles the bitmap that was shown and decodes the new
 * page's image through setImage. Touch events reach the gesture detector only through
 * onTouchEvent, and either back button closes the screen.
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
public class Guide3Activity extends BaseActivity implements View.OnClickListener{
	protected MotionEvent mLastOnDownEvent = null;
    private ViewFlipper viewFlipper;
	String TAG = "Guide3Activity";
	private GestureDetector mGestureDetector;
	Bitmap mBitmap = null;


    // onCreate()メソッド, Activity生成時にコールされる
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

        // レイアウトを設定
        setContentView(R.layout.activity_guide3);

        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mGestureDetector = new GestureDetector(this, mOnGestureListener);

        // 表示中のページの画像を設定
		int child = viewFlipper.indexOfChild(viewFlipper.getCurrentView());
		// Decodes the image for the page shown first; the second page gets its bitmap only after a
		// fling reaches it.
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

        // 「戻る」ボタンを設定
        Button btn_back2 = (Button)findViewById(R.id.button_back2);
        btn_back2.setOnTouchListener(new View.OnTouchListener() {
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
		// Page index 0 maps to customimageview1 with fusuigai1, and index 1 maps to
		// customimageview2 with fusuigai2. mBitmap keeps the bitmap for recycling on the next
		// fling.
		switch (child){
			case 0 :
				customImageView =
						(ImageView) findViewById(R.id.customimageview1);
		    	mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fusuigai1);
				break;
			case 1:
				customImageView =
						(ImageView) findViewById(R.id.customimageview2);
		    	mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fusuigai2);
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

            // The horizontal speed must beat both the vertical speed and 300 pixels per second.
            // For example, velocityX 600 with velocityY 200 shows the previous page, and velocityX
            // -200 is ignored.
            if(Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > sensitvity){
                if(velocityX > 0 ){
                	viewFlipper.showPrevious();
                }else{
                	viewFlipper.showNext();
                }
                // 前の画像を解放
                mBitmap.recycle();

				// Once the outgoing bitmap is recycled, the image for the page now shown is
				// decoded; with two pages, each flip alternates between index 0 and index 1.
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
