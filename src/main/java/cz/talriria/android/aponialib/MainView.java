/*
 * A SurfaceView that shows frames rendered by native code and forwards input to it. On its first
 * surfaceChanged it allocates an RGB_565 bitmap at surface size and tells the application that
 * view creation is finished; later changes report the new size to native code and enable input.
 * Native code draws through bltBuffer, which copies a pixel buffer into the bitmap and draws the
 * whole view or one dirty rectangle. Touches and keys go straight to native methods, and
 * mAcceptInput decides whether they are reported as consumed. It also sets orientation and reports
 * screen size and density, using reflection with a fallback.
 */
package cz.talriria.android.aponialib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import cz.talriria.android.aponialib.compat.Orientation;

import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MainView extends SurfaceView implements SurfaceHolder.Callback {

    private MainApplication mApplication;
    private SurfaceHolder mSurfaceHolder = null;
    private Paint mPainter = null;
    /**
     * Set when surface and display sizes differ; the next bltBuffer locks the whole canvas, clears
     * it to black and resets the flag.
     */
    private boolean mRefreshWholeScreen = false;
    /**
     * True only between a surfaceChanged of a started application and surfaceDestroyed; it decides
     * whether touch, back and search events are reported as consumed.
     */
    private boolean mAcceptInput;
    /**
     * Starts from app.isStarted() and becomes true in startApplication; it chooses between first
     * start and resize in surfaceChanged, and makes back key-up consumed.
     */
    private boolean mApplicationStarted;
    /**
     * Reused for each partial blit, so bltBuffer allocates no Rect per call.
     */
    private Rect bltArea = new Rect();

    public final static int DISPLAY_CROP = 0;
    public final static int DISPLAY_CENTER = 1;
    public final static int DISPLAY_SCALE = 2;
    public final static int DISPLAY_DOUBLE = 4;

    public final static int RESULT_OK = 0;
    public final static int RESULT_DIRECTORY_NOT_FOUND = 1;
    public final static int RESULT_DEFS_DELETE = 2;
    public final static int RESULT_INIT_FAILED = 3;

    /**
     * Uses the activity's class name as its tag, so both classes log under the same tag.
     */
    protected final static Log sLog = new Log(MainActivity.class.getSimpleName());

    private enum TouchMode { MODE_INVALID, MODE_ZOOM }

    /**
     * ZOOM from a second pointer's down until any pointer lifts; while set, touches carry the
     * vector between the first two pointers.
     */
    private TouchMode mMode = TouchMode.MODE_INVALID;
    private Rect mViewRectangle;
    private Bitmap mBitmap;
    private Rect mBitmapRectangle;


    /**
     * Action codes passed to natSendKey.
     */
    private static final int KEY_DOWN = 0x01;
    private static final int KEY_UP = 0x02;


    public MainView(Context context, MainApplication app) {

        super(context);

        // Register for surface changes.
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        orientation = Orientation.getCurrentOrientation(context);

        mApplication = app;
        mApplicationStarted = app.isStarted();

        // Input is refused until surfaceChanged runs for a started application.
        setAcceptInput(false);

        // Request to receive the focus to be able to
        // intercept back button key press.
        setFocusable(true);

        setFocusableInTouchMode(true);
        setDrawingCacheEnabled(false);

        mRefreshWholeScreen = false;

    }

    /**
     * The bitmap and view rectangle take the display size, and a null paint makes drawBitmap use
     * default drawing. A 1080x1920 surface with a 720x1280 display would set the full-refresh
     * flag; surfaceChanged passes equal sizes, so it does not.
     */
    public void recreateBitmap(int surfaceWidth, int surfaceHeight, int displayWidth, int displayHeight) {

        // store size of surface dimension
        mBitmap = Bitmap.createBitmap(displayWidth, displayHeight, Bitmap.Config.RGB_565);
        sLog.d("Created bitmap with display size " + this.mBitmap.getWidth() + "x" + this.mBitmap.getHeight() + " and buffer size " + displayWidth + "x" + displayHeight);
        this.mBitmapRectangle = new Rect(0, 0, displayWidth, displayHeight);
        this.mPainter = null;
        mViewRectangle = new Rect(0, 0, displayWidth, displayHeight);
        if ((surfaceWidth != displayWidth) || (surfaceHeight != displayHeight)) {
            mRefreshWholeScreen = true;
        }
    }

    private void clearView() {
        Canvas c = null;
        try {
            c = mSurfaceHolder.lockCanvas();
            if (c != null) {
                synchronized (mSurfaceHolder) {
                    c.drawColor(0);
                }
            }
        } finally {
            if (c != null) {
                mSurfaceHolder.unlockCanvasAndPost(c);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        sLog.v("MainView::onDraw()");
        // Only notifies native code; setWillNotDraw(false) in surfaceCreated lets the framework
        // call this.
        natSendOnDrawMsg();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        sLog.i("MainView::surfaceChanged()");


        if (mApplicationStarted) {
            natSurfaceChanged(width, height);
            setAcceptInput(true);
        } else {
            // On the first change the bitmap matches the surface, so no full refresh is needed.
            // startApplication marks the view as started, so later changes take the branch above;
            // input stays refused on this call.
            recreateBitmap(width, height, width, height);
            startApplication();
        }
    }

    private int orientation;

    public int getOrientation() {
        return orientation;
    }

    /**
     * -1 toggles; any other value is mapped to a supported orientation, stored, applied to the
     * activity and returned.
     */
    public int setOrientation(int o) {
        // -1 requests toggling the current orientation
        if (o == -1) {
            return toggleOrientation();
        }

        orientation = Orientation.getSupportedOrientation(o);
        mApplication.getActivity().setRequestedOrientation(orientation);

        return orientation;
    }

    public int toggleOrientation() {
        int newOrientation = Orientation.rotateOrientation(orientation);
        orientation = Orientation.getSupportedOrientation(newOrientation);
        mApplication.getActivity().setRequestedOrientation(orientation);

        return orientation;
    }

    public void setAcceptInput(boolean value) {
        sLog.d("Configuring accepting of view input to " + value);
        mAcceptInput = value;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        sLog.d("MainView::surfaceCreated(), drawingCache: " + this.isDrawingCacheEnabled());

        setWillNotDraw(false);
        natMainViewChanged(true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        sLog.d("MainView::surfaceDestroyed()");

        natMainViewChanged(false);

        setAcceptInput(false);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Masking strips the pointer index, so POINTER_DOWN and POINTER_UP match for any pointer.
        int action = (event.getAction() & MotionEvent.ACTION_MASK);
        float x = event.getX();
        float y = event.getY();
        boolean ret = false;

        switch (action) {

            case MotionEvent.ACTION_POINTER_DOWN:

                // With two or more pointers, x and y become the vector from pointer 1 to pointer
                // 0: pointers at (300,400) and (100,250) give (200,150).
                if (event.getPointerCount() >= 2) {
                    x = event.getX(0) - event.getX(1);
                    y = event.getY(0) - event.getY(1);

                    mMode = TouchMode.MODE_ZOOM;
                    natSendTouch(action, x, y);
                }
                ret = mAcceptInput;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Falls through: up events reset the mode first, so the pinch check below fails
                // and they carry single-pointer coordinates.
                mMode = TouchMode.MODE_INVALID;

            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:

                if ((mMode == TouchMode.MODE_ZOOM) && (event.getPointerCount() >= 2)) {
                    x = event.getX(0) - event.getX(1);
                    y = event.getY(0) - event.getY(1);
                }

                if (sLog.verboseEnabled()) {
                    if (action == MotionEvent.ACTION_MOVE) {
                        sLog.v("Mouse action MOVE -" + "\tx=" + x + ",\ty=" + y);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        sLog.v("Mouse action DOWN -" + "\tx=" + x + ",\ty=" + y);
                    } else {
                        sLog.v("Mouse action UP -" + "\tx=" + x + ",\ty=" + y);
                    }
                }

                natSendTouch(action, x, y);
                // Native code gets the event whatever mAcceptInput is; only the reported
                // consumption depends on it.
                ret = mAcceptInput;
                break;

            default:
                ret = super.onTouchEvent(event);
        }
        return ret;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
        // Each key reaches native code before any check, even while input is refused.
        natSendKey(KEY_DOWN, keyCode, keyevent.getUnicodeChar(), keyevent.getMetaState() );
        sLog.v("MainView Key down code:" + keyCode);

        // Intercept the back and search buttons while input is accepted.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // While input is accepted, back and search are consumed and never reach the framework.
            return mAcceptInput ? true : super.onKeyDown(keyCode, keyevent);
        }

        if (KeyEvent.KEYCODE_SEARCH == keyCode) {
            return mAcceptInput ? true : super.onKeyDown(keyCode, keyevent);
        }

        return super.onKeyDown(keyCode, keyevent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyevent) {

        natSendKey(KEY_UP, keyCode, keyevent.getUnicodeChar(), keyevent.getMetaState() );
        sLog.v("MainView Key up code:" + keyCode);

        // Once started, back key-up is consumed whatever mAcceptInput is.
        if (KeyEvent.KEYCODE_BACK == keyCode && mApplicationStarted) {
            return true;
        }

        return super.onKeyUp(keyCode, keyevent);
    }

    void bltBuffer(ByteBuffer pixmap, int x1, int y1, int x2, int y2) {

        Rect area;
        Canvas c = null;

        // x1 of -1 means the whole view; otherwise the values are left, top, right, bottom, e.g.
        // (10,20,110,70) redraws a 100x50 area.
        if (x1 == -1) {
            area = mViewRectangle;
        } else {
            bltArea.left = x1;
            bltArea.top = y1;
            bltArea.right = x2;
            bltArea.bottom = y2;
            area = bltArea;
        }

        try {
            if (mRefreshWholeScreen || (x1 == -1)) {
                c = mSurfaceHolder.lockCanvas();
            } else {
                c = mSurfaceHolder.lockCanvas(area);
            }
            if (c != null) {
                ((Buffer) pixmap).rewind();
                // Do the new draw.
                synchronized (mSurfaceHolder) {
                    mBitmap.copyPixelsFromBuffer(pixmap);

                    if (mRefreshWholeScreen) {
                        // Paints the surface black once so nothing old remains outside the
                        // bitmap's area.
                        c.drawColor(0);
                        mRefreshWholeScreen = false;
                    }
                   // Source and destination are the same rectangle, so pixels are copied 1:1 with
                   // no scaling.
                   c.drawBitmap(this.mBitmap, area, area, mPainter);
                }
            }
        } finally {
            // Posting in finally releases the surface lock even if the copy throws.
            if (c != null) {
                mSurfaceHolder.unlockCanvasAndPost(c);
            }
        }


    }

    private void startApplication() {
        mApplication.viewCreationFinished();
        mApplicationStarted = true;
    }

    void minimize() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        mApplication.startActivity(home);

    }

    /**
     * Show/hide fullscreen.
     */
    public void setApplicationFullscreen(boolean fullscreen) {
        mApplication.setApplicationFullscreen(fullscreen);
    }

    private String getString(int resId) {
        return getResources().getString(resId);
    }

    private String getString(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    private Point getScreenSize() {
        Point screenSize = new Point();
        WindowManager wm = (WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        try {
            // getRealSize is looked up by reflection; any failure falls back to the deprecated
            // width and height, which may exclude system decorations.
            Method method = Display.class.getMethod("getRealSize", Point.class);
            method.invoke(display, screenSize);
        } catch (Exception e) {
            sLog.i("Using deprecated API to determine screen size.");
            screenSize.set(display.getWidth(), display.getHeight());
        }
        sLog.i("getScreenSize " + screenSize.x + "x" + screenSize.y);
        return screenSize;
    }

    public int getScreenWidth() {
        // Each call queries the display again; nothing is cached.
        Point screenSize = getScreenSize();
        return screenSize.x;
    }

    public int getScreenHeight() {
        Point screenSize = getScreenSize();
        return screenSize.y;
    }

    public int getScreenPPI() {
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // First we try and get the 1:1 usefull display size as reported by "getRealMetrics",
        // if we can. Else we fall back to just "getMetrics".
        try {
            Method method = Display.class.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(display, metrics);
            sLog.i("PPI via getRealMetrics");
        } catch (Exception e) {
            sLog.i("Using default API to determine screen metrics.");
            display.getMetrics(metrics);
            sLog.i("PPI via getMetrics");
        }

        // Averages the two densities and truncates: xdpi 400.5 and ydpi 399.1 give 399.
        int SuggestedPPI = (int) ((metrics.xdpi+metrics.ydpi)/2.0);
        sLog.i("getScreenPPI PPI " + SuggestedPPI);
        sLog.i("getScreenPPI density x densityDpi " + metrics.density + " x " + metrics.densityDpi);
        sLog.i("getScreenPPI metrics " + metrics.widthPixels + " x " + metrics.heightPixels);
        sLog.i("getScreenPPI xdpi x ydpi " + metrics.xdpi + " x " + metrics.ydpi);

        return SuggestedPPI;

    }
    /**
     * Native entry points; the static ones need no view instance, the others are bound to this
     * view.
     */
    private static native void natSendOnDrawMsg();

    private static native void natSurfaceChanged(int width, int height);

    private native void natMainViewChanged(boolean active);

    private native void natSendTouch(int action, float x, float y);

    private native void natSendKey(int action, int keyCode, int character, int metaState);
}
