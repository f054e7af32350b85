/*
 * Paints the viewfinder each frame from the framing rectangle the camera manager reports, so
 * nothing is drawn until setCameraManager has been called. Each onDraw pass draws four mask bands,
 * eight corner bars and the laser line, then moves the laser down and schedules the next pass over
 * the frame area only. The view therefore keeps animating itself once drawn, and drawViewfinder
 * only resets the sweep to the top.
 */
package com.welrotec.bms.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.welrotec.bms.scan.camera.CameraManager;

/**
 * Drawn over the camera preview: it dims everything but the scanning frame, marks the frame's
 * corners and sweeps a line down through it while the scanner is looking for a code.
 */
public final class ViewfinderView extends View {

    /**
     * ARGB with alpha 0x99, so the mask is partly see-through black over the preview.
     */
    private static final int maskColor = 0x99000000;
    private static final int cornerColor = 0xFF21B14B;
    private static final int laserColor = 0xFF21B14B;
    /**
     * With laserStepPx the line moves 5 px every 20 ms, about 250 px a second.
     */
    private static final long animationDelayMillis = 20L;
    private static final int laserStepPx = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Read once so that corner and laser sizes stay the same physical size on every screen.
     */
    private final float density;
    private CameraManager cameraManager;
    /**
     * Pixels below frame.top where the laser is drawn; always kept below frame.height().
     */
    private int laserOffset;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    /** A new round of looking: the sweep starts again at the top of the frame. */
    public void drawViewfinder() {
        laserOffset = 0;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Returning here also skips postInvalidateDelayed, so the animation only starts at the
        // next invalidate after a manager is set.
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        paint.setColor(maskColor);
        // Top and bottom bands span the full width, and the side bands fill only the rows between
        // them, so no area is dimmed twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // For example, at density 3 each corner arm is 48 px long and 12 px thick.
        int length = (int) (16 * density);
        int thickness = (int) (4 * density);
        paint.setColor(cornerColor);
        canvas.drawRect(frame.left, frame.top, frame.left + length, frame.top + thickness, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thickness, frame.top + length, paint);
        canvas.drawRect(frame.right - length, frame.top, frame.right, frame.top + thickness, paint);
        canvas.drawRect(frame.right - thickness, frame.top, frame.right, frame.top + length, paint);
        canvas.drawRect(frame.left, frame.bottom - thickness, frame.left + length, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - length, frame.left + thickness, frame.bottom, paint);
        canvas.drawRect(frame.right - length, frame.bottom - thickness, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thickness, frame.bottom - length, frame.right, frame.bottom, paint);

        int laserTop = frame.top + laserOffset;
        paint.setColor(laserColor);
        // Inset by the corner thickness so the line runs between the corner bars; it is 2 dp tall.
        canvas.drawRect(frame.left + thickness, laserTop, frame.right - thickness, laserTop + density * 2, paint);
        // Wraps back to the top; with a 600 px frame, an offset of 595 becomes 600 % 600 = 0.
        laserOffset = (laserOffset + laserStepPx) % frame.height();

        // Only the frame changes between sweeps.
        postInvalidateDelayed(animationDelayMillis, frame.left, frame.top, frame.right, frame.bottom);
    }
}
