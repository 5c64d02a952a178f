/*
 * Shows each page of a PDF file as a zoomable PhotoView in a RecyclerView. Pages are rendered with
 * PdfRenderer only when first bound, and the bitmaps are kept in an LRU cache limited by byte
 * size. open must be called before the list is shown, because the item count stays zero until a
 * renderer exists. close releases the cached bitmaps, the renderer and the file descriptor. A page
 * that is not cached is rendered at the item's first pre-draw, so its measured size can set the
 * bitmap resolution.
 */
package com.quarolin.lite.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.IOException;

public class PdfPageAdapter extends RecyclerView.Adapter<PdfPageAdapter.PageVH> {

    private final File pdfFile;
    private final Context context;

    // Capacity is in bytes, so entries are measured by bitmap size
    private final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 5)) {
        // The limit is one fifth of the max heap. With a 256 MB heap that is about 53.7 MB, so a
        // 1350x1910 ARGB_8888 page of 10,314,000 bytes fits five times before the oldest is
        // evicted.
        @Override
        protected int sizeOf(Integer key, Bitmap value) {
            return value.getByteCount();
        }
    };

    /**
     * pfd and renderer are non-null only between open and close.
     */
    private ParcelFileDescriptor pfd;
    private PdfRenderer renderer;

    public PdfPageAdapter(Context ctx, File file) {
        // Only the application context is kept, so the adapter holds no reference to the caller's
        // activity.
        this.context = ctx.getApplicationContext();
        this.pdfFile = file;
    }

    /**
     * A second call while already open does nothing.
     */
    public void open() throws IOException {
        if (renderer != null) return;
        pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        renderer = new PdfRenderer(pfd);
    }

    /**
     * A second call only clears the already empty cache, because both fields are nulled after
     * closing.
     */
    public void close() {
        cache.evictAll();

        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (pfd != null) {
            try {
                pfd.close();
            } catch (IOException ignore) {
            }
            pfd = null;
        }
    }

    @NonNull
    @Override
    public PageVH onCreateViewHolder(@NonNull ViewGroup parent, int vt) {
        PhotoView photoView = new PhotoView(parent.getContext());
        photoView.setAdjustViewBounds(false);
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Zoom animates over 200 ms and can reach 8x, which is why pages are rendered above fit
        // size.
        photoView.setZoomTransitionDuration(200);
        photoView.setMaximumScale(8.0f);

        FrameLayout container = new FrameLayout(parent.getContext());
        container.setBackgroundColor(Color.WHITE);
        container.addView(photoView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Each item fills the RecyclerView, so one page takes the whole viewport.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(lp);

        return new PageVH(container, photoView);
    }

    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(@NonNull PageVH holder, int position) {
        // Before open, or after close, binding leaves the view as it is.
        if (renderer == null) return;

        Bitmap bmp = cache.get(position);
        if (bmp != null) {
            holder.photoView.setImageBitmap(bmp);
            return;
        }

        // The item's size is known only at layout, so rendering waits for the next pre-draw. The
        // listener removes itself first so it renders only once.
        holder.itemView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                holder.itemView.getViewTreeObserver().removeOnPreDrawListener(this);

                int vw = holder.itemView.getWidth();
                int vh = holder.itemView.getHeight();
                // If the view has not been laid out yet, 1080x1920 is used as its size.
                if (vw <= 0 || vh <= 0) {
                    vw = 1080;
                    vh = 1920;
                }

                // try-with-resources closes the page, because PdfRenderer allows only one page to
                // be open at a time.
                try (PdfRenderer.Page page = renderer.openPage(position)) {
                    int pw = page.getWidth();
                    int ph = page.getHeight();

                    // With a 1080x1920 view and a 595x842 page, scaleFit is min(1.815, 2.280) =
                    // 1.815, and the 1.25 oversample gives 2.269.
                    float scaleFit = Math.min(vw / (float) pw, vh / (float) ph);
                    float overSample = 1.25f;
                    float scale = scaleFit * overSample;

                    // The scale is capped at the fill scale, 2.280 in that example, which leaves
                    // 2.269 and gives a 1350x1910 bitmap.
                    float fillScale = Math.max(vw / (float) pw, vh / (float) ph);
                    scale = Math.min(scale, fillScale);

                    // At least one pixel per side, so createBitmap never gets a zero size.
                    int w = Math.max(1, Math.round(pw * scale));
                    int h = Math.max(1, Math.round(ph * scale));

                    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    // A new ARGB_8888 bitmap starts transparent, so areas the page leaves
                    // unpainted show the container's white background.
                    page.render(out, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    cache.put(position, out);
                    holder.photoView.setImageBitmap(out);
                }

                // Returning true lets the frame draw.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // Zero until open creates the renderer.
        return renderer == null ? 0 : renderer.getPageCount();
    }

    /**
     * itemView is the white container, so the PhotoView is kept separately for binding.
     */
    public static class PageVH extends RecyclerView.ViewHolder {
        final PhotoView photoView;

        public PageVH(@NonNull FrameLayout container, @NonNull PhotoView photoView) {
            super(container);
            this.photoView = photoView;
        }
    }
}
