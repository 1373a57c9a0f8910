/*
 * Draws a full-screen launcher backdrop by composing a scaled-down bitmap on a background thread
 * and stretching it over the view. A change of wallpaper, media art, scene, dim, size or baked
 * accent goes through requestRender. It bumps a generation token so that queued or finished
 * renders from earlier requests are dropped. Each result comes back through post() and replaces
 * the current frame, with a 280 ms cross-fade when motion is on. In memory-saver mode the accent
 * is left out of the frame and added at draw time through a small alpha mask, so accent changes
 * only invalidate. shutdown runs release, which runs pause, so each teardown step includes the
 * lighter ones.
 */
package tv.luma.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class SceneView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF destination = new RectF();
    /**
     * One worker thread and a one-slot queue. With DiscardOldestPolicy, a new render pushes out
     * any render still waiting, so at most one runs and one waits.
     */
    private final ThreadPoolExecutor renderer = new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    private final Paint tintPaint;

    private Bitmap wallpaper;
    private Bitmap mediaArt;
    private Bitmap previousFrame;
    private Bitmap frame;
    private Bitmap previousMask;
    private Bitmap mask;
    private ValueAnimator animator;
    private ValueAnimator colorAnimator;
    /**
     * Fade progress of frame over previousFrame, from 0 to 1. A value of 1 means there is no fade.
     */
    private float mix = 1f;
    private boolean motion = true;
    private boolean active = true;
    /**
     * Set whenever the inputs change. It is cleared only when a render result is installed, so
     * resume() can tell that the shown frame is stale.
     */
    private boolean dirty = true;
    // Bumped on every render request so stale background renders are dropped.
    private volatile int generation;
    private int accent = 0xff5b4125;
    /**
     * targetAccent is the latest requested colour. accent is what is drawn or baked right now, and
     * it can lag behind during the delay or the colour animation.
     */
    private int targetAccent = accent;
    private String scene = "alpine";
    private float dim = 0.24f;
    private boolean accentPending;
    // When set, the accent is applied live through an alpha mask instead of being baked into the frame.
    private boolean useTintMask;

    /**
     * Posted 250 ms after an animated accent request. accent() removes any pending copy before it
     * posts again, so quick successive changes merge into one update.
     */
    private final Runnable accentUpdate = () -> {
        accentPending = false;
        applyAccent(targetAccent, true);
    };

    SceneView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        renderer.allowCoreThreadTimeOut(true);
        // The starting mode comes from the "memorySaver" preference and defaults to off.
        useTintMask = context.getSharedPreferences("luma", Context.MODE_PRIVATE).getBoolean("memorySaver", false);
        tintPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // ADD blending makes the accent-coloured mask brighten the frame under it.
        tintPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }

    /**
     * Decodes in two passes. The first pass reads only the bounds from its own stream, because
     * that pass uses up the stream. inSampleSize is then doubled until the image fits 1600×1000,
     * e.g. 4000×2250 → 2 gives 2000×1125, still too big → 4 gives 1000×562. RGB_565 uses half the
     * memory of ARGB_8888. Any failure returns null.
     */
    static Bitmap decodeWallpaper(Context context) {
        try (InputStream stream = context.getAssets().open("alpine.jpg")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try (InputStream bounds = context.getAssets().open("alpine.jpg")) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(bounds, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (options.outWidth / options.inSampleSize > 1600 || options.outHeight / options.inSampleSize > 1000) options.inSampleSize *= 2;
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (Exception ignored) {
            return null;
        }
    }

    void setWallpaper(Bitmap bitmap) {
        // This is a reference comparison, so passing the same bitmap again does not start a
        // render.
        if (wallpaper == bitmap) return;
        wallpaper = bitmap;
        requestRender();
    }

    boolean hasWallpaper() {
        return wallpaper != null && !wallpaper.isRecycled();
    }

    boolean hasMediaArt() {
        return mediaArt != null && !mediaArt.isRecycled();
    }

    void setMediaArt(Bitmap bitmap) {
        if (mediaArt == bitmap) return;
        mediaArt = bitmap;
        requestRender();
    }

    void setMemorySaver(boolean enabled) {
        // Frames from the other mode cannot be reused, because mask mode bakes black in place of
        // the accent. So the frames, the masks and any queued work are all discarded before a new
        // render.
        if (useTintMask == enabled) return;
        stopAnimations();
        useTintMask = enabled;
        generation++;
        renderer.getQueue().clear();
        previousMask = mask = null;
        previousFrame = frame = null;
        dirty = true;
        requestRender();
        invalidate();
    }

    void setMotion(boolean enabled) {
        motion = enabled;
        if (!enabled) {
            stopAnimations();
            // stopAnimations may have marked a baked accent as stale, so a render is needed to
            // show it.
            if (dirty) requestRender();
        }
    }

    void configure(String id, float opacity) {
        // The early return needs an existing frame, so the first configure always renders.
        if (scene.equals(id) && dim == opacity && frame != null) return;
        scene = id;
        dim = opacity;
        requestRender();
    }

    void accent(int color, boolean animated) {
        if (targetAccent == color) return;
        targetAccent = color;
        removeCallbacks(accentUpdate);
        // The delay applies only when the change is animated, motion is on, the view is active and
        // a frame exists. Otherwise the accent is applied at once.
        accentPending = animated && motion && active && frame != null;
        if (accentPending) postDelayed(accentUpdate, 250L);
        else applyAccent(color, animated);
    }

    private void applyAccent(int color, boolean animated) {
        // Without the mask the accent is baked into the frame, so a change needs a full render,
        // which cross-fades in.
        if (!useTintMask) {
            if (accent != color) {
                accent = color;
                requestRender();
            }
            return;
        }
        // Cancelled before the equality check, so an old animation cannot keep overwriting accent
        // after the target changes back.
        if (colorAnimator != null) colorAnimator.cancel();
        if (accent == color) return;
        if (animated && motion && frame != null) {
            int from = accent;
            colorAnimator = ValueAnimator.ofFloat(0f, 1f);
            colorAnimator.setDuration(280L);
            colorAnimator.addUpdateListener(value -> {
                float progress = (float) value.getAnimatedValue();
                // Linear RGB blend with alpha forced opaque. For example, red going from 0x5b (91)
                // to 0 at progress 0.5 gives Math.round(45.5) = 46.
                accent = Color.rgb(Math.round(Color.red(from) * (1f - progress) + Color.red(color) * progress), Math.round(Color.green(from) * (1f - progress) + Color.green(color) * progress), Math.round(Color.blue(from) * (1f - progress) + Color.blue(color) * progress));
                invalidate();
            });
            colorAnimator.start();
        } else {
            accent = color;
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        requestRender();
    }

    private void requestRender() {
        // The view is marked dirty and older work is invalidated even when no render can start
        // (paused or zero size), so resume() or onSizeChanged retries later.
        dirty = true;
        int token = ++generation;
        renderer.getQueue().clear();
        if (!active || getWidth() == 0 || getHeight() == 0) return;
        // Caps the render at 960×540 and keeps the aspect ratio. 1920×1080 gives scale 0.5, so
        // 960×540. 1280×1080 gives min(0.75, 0.5) = 0.5, so 640×540.
        float renderScale = Math.min(1f, Math.min(960f / getWidth(), 540f / getHeight()));
        int width = Math.max(1, Math.round(getWidth() * renderScale));
        int height = Math.max(1, Math.round(getHeight() * renderScale));
        // Media art wins. The wallpaper is used only for the "alpine" scene. Otherwise there is no
        // image and compose draws a gradient.
        Bitmap image = mediaArt != null ? mediaArt : scene.equals("alpine") ? wallpaper : null;
        String id = scene;
        // The task reads only these captured copies and never the fields, which can change on the
        // UI thread.
        int color = useTintMask ? Color.BLACK : accent;
        boolean tint = useTintMask;
        float opacity = dim;
        renderer.execute(() -> {
            // The token is checked before the work, after it, and again on the UI thread, because
            // a newer request or pause() can bump generation at any of those points.
            if (token != generation) return;
            Bitmap next;
            Bitmap nextMask;
            try {
                next = compose(width, height, image, id, opacity, color);
                nextMask = tint ? makeMask(width, height, image != null && !image.isRecycled()) : null;
            } catch (OutOfMemoryError error) {
                return;
            }
            if (token != generation) return;
            post(() -> {
                if (token != generation || !active) return;
                dirty = false;
                // Any running fade is cut short, so at most two frames are ever held.
                stopImageAnimation();
                previousFrame = frame;
                previousMask = mask;
                frame = next;
                mask = nextMask;
                // The first frame, or any frame with motion off, is swapped in without a fade.
                if (!motion || previousFrame == null) {
                    previousFrame = previousMask = null;
                    mix = 1f;
                    invalidate();
                    return;
                }
                mix = 0f;
                animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(280L);
                animator.addUpdateListener(value -> {
                    mix = (float) value.getAnimatedValue();
                    invalidate();
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // onAnimationEnd also runs on cancel, so the previous frame is released
                        // either way.
                        previousFrame = previousMask = null;
                        mix = 1f;
                        invalidate();
                    }
                });
                animator.start();
            });
        });
    }

    /**
     * The image is centre-cropped with the larger of the two scale ratios. For example, 1600×1000
     * into 960×540 uses max(0.6, 0.54) = 0.6, giving 960×600 drawn from y = −30. Then come the dim
     * layer, the accent glow, and the left and bottom shades.
     */
    private static Bitmap compose(int width, int height, Bitmap image, String id, float dim, int accent) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(false);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        boolean hasImage = image != null && !image.isRecycled();
        if (hasImage) {
            float scale = Math.max(width / (float) image.getWidth(), height / (float) image.getHeight());
            float sw = image.getWidth() * scale;
            float sh = image.getHeight() * scale;
            canvas.drawBitmap(image, null, new RectF((width - sw) / 2f, (height - sh) / 2f, (width + sw) / 2f, (height + sh) / 2f), paint);
            // The dim layer's alpha is 255·dim over a fixed dark colour. For example, dim 0.24
            // gives alpha 61.
            canvas.drawColor((int) (255 * dim) << 24 | 0x040810);
        } else {
            paint.setShader(new LinearGradient(width, 0, 0, height, new int[]{id.equals("aurora") ? 0xff143b49 : 0xff152037, 0xff151a32, Ui.BG}, null, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, width, height, paint);
        }
        paint.setShader(new RadialGradient(width * .76f, height * .25f, width * .8f, new int[]{0xa0000000 | (accent & 0x00ffffff), 0}, null, Shader.TileMode.CLAMP));
        // The glow is weaker over a photo (65) than over the gradient (150).
        paint.setAlpha(hasImage ? 65 : 150);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setAlpha(255);
        paint.setShader(new LinearGradient(0, 0, width * .88f, 0, new int[]{0xe0080d18, 0x9c080d18, 0x00080d18}, new float[]{0f, .48f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(new LinearGradient(0, height * .24f, 0, height, new int[]{0x00080d18, 0xa8080d18, 0xfc080d18, 0xff080d18}, new float[]{0f, .47f, .82f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        return bitmap;
    }

    // Alpha-only copy of the accent glow and shading, tinted with the current accent at draw time.
    private static Bitmap makeMask(int width, int height, boolean hasImage) {
        float renderScale = Math.min(1f, Math.min(320f / width, 180f / height));
        int maskWidth = Math.max(1, Math.round(width * renderScale));
        int maskHeight = Math.max(1, Math.round(height * renderScale));
        Bitmap bitmap = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new RadialGradient(maskWidth * .76f, maskHeight * .25f, maskWidth * .8f, new int[]{0xa0ffffff, 0x00ffffff}, null, Shader.TileMode.CLAMP));
        paint.setAlpha(hasImage ? 65 : 150);
        canvas.drawRect(0, 0, maskWidth, maskHeight, paint);
        paint.setAlpha(255);
        // DST_OUT removes glow where the frame's shading gradients cover it, so the mask follows
        // the same shape that compose bakes.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paint.setShader(new LinearGradient(0, 0, maskWidth * .88f, 0, new int[]{0xe0ffffff, 0x9cffffff, 0x00ffffff}, new float[]{0f, .48f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, maskWidth, maskHeight, paint);
        paint.setShader(new LinearGradient(0, maskHeight * .24f, 0, maskHeight, new int[]{0x00ffffff, 0xa8ffffff, 0xfcffffff, 0xffffffff}, new float[]{0f, .47f, .82f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, maskWidth, maskHeight, paint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        destination.set(0, 0, getWidth(), getHeight());
        if (frame == null) {
            canvas.drawColor(Ui.BG);
            return;
        }
        // The old frame is drawn at full strength, and the new one on top at alpha 255·mix. The
        // masks fade the opposite way.
        if (previousFrame != null) canvas.drawBitmap(previousFrame, null, destination, paint);
        paint.setAlpha(previousFrame == null ? 255 : (int) (255 * mix));
        canvas.drawBitmap(frame, null, destination, paint);
        paint.setAlpha(255);
        if (useTintMask) {
            if (previousFrame != null) drawMask(canvas, previousMask, 1f - mix);
            drawMask(canvas, mask, previousFrame == null ? 1f : mix);
        }
    }

    private void drawMask(Canvas canvas, Bitmap maskBitmap, float alpha) {
        if (maskBitmap == null || alpha <= 0f) return;
        tintPaint.setColor(accent);
        tintPaint.setAlpha(Math.round(255 * alpha));
        canvas.drawBitmap(maskBitmap, null, destination, tintPaint);
    }

    /**
     * Opaque is true because onDraw always covers the whole view, with BG or with a frame
     * stretched to its bounds.
     */
    @Override
    public boolean isOpaque() {
        return true;
    }

    private void stopImageAnimation() {
        if (animator != null) animator.cancel();
        previousFrame = previousMask = null;
        mix = 1f;
    }

    void stopAnimations() {
        removeCallbacks(accentUpdate);
        accentPending = false;
        stopImageAnimation();
        if (colorAnimator != null) colorAnimator.cancel();
        // In baked mode the frame still holds the old accent, so it is marked for the next render.
        // No render is requested here.
        if (!useTintMask && accent != targetAccent) dirty = true;
        accent = targetAccent;
        invalidate();
    }

    void pause() {
        active = false;
        // Bumping generation makes any in-flight result fail its token check.
        generation++;
        renderer.getQueue().clear();
        stopAnimations();
    }

    void resume() {
        active = true;
        if (dirty || frame == null) requestRender();
    }

    void release() {
        pause();
        // With frame set to null, onDraw paints plain BG. The wallpaper and media art have to be
        // set again before images reappear.
        wallpaper = mediaArt = frame = mask = null;
        dirty = true;
        invalidate();
    }

    void shutdown() {
        release();
        // After this, DiscardOldestPolicy silently drops any further render request.
        renderer.shutdownNow();
    }
}
