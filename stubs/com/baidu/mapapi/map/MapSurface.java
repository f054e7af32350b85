// Part of the stand-in for the Baidu Map SDK, not the real SDK: the view that MapView and
// TextureMapView share. It draws a plain map (background, a grid that moves with the centre,
// the overlays, the location dot), shows the info window as a child view above its position,
// and turns touches into map events: a drag pans the map (status change start, change, finish),
// a tap calls the marker click listener for the topmost marker under it, else the map click
// listener.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

abstract class MapSurface extends FrameLayout {

    /** Resources for marker icons (see BitmapDescriptor): the first map view's application. */
    static volatile Context appContext;

    private static final int BACKGROUND = Color.rgb(0xF2, 0xEF, 0xE9);
    private static final int GRID = Color.rgb(0xE0, 0xDC, 0xD2);

    final BaiduMapOptions options;
    private final BaiduMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private View infoView;
    private LogoPosition logoPosition = LogoPosition.logoPostionRightBottom;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean panning;

    MapSurface(Context context, BaiduMapOptions options) {
        super(context);
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        this.options = options != null ? options : new BaiduMapOptions();
        this.map = new BaiduMap(this);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        setClickable(true);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void setLogoPosition(LogoPosition position) {
        logoPosition = position;
    }

    void destroyMap() {
        map.destroy();
    }

    void statusChanged() {
        requestLayout();
        invalidate();
    }

    void showInfoWindow(InfoWindow window) {
        if (infoView != null) {
            removeView(infoView);
            infoView = null;
        }
        if (window == null) {
            invalidate();
            return;
        }
        View child;
        if (window.view != null) {
            child = window.view;
        } else {
            View source = window.bitmap.sourceView();
            if (source != null && source.getParent() == null) {
                // The picture's own view, shown whole: its texts can be read, and a click anywhere
                // on it is a click on the window.
                child = new WindowFrame(getContext(), source);
            } else {
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(window.bitmap.getBitmap());
                child = image;
            }
            final InfoWindow.OnInfoWindowClickListener listener = window.listener;
            child.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onInfoWindowClick();
                }
            });
        }
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        ViewGroup.LayoutParams own = child.getLayoutParams();
        LayoutParams lp = new LayoutParams(
                own != null ? own.width : LayoutParams.WRAP_CONTENT,
                own != null ? own.height : LayoutParams.WRAP_CONTENT);
        infoView = child;
        addView(child, lp);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        map.onAttached();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        InfoWindow window = map.infoWindow();
        if (infoView != null && window != null) {
            PointF p = map.getProjection().toScreen(window.position);
            int w = infoView.getMeasuredWidth();
            int h = infoView.getMeasuredHeight();
            int l = Math.round(p.x - w / 2f);
            int t = Math.round(p.y + window.yOffset - h);
            infoView.layout(l, t, l + w, t + h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This stub shows no map tiles, roads or labels, only a flat background and a grid, unlike
        // the real map view, which draws the map's tiles.
        canvas.drawColor(BACKGROUND);
        Projection projection = map.getProjection();
        drawGrid(canvas, projection);
        for (Overlay o : map.overlaysInDrawingOrder()) {
            paint.reset();
            paint.setAntiAlias(true);
            o.draw(canvas, projection, paint);
        }
        MyLocationData me = map.myLocationShown();
        if (me != null) {
            PointF p = projection.toScreen(new com.baidu.mapapi.model.LatLng(me.latitude, me.longitude));
            float density = getResources().getDisplayMetrics().density;
            paint.reset();
            paint.setAntiAlias(true);
            if (me.accuracy > 0) {
                paint.setColor(0x301E90FF);
                canvas.drawCircle(p.x, p.y, projection.metersToPixels(me.accuracy, me.latitude), paint);
            }
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 8 * density, paint);
            paint.setColor(Color.rgb(0x1E, 0x90, 0xFF));
            canvas.drawCircle(p.x, p.y, 6 * density, paint);
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(Color.GRAY);
        paint.setTextSize(10 * getResources().getDisplayMetrics().density);
        // This stub writes a small grey text where the real map view draws the map provider's logo
        // image.
        String logo = "map stand-in";
        float textWidth = paint.measureText(logo);
        if (logoPosition == LogoPosition.logoPostionRightBottom) {
            canvas.drawText(logo, getWidth() - textWidth - 8, getHeight() - 8, paint);
        }
    }

    private void drawGrid(Canvas canvas, Projection projection) {
        // Lines every 64 dp of world space, so they move when the map is panned.
        float step = 64 * getResources().getDisplayMetrics().density;
        float offX = projection.gridOffsetX(step);
        float offY = projection.gridOffsetY(step);
        paint.reset();
        paint.setColor(GRID);
        paint.setStrokeWidth(2);
        for (float x = offX; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        for (float y = offY; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, paint);
        }
    }

    /**
     * Only one-finger drags and taps are handled in this stub. Pinch and double-tap zoom, rotate
     * and overlook gestures do nothing, whatever BaiduMapOptions asks, unlike the real map view,
     * where zoom gestures are on by default.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                panning = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!panning && Math.hypot(x - downX, y - downY) > touchSlop) {
                    panning = true;
                    map.panStart();
                }
                if (panning) {
                    map.panBy(lastX - x, lastY - y);
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (panning) {
                    panning = false;
                    map.panFinish();
                } else {
                    performClick();
                    map.tap(x, y);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (panning) {
                    panning = false;
                    map.panFinish();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Holds a view shown as a picture: the whole frame takes the clicks. */
    private static final class WindowFrame extends FrameLayout {
        WindowFrame(Context context, View content) {
            super(context);
            addView(content);
            setClickable(true);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return true;
        }
    }
}
