package com.quarolin.lite;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-ins for the device's native PDF parts, which the JVM host lacks: Robolectric's WebView
 * renders no page and gives no PrintDocumentAdapter, and PdfRenderer needs the device's PDF
 * library. PrintingWebView prints the loaded page as one blank page of the asked paper size;
 * Renderer reads a PDF's page count and page size and renders its pages blank. Neither draws the
 * page's content.
 */
public final class PdfHost {

    private PdfHost() {
    }

    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter() {
            return new PrintDocumentAdapter() {
                private PrintAttributes attributes;

                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                     CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                    attributes = newAttributes;
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder("print.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                    CancellationSignal cancellationSignal, WriteResultCallback callback) {
                    // Paper size in mils, PDF units in 1/72 inch.
                    PrintAttributes.MediaSize size = attributes.getMediaSize();
                    String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                            + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + size.getWidthMils() * 72 / 1000
                            + " " + size.getHeightMils() * 72 / 1000 + "]>>endobj\n"
                            + "trailer<</Root 1 0 R>>\n%%EOF\n";
                    try {
                        FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                        out.write(pdf.getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (IOException e) {
                        callback.onWriteFailed(e.toString());
                    }
                }
            };
        }
    }

    @Implements(PdfRenderer.class)
    public static class Renderer {
        @RealObject
        private PdfRenderer real;
        private int pageCount;
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            InputStream in = new FileInputStream(input.getFileDescriptor());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
            if (!text.startsWith("%PDF")) {
                throw new IOException("file not in PDF format or corrupted");
            }
            Matcher page = Pattern.compile("/Type\\s*/Page[^s]").matcher(text);
            while (page.find()) {
                pageCount++;
            }
            Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)").matcher(text);
            if (box.find()) {
                width = Integer.parseInt(box.group(1));
                height = Integer.parseInt(box.group(2));
            }
        }

        @Implementation
        protected int getPageCount() {
            return pageCount;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class RendererPage {
        private Renderer renderer;

        @Implementation
        protected void __constructor__(PdfRenderer owner, int index) {
            renderer = Shadow.extract(owner);
        }

        @Implementation
        protected int getWidth() {
            return renderer.width;
        }

        @Implementation
        protected int getHeight() {
            return renderer.height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
