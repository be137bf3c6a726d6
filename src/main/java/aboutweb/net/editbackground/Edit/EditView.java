/*
 * Shows one bitmap that the user pans, pinch-zooms and edits with undo and redo: erasing along
 * strokes, inside rectangles or over flood-filled regions, or painting original pixels back along
 * a stroke. onTouch passes every event to the scale detector first. It then hands the event to the
 * handler for the mode in mOp, after turning the screen point into image coordinates with the
 * scale factor and the clip rectangle that onDraw saved. Each editing handler changes mBitmap
 * directly and records an EditAction, while oldBitmap keeps the untouched image that undo rebuilds
 * or patches from. setBitmap and setBrushView must be called before drawing or editing, and onDraw
 * must run once before any touch is converted.
 */
package aboutweb.net.editbackground.Edit;

import aboutweb.net.editbackground.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

/**
 * Both constructors run the same init, and the view registers itself as its own touch listener
 * there, so the paints, history and scale detector exist before the first touch arrives.
 */
public class EditView extends SurfaceView implements View.OnTouchListener {

    /**
     * Zoom factor, kept within MIN_SCALE and MAX_SCALE by onScale and clamped again in onDraw; it
     * also divides the pan offset and the brush offset.
     */
    private float mScaleFactor = 1.f;
    private ScaleGestureDetector mScaleDetector;
    private Paint mBitmapPaint;
    /**
     * CLEAR-mode stroke paint; every new path gets its own copy, so later width changes leave
     * recorded strokes as they were drawn.
     */
    private Paint mErasePaint;
    /**
     * CLEAR-mode fill paint, used for rectangle erases and for clearing the area around the image
     * on screen.
     */
    private Paint mDelPaint;
    // Works just like mErasePaint, but leaves original image on the combined path
    private Paint mRedrawPaint;
    // Differs from mBitmapPaint with PorterDuff for redraw path
    // This way we can redraw erased paths but still have transparency
    // where no drawing was made
    private Paint mBitmapRedrawPaint;
    /**
     * Stroke of the current gesture, created on ACTION_DOWN in erase or redraw mode and extended
     * by the MOVE events that follow.
     */
    private ErasePath path;
    /**
     * Paths are added here on touch down and on redo and removed on undo; restorePaths replays
     * from history, not from this list.
     */
    private ArrayList<ErasePath> mPathList;
    /**
     * Edited image, always a mutable ARGB_8888 bitmap so Canvas drawing and setPixel can change it
     * in place.
     */
    private Bitmap mBitmap;
    // Keep old bitmap for undo and redraw features
    private Bitmap oldBitmap;
    private static final int INVALID_POINTER_ID = -1;
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * Screen point of the touch down that started a drag.
     */
    private float dx, dy;
    /**
     * posx/posy is the pan offset in screen pixels; oldPosx/oldPosy is that offset at touch down.
     */
    private float posx, posy, oldPosx, oldPosy;
    /**
     * Pivot of canvas.scale, set from the pinch focus and reset to the origin by centerImage.
     */
    private float zoomFocusX, zoomFocusY;
    public float canvasWidth, canvasHeight;
    /**
     * Pan offset divided by the scale, because the translate runs after the scale has been
     * applied.
     */
    private float canvasx, canvasy;
    /**
     * Current mode; OP_RESET makes the next onDraw reset the image, and that reset then sets
     * OP_NONE.
     */
    private int mOp;
    private BrushView brushView;
    /**
     * Distance in screen pixels between the finger and the brush point above it.
     */
    private float brushOffset;
    private float brushWidth;
    /**
     * Largest per-channel difference, alpha included, that compareColor still treats as the same
     * color.
     */
    private float tolerance;
    private HistoryListener mHistoryListener;

    /**
     * Applied actions, oldest first; restorePaths replays them in this order.
     */
    private Vector<EditAction> history;
    /**
     * Undone actions; the last one added is redone first, and any new action empties it.
     */
    private Vector<EditAction> historyRedo;

    /**
     * Visible part of the canvas in image coordinates, saved by each onDraw; both coordinate
     * converters need it, so it is null until the first draw.
     */
    private Rect canvasRect;
    private float bmRatio;
    /**
     * Makes the zoom hint toast appear only the first time move mode is chosen on this view.
     */
    private boolean showZoomHint;
    /**
     * Set to a new identity matrix by initBitmap; used to draw the image and to offset the
     * auto-erase start point.
     */
    private Matrix bmMatrix;

    /**
     * Pixels cleared by the most recent flood fill, handed to the history entry for that fill.
     */
    private Vector<Point> targetPoints;

    /**
     * Limits for callers; setAutoTolerance stores any value without clamping it.
     */
    public static final int MAX_TOLERANCE = 50;
    public static final int MIN_TOLERANCE = 0;

    public static final float MAX_SCALE = 5f;
    public static final float MIN_SCALE = 0.1f;

    /**
     * Limits for callers; setBrushWidth and setBrushOffset store any value without clamping it.
     */
    public static final int BRUSH_MAX_WIDTH = 100;
    public static final int BRUSH_MIN_WIDTH = 10;
    public static final int BRUSH_MAX_OFFSET = 500;
    public static final int BRUSH_MIN_OFFSET = 0;

    private static final int P_DOWN = 0;
    private static final int P_UP = 1;
    private static final int P_MOVE = 2;
    private static final int P_CANCEL = 3;

    public static final int OP_NONE = -1;
    public static final int OP_RESET = 0;
    public static final int OP_MOVE = 1;
    public static final int OP_RECT = 2;
    public static final int OP_ERASE = 3;
    public static final int OP_AUTO = 4;
    public static final int OP_REDRAW = 5;

    public EditView(Context context) {
        super(context);
        this.init(context);
    }

    /**
     * Constructor used when the view is inflated from a layout.
     */
    public EditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    // Initializes paints and objects
    private void init(Context context) {
        // Init vectors and matrices
        history = new Vector<>();
        historyRedo = new Vector<>();

        // Init values
        posx = 0;
        posy = 0;
        // Makes the first onDraw run opReset, which rebuilds mBitmap from oldBitmap, so setBitmap
        // must already have been called.
        mOp = OP_RESET;

        // Assign listeners
        this.setClickable(true);
        this.setOnTouchListener(this);
        // Receives every touch event in onTouch, so pinch zoom works in every mode.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        mPathList = new ArrayList<>();
        // Default brush offset, brush width and tolerance until the setters change them.
        brushOffset = 100;
        brushWidth = 20;
        tolerance = 25;

        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setDither(true);

        mErasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLEAR sets every channel, alpha included, to zero under the stroke, so erased pixels
        // become fully transparent.
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mErasePaint.setColor(Color.TRANSPARENT);
        mErasePaint.setStyle(Paint.Style.STROKE);
        mErasePaint.setStrokeCap(Paint.Cap.ROUND);
        mErasePaint.setStrokeJoin(Paint.Join.ROUND);
        mErasePaint.setStrokeWidth(brushWidth);
        mErasePaint.setAntiAlias(true);

        // Copies the round stroke settings but paints opaque white in normal mode; those opaque
        // pixels are what the SRC_IN pass in applyRedrawPath fills with the original image.
        mRedrawPaint = new Paint(mErasePaint);
        mRedrawPaint.setColor(Color.WHITE);
        mRedrawPaint.setXfermode(null);

        mBitmapRedrawPaint = new Paint(mBitmapPaint);
        // SRC_IN keeps the source only where the destination has alpha, so drawing oldBitmap with
        // it repaints the original colors over every pixel that is not transparent.
        mBitmapRedrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        mDelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDelPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mDelPaint.setColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Draws the view through a software layer on API 11 and later, the layer that the
            // CLEAR rectangles in onDraw act on.
            this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Must be set before setOp, setBrushWidth or any touch in a brush mode, since those call
     * brushView without a null check.
     */
    public void setBrushView(BrushView bView) {
        this.brushView = bView;
    }

    // Sets the bitmap of this view
    public void setBitmap(Bitmap bm) {
        // Draws the source into a fresh transparent ARGB_8888 bitmap, so the result is mutable and
        // has an alpha channel whatever the source's config was.
        Bitmap tmp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        tmp.eraseColor(Color.TRANSPARENT);
        Canvas tc = new Canvas(tmp);
        tc.drawBitmap(bm, 0, 0, null);
        mBitmap = tmp;

        // Keep a copy of original image
        oldBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Resets the matrix to identity and computes the aspect ratio for the new image.
        initBitmap();
    }

    private void initBitmap() {
        bmMatrix = new Matrix();

        // Width over height; a 1200x800 image gives 1.5, which centerImage treats as landscape.
        bmRatio = (float) mBitmap.getWidth() / mBitmap.getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Applies any pending reset, then scales around the pinch focus, translates by the pan, draws
     * the image and saves the canvas size and clip rectangle that touch conversion relies on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.drawColor(Color.TRANSPARENT);

        // opReset calls invalidate itself, so a second draw follows with the new scale and
        // position.
        if (mOp == OP_RESET) {
            this.opReset(canvas);
        }

        // centerImage can set a scale outside the limits: a 5000 pixel wide image in a 400 pixel
        // view gives 0.08, which is raised to 0.1 here.
        if (mScaleFactor < MIN_SCALE) mScaleFactor = MIN_SCALE;
        if (mScaleFactor > MAX_SCALE) mScaleFactor = MAX_SCALE;

        canvas.scale(mScaleFactor, mScaleFactor, zoomFocusX, zoomFocusY);
        // The translate is scaled by the canvas, so dividing keeps the pan in screen pixels: posx
        // 100 at scale 2 translates 50 image units, which is 100 pixels on screen.
        canvasx = posx / mScaleFactor;
        canvasy = posy / mScaleFactor;
        canvas.translate(canvasx, canvasy); // Uses modified posx and posy for dragging

        // Draw image
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, bmMatrix, mBitmapPaint);
        }

        // Canvas size, used in OP_MOVE to keep the image from being dragged too far
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();

        // Visible canvas area, used for screen/canvas coordinate conversion
        canvasRect = canvas.getClipBounds();

        // The clip bounds are already in image coordinates; at scale 2 with no pan and focus 0, an
        // 800x1200 view gives 0,0 to 400,600.
        float y1 = canvasRect.top;
        float x1 = canvasRect.left;
        float x2 = canvasRect.right;
        float y2 = canvasRect.bottom;

        // Draw transparent rects around the image
        // Top rect
        canvas.drawRect(x1, y1, x2, 0, mDelPaint);
        // Right Rect
        canvas.drawRect(mBitmap.getWidth(), 0, x2, y2, mDelPaint);
        // Bottom rect
        canvas.drawRect(x1, mBitmap.getHeight(), x2, y2, mDelPaint);
        // Left rect
        canvas.drawRect(x1, y1, 0, y2, mDelPaint);

        // Pops the save made at the start, so the scale and translate do not carry into
        // super.onDraw.
        canvas.restore(); // Important when zooming
        super.onDraw(canvas);
    }

    // Resets position and zoom focus, fitting images larger than the view
    public void centerImage() {
        // Pan goes back to zero, so the image starts at the view's top-left corner.
        posx = 0;
        posy = 0;

        // Only images larger than the view change the scale. A 2000x1000 image in a 1000x1600 view
        // has ratio 2 and gets 0.5; a 1000x3000 image in a 1080x1920 view gets 1920/3000 = 0.64.
        if (mBitmap.getHeight() > getHeight() || mBitmap.getWidth() > getWidth()) {
            // Image is too big for screen, fit landscape images to width, others to height
            if (bmRatio > 1) {
                mScaleFactor = (float) getWidth() / mBitmap.getWidth();
            } else {
                mScaleFactor = (float) getHeight() / mBitmap.getHeight();
            }
        }

        // A focus at the origin makes the scale pivot on the top-left corner, where the pan has
        // just been reset to.
        zoomFocusX = 0;
        zoomFocusY = 0;
    }

    /**
     * Stores the mode and sets up the brush view for it; passing OP_RESET makes the next draw
     * reset the image and history.
     */
    public void setOp(int op) {
        this.mOp = op;

        switch (op) {
            case OP_ERASE:
            case OP_REDRAW:
                this.showBrush();
                brushView.setColor(Color.GREEN);
                brushView.setShape(BrushView.Shape.CIRCLE);
                // Sends the current width to both paints and to the brush view again.
                setBrushWidth(brushWidth);
                break;
            case OP_RECT:
                // The square brush stays hidden until opRect shows it on touch down.
                this.hideBrush();
                brushView.setColor(Color.GREEN);
                brushView.setShape(BrushView.Shape.SQUARE);
                break;
            case OP_AUTO:
                this.showBrush();
                brushView.setColor(Color.GREEN);
                brushView.setShape(BrushView.Shape.PLUS);
                setBrushWidth(brushWidth);
                break;
            // Shows the hint at most once, then falls through to default to hide the brush.
            case OP_MOVE:
                if (!showZoomHint) {
                    Toast.makeText(getContext(), this.getResources().getString(R.string.zoomhint), Toast.LENGTH_LONG).show();
                    showZoomHint = true;
                }
            default:
                this.hideBrush();
        }

        this.invalidate();
    }

    public int getOp() {
        return mOp;
    }

    /***********************************************************************
     * Edit operations
     ***********************************************************************/

    private void opReset(Canvas canvas) {
        // OP_NONE stops the next draws from resetting again.
        mOp = OP_NONE;
        mScaleFactor = 1;

        mPathList = new ArrayList<>();
        // Both stacks are emptied, and the listener is then told 0 and 0.
        history.removeAllElements();
        historyRedo.removeAllElements();
        this.announceHistory();
        initBitmap();
        // setBitmap copies oldBitmap into a new mBitmap, replaces oldBitmap with a copy of that,
        // and runs initBitmap again.
        setBitmap(oldBitmap);
        // Fits the restored image to the view, then asks for a draw at the new scale.
        centerImage();
        invalidate();
    }

    private void opMove(int action, MotionEvent ev) {
        // Runs while a pointer is down, and for the lift, whose pointer onTouch has already cleared.
        // The image position is the position at touch down plus the finger's travel since then.
        if (mActivePointerId != INVALID_POINTER_ID || action == MotionEvent.ACTION_UP) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    dx = ev.getX();
                    dy = ev.getY();
                    oldPosx = posx;
                    oldPosy = posy;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Down at (200,300) with the pan at (50,0), then a move to (260,280), gives a
                    // pan of (110,-20).
                    posx = oldPosx + ev.getX() - dx;
                    posy = oldPosy + ev.getY() - dy;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // Update final position for this event
                    posx = oldPosx + ev.getX() - dx;
                    posy = oldPosy + ev.getY() - dy;
                    // Keep posx and posy within set boundaries
                    if (posx > canvasWidth) posx = canvasWidth;
                    if (posy > canvasHeight) posy = canvasHeight;
                    invalidate();
                    break;
            }
        }
    }

    // For this operation, brush x,y refer to the *screen* pos, not the canvas pos
    private void opRect(int action, PointF coord) {
        // onTouch has already converted the touch to image coordinates; converting back gives the
        // screen point the square brush is drawn at.
        PointF bpos = this.convertCanvasCoordToScreen(coord);
        float x = bpos.x;
        float y = bpos.y;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                brushView.resetSquare();
                this.showBrush();

                // Starts a new square at this screen point and passes this view's size along with
                // it.
                brushView.setStartSquare(x, y, this.getWidth(), this.getHeight());
                break;
            case MotionEvent.ACTION_MOVE:
                brushView.setEndSquare(x, y);
                brushView.invalidate();
                this.invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the square as it stands and falls through to apply it
                // like a lift.
                brushView.setEndSquare(x, y);
                brushView.invalidate();
                // Fall through intended
            case MotionEvent.ACTION_UP:
                // The square is in screen coordinates, so it is converted to image coordinates
                // before being cleared and stored; the stored rectangle is what undo and redo
                // replay.
                RectF rect = this.convertScreenRectFtoCanvas(brushView.getSquare());

                this.applySquare(rect);
                this.addHistory(EditAction.ActionType.ERASE_SQUARE, rect);

                this.hideBrush();
                break;
        }
    }

    private void opErase(int action, PointF coord) {
        // The brush point sits brushOffset screen pixels above the finger, and the path is built
        // in image coordinates.
        PointF c = this.getBrushCoord(coord);
        float x = c.x;
        float y = c.y;

        setBrushPos(c.x, c.y);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                path = new ErasePath();
                path.setPaint(new Paint(mErasePaint)); // Prevents unwanted style change for path
                path.actionType = EditAction.ActionType.ERASE_PATH;
                path.moveTo(x, y);
                // The same path object goes into the history on lift, so undo can find it and
                // remove it here.
                mPathList.add(path);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                // Draws the whole path again on each move; CLEAR on pixels that are already
                // cleared changes nothing, so repeating earlier segments does no harm.
                this.applyErasePath();
                this.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Fall through intended
            case MotionEvent.ACTION_CANCEL:
                // Lift and cancel both record the finished stroke and empty the redo stack.
                this.addHistory(EditAction.ActionType.ERASE_PATH, null, path);
                break;
        }
    }

    private void opRedraw(int action, PointF coord) {
        // Same gesture handling as opErase, except that the stroke paints original pixels back
        // instead of clearing them.
        PointF c = this.getBrushCoord(coord);
        float x = c.x;
        float y = c.y;

        setBrushPos(c.x, c.y);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                path = new ErasePath();
                path.setPaint(new Paint(mRedrawPaint)); // Prevents unwanted style change for path
                path.actionType = EditAction.ActionType.REDRAW_PATH;
                path.moveTo(x, y);
                mPathList.add(path);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                // Each move paints the whole path white and then lays the original image over
                // every opaque pixel of mBitmap.
                this.applyRedrawPath();
                this.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Fall through intended
            case MotionEvent.ACTION_CANCEL:
                this.addHistory(EditAction.ActionType.REDRAW_PATH, null, path);
                break;
        }
    }

    /**
     * Used both for live rectangle erases and for replay during undo and redo.
     */
    private void applySquare(RectF square) {
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawRect(square, mDelPaint);
        this.invalidate();
    }

    private void applyErasePath() {
        this.applyErasePath(path);
    }

    /**
     * Uses the paint copied into the path when it was created, so the stroke keeps the width it
     * was drawn with.
     */
    private void applyErasePath(ErasePath path) {
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawPath(path, path.getPaint());
    }

    private void applyRedrawPath() {
        this.applyRedrawPath(path);
    }

    /**
     * A pixel erased earlier that lies under the stroke becomes opaque white and then takes its
     * original color; an erased pixel outside the stroke stays transparent.
     */
    private void applyRedrawPath(ErasePath path) {
        Canvas canvas = new Canvas(mBitmap);
        // Path's redraw paint fills the path with opaque white
        canvas.drawPath(path, path.getPaint());
        // Only draws where the canvas is not transparent
        canvas.drawBitmap(oldBitmap, bmMatrix, mBitmapRedrawPaint);
    }

    /**
     * Nothing is erased until the finger lifts or the gesture is cancelled; the fill then starts
     * under the brush's center, not under the finger.
     */
    private void opAuto(int action, PointF coord) {

        PointF c = this.getBrushCoord(coord);

        setBrushPos(c.x, c.y);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Stay still
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The brush center is a screen point, so it is converted back to image coordinates
                // for the fill.
                PointF center = this.convertScreenCoordToCanvas(brushView.getCenterPoint());
                autoErase(center.x, center.y);
                break;
        }
    }

    /***********************************************************************************************
     *
     * @param coord: the coord for this point on the canvas, not the actual screen coord
     * @return the adjusted position for the brush
     * In all instances of (brushing), the coord will be the *canvas* coord, as seen
     * in opErase() and opRedraw()
     *
     **********************************************************************************************/
    private PointF getBrushCoord(PointF coord) {
        PointF p = new PointF();
        p.x = coord.x;
        // The offset is divided by the scale so it stays the same on screen: offset 100 at scale 2
        // moves the point 50 image units up.
        p.y = coord.y - (brushOffset / mScaleFactor);
        return p;
    }

    private void showBrush() {
        // Safe to call before setBrushView, unlike the setters that use brushView directly.
        if (brushView != null) {
            brushView.setVisibility(View.VISIBLE);
        }
    }

    private void hideBrush() {
        if (brushView != null) {
            brushView.setVisibility(View.INVISIBLE);
        }
    }

    // Also updates the paints and the brush view
    public void setBrushWidth(float width) {
        // Only paths started after this call take the new width, since each path keeps its own
        // paint copy.
        brushWidth = width;
        mErasePaint.setStrokeWidth(brushWidth);
        mRedrawPaint.setStrokeWidth(brushWidth);
        brushView.setWidth(width);
        this.invalidate();
    }

    public float getBrushWidth() {
        return brushWidth;
    }

    /**
     * Takes effect at the next brush coordinate that is computed.
     */
    public void setBrushOffset(float offset) {
        brushOffset = offset;
        this.invalidate();
    }

    public float getBrushOffset() {
        return brushOffset;
    }

    /**
     * compareColor reads this at the next auto erase.
     */
    public void setAutoTolerance(float tol) {
        this.tolerance = tol;
    }

    public float getAutoTolerance() {
        return tolerance;
    }

    // Always refers to the canvas position.
    // As an example, clicking on the canvas's absolute origin will always
    // pass 0, 0 even after zooming. You're dealing with the canvas, not the screen
    private void setBrushPos(float x, float y) {
        // In auto mode the brush keeps its unscaled size; in the other modes it grows and shrinks
        // with the zoom.
        if (mOp == OP_AUTO) {
            // Do not scale brush width for auto
            brushView.setWidth(brushWidth);
        } else {
            brushView.setWidth(brushWidth * mScaleFactor);
        }

        // Convert canvasCoord to screen
        PointF bpos = this.convertCanvasCoordToScreen(new PointF(x, y));
        // Moves the brush view's top-left corner half the scaled width up and left, so its center
        // lies on the converted point.
        brushView.setX(bpos.x - ((brushWidth * mScaleFactor) / 2));
        brushView.setY(bpos.y - ((brushWidth * mScaleFactor) / 2));
    }

    /***********************************************************************************************
     *
     * @param coord: the screen coordinate we want to convert to canvas coord
     * @return the new coordinate
     *
     * The screen's absolute O coord is dependant of zoom level and canvas rect
     *
     **********************************************************************************************/
    private PointF convertScreenCoordToCanvas(PointF coord) {
        // At scale 2 with canvasRect.left 100, screen x 300 maps to 300 / 2 + 100 = 250 in image
        // coordinates.
        PointF point = new PointF();
        point.x = coord.x / mScaleFactor + canvasRect.left;
        point.y = coord.y / mScaleFactor + canvasRect.top;
        return point;
    }

    /***********************************************************************************************
     *
     * @param coord: the canvas coordinate we want to convert to screen coord
     * @return the new coordinate
     *
     * The screen's absolute O coord is dependant of zoom level and canvas rect
     *
     **********************************************************************************************/
    private PointF convertCanvasCoordToScreen(PointF coord) {
        // Inverse of convertScreenCoordToCanvas: image x 250 with left 100 at scale 2 gives (250 -
        // 100) * 2 = 300.
        PointF point = new PointF();
        point.x = (coord.x - canvasRect.left) * mScaleFactor;
        point.y = (coord.y - canvasRect.top) * mScaleFactor;
        return point;
    }

    private RectF convertScreenRectFtoCanvas(RectF rect) {
        // Converts each corner separately; the scale is always positive, so left stays left of
        // right.
        PointF leftTop = this.convertScreenCoordToCanvas(new PointF(rect.left, rect.top));
        PointF rightBottom = this.convertScreenCoordToCanvas(new PointF(rect.right, rect.bottom));

        return new RectF(leftTop.x, leftTop.y, rightBottom.x, rightBottom.y);
    }

    /***********************************************************************
     * Touch interface
     ***********************************************************************/

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction keeps the pointer-index bits, so a second finger's POINTER_DOWN or POINTER_UP
        // values match no case in the handlers below.
        final int action = event.getAction();

        // The detector sees every event first, whatever the mode, so pinching works while erasing
        // as well.
        mScaleDetector.onTouchEvent(event);

        // Handle touch coord stuff
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mActivePointerId = event.getPointerId(0);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Find the pointer index for the active pointer id for this event
                event.findPointerIndex(mActivePointerId);
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Clearing the pointer on lift is why opMove lets ACTION_UP through without an
                // active pointer.
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }
        }

        // mOp holds one value, so at most one handler runs; each handler except opMove gets the
        // touch converted with the clip rectangle from the last draw.
        if (mOp == OP_MOVE) {
            this.opMove(action, event);
        }
        if (mOp == OP_RECT) {
            this.opRect(action, this.convertScreenCoordToCanvas(new PointF(event.getX(), event.getY())));
        }
        if (mOp == OP_ERASE) {
            this.opErase(action, this.convertScreenCoordToCanvas(new PointF(event.getX(), event.getY())));
        }
        if (mOp == OP_REDRAW) {
            this.opRedraw(action, this.convertScreenCoordToCanvas(new PointF(event.getX(), event.getY())));
        }
        if (mOp == OP_AUTO) {
            this.opAuto(action, this.convertScreenCoordToCanvas(new PointF(event.getX(), event.getY())));
        }

        // Returning false leaves the event unconsumed, so the view's own onTouchEvent also
        // receives it.
        return false;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is the change since its last callback, so it is multiplied in:
            // 4.5 times 1.2 gives 5.4, which is then clamped to 5.
            mScaleFactor *= detector.getScaleFactor();
            zoomFocusX = detector.getFocusX();
            zoomFocusY = detector.getFocusY();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE));

            invalidate();
            return true;
        }
    }

    /***********************************************************************
     * Automatic erase
     ***********************************************************************/

    private void autoErase(float x, float y) {
        // Taps outside the image, in image coordinates, do nothing.
        if (x > mBitmap.getWidth() || y > mBitmap.getHeight() || x < 0 || y < 0) return;

        float[] values = new float[9];
        // bmMatrix stays identity after initBitmap, so the translation is zero and the start point
        // equals the tap point.
        bmMatrix.getValues(values);
        float transx = values[Matrix.MTRANS_X];
        float transy = values[Matrix.MTRANS_Y];

        float startx = x - transx;
        float starty = y - transy;

        // Start location is outside of the bitmap, or rounds to a pixel past its last column or row
        if (Math.round(startx) >= mBitmap.getWidth() || startx < 0 || Math.round(starty) >= mBitmap.getHeight() || starty < 0)
            return;
        // A new list for each auto erase, so each history entry owns its own points.
        targetPoints = new Vector<>();
        // Find color of pixel at tapped location
        int color = mBitmap.getPixel(Math.round(startx), Math.round(starty));

        // Replaces the connected region of similar color with transparent pixels, recording each
        // cleared pixel in targetPoints.
        this.floodFill(mBitmap, new Point(Math.round(startx), Math.round(starty)), color, Color.TRANSPARENT);
        // An entry is added even when nothing changed, for example an empty point list after a tap
        // on a pixel that is already transparent.
        this.addHistory(EditAction.ActionType.ERASE_POINTS, targetPoints, null);

        this.invalidate();
    }

    private boolean isTransparent(int color) {
        // True only for the int 0; a pixel with alpha 0 but nonzero RGB is not treated as
        // transparent here.
        return Color.red(color) == 0
                && Color.green(color) == 0
                && Color.blue(color) == 0
                && Color.alpha(color) == 0;
    }

    /**
     * A queue-based scanline fill: each seed pixel is walked west and then east along its row,
     * clearing matching pixels and queueing matching neighbours above and below. Cleared pixels
     * become 0, which compareColor never matches, so no pixel is cleared twice.
     */
    private void floodFill(Bitmap bmp, Point pt, int targetColor, int replacementColor) {
        long time = System.currentTimeMillis();
        if (this.isTransparent(targetColor)) return;

        Queue<Point> q = new LinkedList<>();
        q.add(pt);
        // Step of one pixel toward the neighbour rows and columns.
        int offset = 1;
        while (q.size() > 0) {
            Point n = q.poll();
            // The same seed can be queued several times, and an earlier row walk may already have
            // cleared it.
            if (!this.compareColor(bmp.getPixel(n.x, n.y), targetColor))
                continue;

            // The west walk starts on n itself and the east walk one pixel to its right, so the
            // seed's row is covered once.
            Point w = n, e = new Point(n.x + offset, n.y);
            // Each walk runs to the bitmap's edge, x = 0 and x = width - 1 included; the bound is
            // tested before getPixel, which keeps it inside the bitmap.
            while ((w.x >= 0) && (this.compareColor(bmp.getPixel(w.x, w.y), targetColor))) {
                bmp.setPixel(w.x, w.y, replacementColor);
                targetPoints.add(new Point(w.x, w.y));

                if ((w.y > 0) && (this.compareColor(bmp.getPixel(w.x, w.y - offset), targetColor)))
                    q.add(new Point(w.x, w.y - offset));
                if ((w.y < bmp.getHeight() - offset) && (this.compareColor(bmp.getPixel(w.x, w.y + offset), targetColor)))
                    q.add(new Point(w.x, w.y + offset));
                w.x--;

                // After five seconds the fill stops where it is; the pixels cleared so far stay
                // cleared and are still recorded.
                if (System.currentTimeMillis() - time > 5000) return;
            }
            while ((e.x < bmp.getWidth()) && (this.compareColor(bmp.getPixel(e.x, e.y), targetColor))) {
                bmp.setPixel(e.x, e.y, replacementColor);
                targetPoints.add(new Point(e.x, e.y));

                if ((e.y > 0) && (this.compareColor(bmp.getPixel(e.x, e.y - offset), targetColor)))
                    q.add(new Point(e.x, e.y - offset));
                if ((e.y < bmp.getHeight() - offset) && (this.compareColor(bmp.getPixel(e.x, e.y + offset), targetColor)))
                    q.add(new Point(e.x, e.y + offset));
                e.x++;

                if (System.currentTimeMillis() - time > 5000) return;
            }
        }
    }

    private boolean compareColor(int color1, int color2) {
        // Zero never matches, which keeps transparent seeds and cleared pixels out of the fill.
        if (color1 == 0 || color2 == 0) return false;

        boolean result = true;
        if (color1 != color2) {
            int diffRed = Math.abs(Color.red(color1) - Color.red(color2));
            int diffGreen = Math.abs(Color.green(color1) - Color.green(color2));
            int diffBlue = Math.abs(Color.blue(color1) - Color.blue(color2));
            int diffAlpha = Math.abs(Color.alpha(color1) - Color.alpha(color2));

            // With tolerance 25, red 0x80 against 0x90 differs by 16 and matches, while a 30
            // difference in any one channel fails.
            result = (diffRed <= tolerance && diffGreen <= tolerance
                    && diffBlue <= tolerance && diffAlpha <= tolerance);
        }

        return result;
    }

    /***********************************************************************
     * Edit history
     ***********************************************************************/

    private void addHistory(EditAction.ActionType actionType, Vector<Point> targetPoints, ErasePath path) {
        // Any new action empties the redo stack and notifies the listener.
        EditAction action = new EditAction(actionType);

        // Only the field that matches the type is set on the action.
        if (actionType == EditAction.ActionType.ERASE_PATH || actionType == EditAction.ActionType.REDRAW_PATH)
            action.setPath(path);
        else if (actionType == EditAction.ActionType.ERASE_POINTS)
            action.setErasePoints(targetPoints);

        history.add(action);
        if (historyRedo.size() > 0) {
            historyRedo.removeAllElements();
        }
        this.announceHistory();
    }

    private void addHistory(EditAction.ActionType actionType, RectF square) {
        // Rectangle erases are recorded through this overload, with the rectangle in image
        // coordinates.
        EditAction action = new EditAction(actionType);

        if (actionType == EditAction.ActionType.ERASE_SQUARE)
            action.setSquare(square);

        history.add(action);
        if (historyRedo.size() > 0) {
            historyRedo.removeAllElements();
        }
        this.announceHistory();
    }

    public void restoreHistory() {
        // Undo moves the newest action onto the redo stack before restoring the bitmap.
        if (history.size() == 0) return;

        EditAction toRestore = history.lastElement();
        history.remove(toRestore);
        historyRedo.add(toRestore);

        // Strokes and rectangles are undone by rebuilding the bitmap from the original and
        // replaying the history that remains.
        if (toRestore.type == EditAction.ActionType.ERASE_PATH || toRestore.type == EditAction.ActionType.REDRAW_PATH) {
            mPathList.remove(toRestore.getPath());
            this.restorePaths();
        }
        // A flood fill is undone by copying the original color back into each pixel it cleared.
        if (toRestore.type == EditAction.ActionType.ERASE_POINTS) {
            Vector<Point> pointToRestore = toRestore.getErasePoints();
            this.restorePoints(pointToRestore);
        }
        if (toRestore.type == EditAction.ActionType.ERASE_SQUARE) {
            this.restorePaths();
        }

        this.announceHistory();
        this.invalidate();
    }

    public void restorePoints(Vector<Point> pointToRestore) {
        for (int i = 0; i < pointToRestore.size(); i++) {
            // Relies on oldBitmap having mBitmap's size, which setBitmap ensures by copying one
            // from the other.
            int col = oldBitmap.getPixel(pointToRestore.get(i).x, pointToRestore.get(i).y);
            mBitmap.setPixel(pointToRestore.get(i).x, pointToRestore.get(i).y, col);
        }
    }

    /**
     * Used by history replay and by redo to clear the stored fill pixels again.
     */
    public void erasePoints(Vector<Point> pointToErase) {
        for (int i = 0; i < pointToErase.size(); i++) {
            mBitmap.setPixel(pointToErase.get(i).x, pointToErase.get(i).y, Color.TRANSPARENT);
        }
    }

    // Rebuilds the bitmap from the original image by replaying the history
    private void restorePaths() {
        // Starts from a fresh mutable copy of the original, then applies the actions oldest first,
        // so a later redraw can bring back pixels that an earlier erase cleared.
        mBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);

        for (EditAction act : history) {
            if (act.type == EditAction.ActionType.REDRAW_PATH) {
                this.applyRedrawPath(act.getPath());
            } else if (act.type == EditAction.ActionType.ERASE_PATH) {
                this.applyErasePath(act.getPath());
            } else if (act.type == EditAction.ActionType.ERASE_POINTS) {
                this.erasePoints(act.getErasePoints());
            } else if (act.type == EditAction.ActionType.ERASE_SQUARE) {
                this.applySquare(act.getSquare());
            }
        }
    }

    /**
     * Redo applies only the one action to the current bitmap, since the bitmap already matches the
     * remaining history.
     */
    public void redoHistory() {
        if (historyRedo.size() == 0) return;

        EditAction toRedo = historyRedo.lastElement();
        historyRedo.remove(toRedo);
        history.add(toRedo);

        if (toRedo.type == EditAction.ActionType.ERASE_PATH) {
            mPathList.add(toRedo.getPath());
            this.applyErasePath(toRedo.getPath());
        }
        if (toRedo.type == EditAction.ActionType.REDRAW_PATH) {
            mPathList.add(toRedo.getPath());
            this.applyRedrawPath(toRedo.getPath());
        }
        if (toRedo.type == EditAction.ActionType.ERASE_POINTS) {
            this.erasePoints(toRedo.getErasePoints());
        }
        if (toRedo.type == EditAction.ActionType.ERASE_SQUARE) {
            this.applySquare(toRedo.getSquare());
        }

        this.announceHistory();
        this.invalidate();
    }

    private void announceHistory() {
        if (mHistoryListener != null) {
            // Reports both stack sizes; after two edits and one undo the listener gets 1 and 1.
            mHistoryListener.onHistoryChange(history.size(), historyRedo.size());
        }
    }

    /**
     * Pass null to stop the notifications; announceHistory skips a null listener.
     */
    public void setHistoryListener(HistoryListener listener) {
        mHistoryListener = listener;
    }

    /**
     * Gets the undo and redo depths after every change to either stack.
     */
    public interface HistoryListener {
        void onHistoryChange(int historyLen, int redoLen);
    }
}
