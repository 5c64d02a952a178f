package com.quarolin.lite.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.quarolin.lite.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A pad that draws the finger's strokes and saves what the signature view shows as a PNG in the
 * cache dir. The file name follows the signature id: 1 photographer
 * (signature_&lt;clientId&gt;.png), 2 witness, 3 model, 4 parent.
 */
public class Signature extends View {

    private static final String TAG = Signature.class.getSimpleName();
    private static final float STROKE_WIDTH = 5f;

    private final Paint mPaint = new Paint();
    private final Path mPath = new Path();
    private View mSignatureView;
    private String mSignaturePath;

    public Signature(Context context) {
        super(context);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(STROKE_WIDTH * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The view whose content save() writes; it holds this pad.
     */
    public void setSignatureView(View view) {
        mSignatureView = view;
    }

    /**
     * Writes the view as a PNG named after signatureId and keeps its path for getSignaturePath().
     */
    public void save(View view, int signatureId) {
        if (view == null) {
            view = mSignatureView;
        }
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            Log.d(TAG, "Signature view has no size, nothing saved");
            return;
        }

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);

        File file = new File(getContext().getCacheDir(), getFileName(signatureId));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            mSignaturePath = file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "Could not save signature", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            bitmap.recycle();
        }
    }

    private String getFileName(int signatureId) {
        switch (signatureId) {
            case 2:
                return "signature_witness.png";
            case 3:
                return "signature_model.png";
            case 4:
                return "signature_parent.png";
            default:
                return "signature_" + App.getInstance().getPreferences().getClientId() + ".png";
        }
    }

    public String getSignaturePath() {
        return mSignaturePath;
    }

    public void clear() {
        mPath.reset();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                mPath.moveTo(x, y);
                // A tap leaves a dot.
                mPath.lineTo(x + 0.1f, y);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    mPath.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                mPath.lineTo(x, y);
                break;
            default:
                return false;
        }

        invalidate();
        return true;
    }
}
