/*
 * Robolectric tests, with native graphics, of the four guide screens, each a ViewFlipper of image
 * pages. checkGuide checks the page count and the first image, flings left through every page,
 * flings right once, then opens a fresh copy per page and checks that its back button finishes it.
 * The last test checks that slow or mostly vertical swipes leave the page unchanged.
 */
package jp.syravia.kodairabousai;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GuidesTest {

    /**
     * Indexed by page: page i uses IMAGES[i] and BACKS[i]. Three entries cover the longest guide
     * tested.
     */
    private static final int[] IMAGES = {R.id.customimageview1, R.id.customimageview2, R.id.customimageview3};
    private static final int[] BACKS = {R.id.button_back1, R.id.button_back2, R.id.button_back3};

    private static void assertShows(Activity guide, int page, int drawable) {
        ViewFlipper flipper = guide.findViewById(R.id.flipper);
        assertEquals(page, flipper.getDisplayedChild());
        Bitmap shown = ((BitmapDrawable) ((ImageView) guide.findViewById(IMAGES[page])).getDrawable()).getBitmap();
        Bitmap expected = BitmapFactory.decodeResource(guide.getResources(), drawable);
        // One pixel of a freshly decoded copy of the expected resource is compared, which shows
        // that the page holds that image without comparing whole bitmaps.
        assertEquals(expected.getPixel(2, 2), shown.getPixel(2, 2));
    }

    private void checkGuide(Class<? extends Activity> type, int... pages) {
        Activity guide = Robolectric.buildActivity(type).setup().get();
        assertEquals(pages.length, ((ViewFlipper) guide.findViewById(R.id.flipper)).getChildCount());
        assertShows(guide, 0, pages[0]);
        // A fling to the left shows the next page, with its image decoded.
        for (int i = 1; i < pages.length; i++) {
            Touch.swipe(guide, 300, 20, 0, 100);
            assertShows(guide, i, pages[i]);
        }
        // A fling to the right goes back, wrapping from the first page to the last.
        Touch.swipe(guide, 20, 300, 0, 100);
        // After the forward flings the last page is shown, so going back lands one before it:
        // index 1 for three pages, 0 for two. With one page it wraps to itself, 0.
        assertShows(guide, pages.length == 1 ? 0 : pages.length - 2, pages[pages.length == 1 ? 0 : pages.length - 2]);
        for (int i = 0; i < pages.length; i++) {
            // A fresh activity is used for each page because a back button finishes its activity.
            // Only ACTION_DOWN is sent, so these back buttons must act on the finger going down.
            Activity again = Robolectric.buildActivity(type).setup().get();
            again.findViewById(BACKS[i]).dispatchTouchEvent(
                    android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertTrue(again.isFinishing());
        }
    }

    @Test
    public void earthquakeGuideHasThreePages() {
        checkGuide(Guide1Activity.class, R.drawable.zishin1, R.drawable.zishin2, R.drawable.zishin3);
    }

    @Test
    public void fireGuideHasOnePage() {
        checkGuide(Guide2Activity.class, R.drawable.kasai);
    }

    @Test
    public void floodGuideHasTwoPages() {
        checkGuide(Guide3Activity.class, R.drawable.fusuigai1, R.drawable.fusuigai2);
    }

    @Test
    public void generalGuideHasTwoPages() {
        checkGuide(Guide4Activity.class, R.drawable.sogo1, R.drawable.sogo2);
    }

    @Test
    public void slowOrVerticalSwipesDoNotTurnThePage() {
        Activity guide = Robolectric.buildActivity(Guide1Activity.class).setup().get();
        // 100 px in a second: under the 300 px/s threshold.
        Touch.swipe(guide, 200, 100, 0, 1000);
        // The flipper stays on page 0 and still shows the first image.
        assertShows(guide, 0, R.drawable.zishin1);
        // Fast, but more vertical than horizontal.
        Touch.swipe(guide, 200, 100, 250, 100);
        assertShows(guide, 0, R.drawable.zishin1);
    }
}
