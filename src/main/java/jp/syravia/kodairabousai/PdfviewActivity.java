/*
 * Shows a PDF whose screen title and source come from the "TITLE" and "PDF" intent extras, with a
 * back button that closes the screen. A source containing a file, http or https scheme marker
 * anywhere in it is loaded as a URI; any other source is treated as an asset name, and an empty
 * source leaves the view blank. Pages scroll vertically, fit to the view's height and snap one at
 * a time.
 */
package jp.syravia.kodairabousai;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import jp.syravia.BaseActivity;

public class PdfviewActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_view);

        Intent intent = getIntent();
        String titleText = intent.getStringExtra("TITLE");
        String pdf = intent.getStringExtra("PDF");

        setTitle(titleText);

        Button btn = findViewById(R.id.button_back);
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Finishing on ACTION_UP lets the press complete before the screen closes;
                // returning false leaves the event to the button's own handling.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    finish();
                }
                return false;
            }

        });

        // pdf表示
        PDFView pdfView = findViewById(R.id.pdfView);
        // Releases any document the view already held before a new one is configured.
        pdfView.recycle();
        if(!pdf.isEmpty()) {
            PDFView.Configurator conf;
            if (pdf.contains("file:///") || pdf.contains("http://") || pdf.contains("https://")) {
                conf = pdfView.fromUri(Uri.parse(pdf));
            } else {
                conf = pdfView.fromAsset(pdf);
            }

            conf.enableSwipe(true)
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .enableAnnotationRendering(false)
                    .password(null)
                    .scrollHandle(null)
                    .enableAntialiasing(true) // improve rendering a little bit on low-res screens
                    .autoSpacing(false)
                    .pageFitPolicy(FitPolicy.HEIGHT)
                    .pageSnap(true).pageFling(false)
                    .load();
        }
    }

}
