/*
 * Records finger strokes into one Path and paints it with a 5-pixel black antialiased stroke.
 * Touch down starts a subpath, move and lift extend it, and the lift notifies the listener; each
 * handled event invalidates so onDraw repaints the whole path. encodeSignature renders a given
 * view into a PNG and returns it as Base64 text; clear empties the path.
 */
package dalsazo.mobile.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * A view the user signs on with a finger. Each finished stroke is reported to the OnSignListener;
 * encodeSignature renders the given container to a PNG and returns it as Base64 text.
 */
public class SignatureDrawArea extends View {

    public interface OnSignListener {
        void onSign(SignatureDrawArea v);
    }

    /**
     * Holds every stroke; only clear resets it.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSignListener onSignListener;

    public SignatureDrawArea(Context context) {
        super(context);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
    }

    public void setOnSignListener(OnSignListener onSignListener) {
        this.onSignListener = onSignListener;
    }

    public void clear() {
        path.reset();
        invalidate();
    }

    public String encodeSignature(View container) {
        // Sized to the container; a container not yet laid out has zero width, and createBitmap
        // throws IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(container.getWidth(), container.getHeight(), Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(bitmap));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction keeps pointer index bits, so multi-touch pointer events fall to the default
        // branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                if (onSignListener != null) {
                    onSignListener.onSign(this);
                }
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are declined without a redraw.
                return false;
        }
        invalidate();
        // Returning true for ACTION_DOWN keeps the move and up events of the gesture coming to
        // this view.
        return true;
    }
}
