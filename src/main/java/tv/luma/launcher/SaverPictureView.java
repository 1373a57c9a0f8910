/*
 * Draws one bitmap on black, either letterboxed (fit) or cropped to fill the view, and cross-fades
 * to a new bitmap over 800 ms; transition runs its callback once the new picture is fully shown.
 */
package tv.luma.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class SaverPictureView extends View {
    private final boolean fit; private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG); private final RectF target = new RectF();
    /**
     * mix is fade progress from 0 to 1; incoming is non-null only during a cross-fade.
     */
    private Bitmap current, incoming; private float mix = 1f; private ValueAnimator animator;
    SaverPictureView(Context context, boolean fit) { super(context); this.fit = fit; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    void display(Bitmap bitmap) { if (bitmap == null) return; current = bitmap; incoming = null; mix = 1f; invalidate(); }
    /**
     * A null bitmap, a first picture or a non-smooth change finishes at once and still runs done.
     * A new transition cancels the old animator, whose listener then marks itself canceled so its
     * end callback neither promotes its bitmap nor runs its done.
     */
    void transition(Bitmap bitmap, boolean smooth, Runnable done) {
        if (bitmap == null) { done.run(); return; } if (animator != null) animator.cancel();
        if (current == null || !smooth) { display(bitmap); done.run(); return; } incoming = bitmap; mix = 0f;
        animator = ValueAnimator.ofFloat(0f, 1f); animator.setDuration(800);
        animator.addUpdateListener(value -> { mix = (float) value.getAnimatedValue(); invalidate(); });
        animator.addListener(new AnimatorListenerAdapter() { boolean canceled; public void onAnimationCancel(Animator animation) { canceled = true; } public void onAnimationEnd(Animator animation) { if (canceled) return; current = incoming; incoming = null; mix = 1f; invalidate(); done.run(); } });
        animator.start();
    }
    /**
     * At mix 0.25 the old picture draws at alpha 191 and the new one over it at 63.
     */
    @Override protected void onDraw(Canvas canvas) { canvas.drawColor(Color.BLACK); draw(canvas, current, incoming == null ? 255 : (int) ((1f - mix) * 255f)); if (incoming != null) draw(canvas, incoming, (int) (mix * 255f)); }
    private void draw(Canvas canvas, Bitmap bitmap, int alpha) {
        if (bitmap == null || bitmap.isRecycled()) return;
        // E.g. a 1000 by 750 bitmap in a 1920 by 1080 view: fit scales by 1.44 to 1440 by 1080
        // with 240 px side bars; fill scales by 1.92 to 1920 by 1440, cropping 180 px top and
        // bottom.
        float scaleX = getWidth() / (float) bitmap.getWidth(), scaleY = getHeight() / (float) bitmap.getHeight();
        float scale = fit ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY), width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
        target.set((getWidth() - width) / 2f, (getHeight() - height) / 2f, (getWidth() + width) / 2f, (getHeight() + height) / 2f);
        // Alpha is reset because both draws share this paint.
        paint.setAlpha(alpha); canvas.drawBitmap(bitmap, null, target, paint); paint.setAlpha(255);
    }
    void release() { if (animator != null) animator.cancel(); current = null; incoming = null; invalidate(); }
}
