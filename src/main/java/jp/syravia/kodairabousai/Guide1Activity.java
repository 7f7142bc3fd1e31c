/*
 * Shows a three-page picture guide in a ViewFlipper, decoding only the current page's image at a
 * time. A fast horizontal fling moves to the previous or next page, recycles the bitmap that was
 * shown, and decodes the new page's bitmap through setImage. Touch events reach the gesture
 * detector only through onTouchEvent, and each of the three back buttons closes the screen.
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
public class Guide1Activity extends BaseActivity implements View.OnClickListener{
	/**
	 * The latest event seen by onTouchEvent; onFling falls back to it when its own start event is
	 * null.
	 */
	protected MotionEvent mLastOnDownEvent = null;
    private ViewFlipper viewFlipper;
	String TAG = "Guide1Activity";
	private GestureDetector mGestureDetector;
	Bitmap mBitmap = null;


    // onCreate()メソッド, Activity生成時にコールされる
    @Override
    protected void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

        // レイアウトを設定
        setContentView(R.layout.activity_guide1);

        viewFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mGestureDetector = new GestureDetector(this, mOnGestureListener);

        // 表示中のページの画像を設定
		int child = viewFlipper.indexOfChild(viewFlipper.getCurrentView());
		// Decodes the image for whichever page is shown first; the other pages get no bitmap until
		// they are reached.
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


        // 「戻る」ボタンを設定
        Button btn_back3 = (Button)findViewById(R.id.button_back3);
        btn_back3.setOnTouchListener(new View.OnTouchListener() {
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
		// Page indexes 0, 1 and 2 map to customimageview1 to customimageview3 and to images
		// zishin1 to zishin3. mBitmap keeps the decoded bitmap so that the next fling can recycle
		// it.
		switch (child){
			case 0 :
				customImageView =
						(ImageView) findViewById(R.id.customimageview1);
		    	mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zishin1);
				break;
			case 1:
				customImageView =
						(ImageView) findViewById(R.id.customimageview2);
		    	mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zishin2);
				break;
			case 2:
				customImageView =
						(ImageView) findViewById(R.id.customimageview3);
		    	mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.zishin3);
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

            // The horizontal speed must exceed both the vertical speed and 300 pixels per second.
            // For example, velocityX -500 with velocityY 100 shows the next page, while velocityX
            // 250 is ignored. A positive velocityX, a rightward fling, shows the previous page.
            if(Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(velocityX) > sensitvity){
                if(velocityX > 0 ){
                	viewFlipper.showPrevious();
                }else{
                	viewFlipper.showNext();
                }
                // 前の画像を解放
                mBitmap.recycle();

				// After recycle() frees the outgoing page's bitmap, isRecycled() is true, so the
				// image for the newly shown page is decoded.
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
