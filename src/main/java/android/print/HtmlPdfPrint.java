package android.print;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;

/**
 * Prints a WebView's PrintDocumentAdapter to a PDF file. It sits in android.print because the
 * layout and write callbacks have package-private constructors.
 */
public class HtmlPdfPrint {

    public interface Callbacks {
        void onFinished();

        void onError();
    }

    private final PrintAttributes attributes;
    private final Context context;

    public HtmlPdfPrint(PrintAttributes attributes, Context context) {
        this.attributes = attributes;
        this.context = context;
    }

    public void print(final PrintDocumentAdapter adapter, final File dir, final String fileName, final Callbacks callbacks) {
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                final ParcelFileDescriptor output;
                try {
                    dir.mkdirs();
                    output = ParcelFileDescriptor.open(new File(dir, fileName),
                            ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                } catch (Exception e) {
                    callbacks.onError();
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                close(output);
                                callbacks.onFinished();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                close(output);
                                callbacks.onError();
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                callbacks.onError();
            }
        }, null);
    }

    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (Exception ignored) {
        }
    }
}
