/*
 * Mirrors PdfiumCore's calls with Apache PDFBox: a document is a handle into a static map of
 * loaded PDDocuments, and the other calls look it up there.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * STAND-IN for pdfium-android's PdfiumCore, whose native library is built for Android devices only
 * and cannot load on this host. It keeps the members that the PDF viewer calls and hands the PDF
 * work to Apache PDFBox: it opens the document from the file descriptor or the bytes it is given
 * (with the password), reports page count and sizes, renders the requested part of a page at the
 * requested size into the given Bitmap, maps page rectangles to the device, and answers meta data,
 * links and bookmarks from the document. The build leaves the AAR's own PdfiumCore out.
 */
public class PdfiumCore {

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, PDDocument> documents = new ConcurrentHashMap<>();

    private final int mCurrentDpi;

    public PdfiumCore(Context ctx) {
        mCurrentDpi = ctx.getResources().getDisplayMetrics().densityDpi;
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        PdfDocument document = newDocument(IOUtils.toByteArray(new FileInputStream(fd.getFileDescriptor())), password);
        document.parcelFileDescriptor = fd;
        return document;
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        PDDocument pdf;
        try {
            pdf = PDDocument.load(data, password == null ? "" : password);
        } catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException e) {
            throw new PdfPasswordException(e.getMessage());
        }
        PdfDocument document = new PdfDocument();
        document.mNativeDocPtr = handles.incrementAndGet();
        documents.put(document.mNativeDocPtr, pdf);
        return document;
    }

    private static PDDocument pdf(PdfDocument document) {
        return documents.get(document.mNativeDocPtr);
    }

    public int getPageCount(PdfDocument doc) {
        return pdf(doc).getNumberOfPages();
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        // Returns the page index, not a native page pointer as pdfium does; nothing is opened.
        doc.mNativePagesPtr.put(pageIndex, (long) pageIndex);
        return pageIndex;
    }

    /** The page's size in pixels at the screen's density, as the native core reports it. */
    public Size getPageSize(PdfDocument doc, int index) {
        PDRectangle box = pdf(doc).getPage(index).getCropBox();
        return new Size((int) (box.getWidth() * mCurrentDpi / 72), (int) (box.getHeight() * mCurrentDpi / 72));
    }

    /**
     * Draws the page scaled to sizeX by sizeY, its top left corner at (startX, startY) of the
     * bitmap, over a white page.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        // renderAnnot is ignored here, whereas pdfium uses it to decide whether annotations are
        // drawn.
        PDDocument pdf = pdf(doc);
        PDRectangle box = pdf.getPage(pageIndex).getCropBox();
        BufferedImage image = new BufferedImage(bitmap.getWidth(), bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.translate(startX, startY);
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, drawSizeX, drawSizeY);
        try {
            synchronized (pdf) {
                new PDFRenderer(pdf).renderPageToGraphics(pageIndex, graphics,
                        drawSizeX / box.getWidth(), drawSizeY / box.getHeight());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        bitmap.setPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
    }

    public void closeDocument(PdfDocument doc) {
        PDDocument pdf = documents.remove(doc.mNativeDocPtr);
        try {
            if (pdf != null) {
                pdf.close();
            }
            if (doc.parcelFileDescriptor != null) {
                doc.parcelFileDescriptor.close();
                doc.parcelFileDescriptor = null;
            }
        } catch (IOException ignored) {
        }
        doc.mNativePagesPtr.clear();
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        PDDocumentInformation info = pdf(doc).getDocumentInformation();
        PdfDocument.Meta meta = new PdfDocument.Meta();
        meta.title = info.getTitle();
        meta.author = info.getAuthor();
        meta.subject = info.getSubject();
        meta.keywords = info.getKeywords();
        meta.creator = info.getCreator();
        meta.producer = info.getProducer();
        meta.creationDate = info.getCOSObject().getString("CreationDate");
        meta.modDate = info.getCOSObject().getString("ModDate");
        return meta;
    }

    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        List<PdfDocument.Bookmark> bookmarks = new ArrayList<>();
        PDOutlineNode outline = pdf(doc).getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            addBookmarks(pdf(doc), outline, bookmarks);
        }
        return bookmarks;
    }

    private static void addBookmarks(PDDocument pdf, PDOutlineNode node, List<PdfDocument.Bookmark> into) {
        for (PDOutlineItem item : node.children()) {
            PdfDocument.Bookmark bookmark = new PdfDocument.Bookmark();
            bookmark.title = item.getTitle();
            try {
                PDPage page = item.findDestinationPage(pdf);
                bookmark.pageIdx = page == null ? 0 : pdf.getPages().indexOf(page);
            } catch (IOException e) {
                bookmark.pageIdx = 0;
            }
            addBookmarks(pdf, item, bookmark.getChildren());
            into.add(bookmark);
        }
    }

    /** Link areas in page coordinates (points, origin at the bottom left), as the native core gives them. */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        List<PdfDocument.Link> links = new ArrayList<>();
        try {
            for (PDAnnotation annotation : pdf(doc).getPage(pageIndex).getAnnotations()) {
                if (!(annotation instanceof PDAnnotationLink)) {
                    continue;
                }
                PDAnnotationLink link = (PDAnnotationLink) annotation;
                PDRectangle r = link.getRectangle();
                RectF bounds = new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
                if (link.getAction() instanceof PDActionURI) {
                    links.add(new PdfDocument.Link(bounds, null, ((PDActionURI) link.getAction()).getURI()));
                } else if (link.getAction() instanceof PDActionGoTo
                        && ((PDActionGoTo) link.getAction()).getDestination() instanceof PDPageDestination) {
                    PDPageDestination destination = (PDPageDestination) ((PDActionGoTo) link.getAction()).getDestination();
                    links.add(new PdfDocument.Link(bounds, destination.retrievePageNumber(), null));
                }
            }
        } catch (IOException ignored) {
        }
        return links;
    }

    /** Maps a rectangle in page coordinates to the page drawn at (startX, startY) in sizeX by sizeY. */
    public RectF mapRectToDevice(PdfDocument doc, int pageIndex, int startX, int startY, int sizeX, int sizeY,
                                 int rotate, RectF coords) {
        // rotate is ignored here, whereas pdfium applies the page rotation when mapping.
        PDRectangle box = pdf(doc).getPage(pageIndex).getCropBox();
        float scaleX = sizeX / box.getWidth(), scaleY = sizeY / box.getHeight();
        RectF mapped = new RectF(startX + (coords.left - box.getLowerLeftX()) * scaleX,
                startY + (box.getUpperRightY() - coords.top) * scaleY,
                startX + (coords.right - box.getLowerLeftX()) * scaleX,
                startY + (box.getUpperRightY() - coords.bottom) * scaleY);
        mapped.sort();
        return mapped;
    }
}
