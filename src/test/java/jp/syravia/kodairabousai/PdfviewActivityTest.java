/*
 * Robolectric tests that open PdfviewActivity, either through MainActivity's PDF menu buttons or
 * with an intent carrying TITLE and PDF extras, and check what its PDFView shows. Rendering runs
 * on the viewer's own threads, so draw sleeps 100 ms, drains the main looper and paints the view
 * into a bitmap. rendersPage repeats draw up to 200 times until the page count matches and shows
 * finds the expected colour. Host.prepare runs before each test.
 */
package jp.syravia.kodairabousai;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.github.barteksc.pdfviewer.PDFView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * NATIVE graphics mode makes view.draw put real pixels into the bitmap, which shows needs to read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfviewActivityTest {

    /**
     * Each is the colour of one page's title band: the first PDF's two pages are blue, then green,
     * and the second PDF's single page is red.
     */
    private static final int BLUE = 0xFF1565C0, GREEN = 0xFF2E7D32, RED = 0xFFC62828;

    @Before
    public void prepare() {
        Host.prepare();
    }

    private static PdfviewActivity open(Intent intent) {
        return Robolectric.buildActivity(PdfviewActivity.class, intent).setup().get();
    }

    /** Lets the viewer's loading and rendering threads run, then draws the view. */
    private static Bitmap draw(PDFView view) throws InterruptedException {
        // The sleep is what gives the worker threads time, so 200 rounds add up to about 20
        // seconds of waiting.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws until the page shows the colour, for up to 20 seconds. */
    private static boolean rendersPage(PDFView view, int pages, int colour) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Bitmap bitmap = draw(view);
            // The page count is checked as well, so a matching colour from a partly loaded
            // document does not pass.
            if (view.getPageCount() == pages && shows(bitmap, colour)) return true;
        }
        return false;
    }

    private static boolean shows(Bitmap bitmap, int colour) {
        // The page's coloured title band lies across its top (the viewer renders in RGB 565).
        for (int y = 0; y < bitmap.getHeight() / 4; y++) {
            // Only the middle column of the top quarter is scanned, which is where the title band
            // lies.
            int pixel = bitmap.getPixel(bitmap.getWidth() / 2, y);
            // RGB 565 keeps 5 bits of red and blue but 6 of green, so those channels move in steps
            // of 8 and green in steps of 4; the tolerances allow exactly one step.
            if (Math.abs(android.graphics.Color.red(pixel) - android.graphics.Color.red(colour)) <= 8
                    && Math.abs(android.graphics.Color.green(pixel) - android.graphics.Color.green(colour)) <= 4
                    && Math.abs(android.graphics.Color.blue(pixel) - android.graphics.Color.blue(colour)) <= 8) return true;
        }
        return false;
    }

    @Test
    public void menuButtonsOpenTheirPdfsFittedToHeight() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PdfviewActivity hazard = open(Touch.upStarts(main, R.id.button_pdf));
        assertEquals(main.getString(R.string.title_activity_hazardmap), hazard.getTitle().toString());
        PDFView view = hazard.findViewById(R.id.pdfView);
        assertTrue(rendersPage(view, 2, BLUE));
        assertTrue(view.isSwipeVertical());
        // Fitted to height means the first page is scaled to the view's height, within 1 px, while
        // the narrower page leaves room at the sides.
        assertEquals(view.getHeight(), view.getPageSize(0).getHeight(), 1);
        assertTrue(view.getPageSize(0).getWidth() < view.getWidth());
        // The second page lies below the first.
        view.jumpTo(1);
        assertTrue(rendersPage(view, 2, GREEN));
        // Back finishes the activity instead of returning to a page.
        Touch.up(hazard.findViewById(R.id.button_back));
        assertTrue(hazard.isFinishing());

        PdfviewActivity flood = open(Touch.upStarts(main, R.id.button_pdf2));
        assertEquals(main.getString(R.string.title_activity_hazardmap2), flood.getTitle().toString());
        assertTrue(rendersPage(flood.findViewById(R.id.pdfView), 1, RED));
    }

    @Test
    public void fileUriLoadsAndEmptyShowsNothing() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "flood.pdf");
        FileUtils.copyInputStreamToFile(RuntimeEnvironment.getApplication().getAssets().open("pdf/0729_kodaira_shinsui_A1_220.pdf"), file);
        // A file URI in the PDF extra is loaded like the asset name the menu buttons pass; the
        // asset is first copied to the cache so it exists as a real file.
        PdfviewActivity byUri = open(new Intent().putExtra("TITLE", "file").putExtra("PDF", "file://" + file.getAbsolutePath()));
        assertTrue(rendersPage(byUri.findViewById(R.id.pdfView), 1, RED));

        PdfviewActivity empty = open(new Intent().putExtra("TITLE", "empty").putExtra("PDF", ""));
        PDFView view = empty.findViewById(R.id.pdfView);
        Bitmap nothing = null;
        // Nothing will ever appear here, so ten rounds (about a second) are drawn rather than
        // polling for a colour.
        for (int i = 0; i < 10; i++) nothing = draw(view);
        assertEquals(0, view.getPageCount());
        // Neither title colour appears, so no page was drawn.
        assertTrue(!shows(nothing, RED) && !shows(nothing, BLUE));
    }
}
