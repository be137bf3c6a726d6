package aboutweb.net.editbackground.Edit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Defines View for the Brush View
 */

public class BrushView extends ImageView {

    /**
     * SQUARE draws the selection rectangle; CIRCLE and PLUS draw the brush outline.
     */
    public enum Shape {CIRCLE, PLUS, SQUARE}

    private float strokeWidth;
    private float centerX, centerY;
    private float startX, startY;
    private Shape mShape;
    private float brushWidth;
    private float scale;
    private float x0, x1, y0, y1;

    private Paint brushPaint;

    public BrushView(final Context context) {
        super(context);
        init(context);
    }

    public BrushView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context){
        // Setup erase brush settings
        mShape = Shape.CIRCLE;
        // The default size is 10 px with a 2 px stroke. The view's size is only set by setWidth.
        brushWidth = 10;
        strokeWidth = 2;

        // Paint used to draw the brush outline
        brushPaint = new Paint();
        brushPaint.setStrokeWidth(strokeWidth);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setColor(Color.YELLOW);
        brushPaint.setAntiAlias(true);

    }

    /**
     * Set the square to be full screen
     * @param canvasWidth - width of canvas
     * @param canvasHeight - height of canvas
     * @param x - starting x position
     * @param y - starting y position
     */
    public void setStartSquare(final float x, final float y, final float canvasWidth,
                               final float canvasHeight){
        // Set size and location
        startX = x;
        startY = y;
        // Because setX and setY are overridden, this puts the view at (-strokeWidth,
        // -strokeWidth), which is (-2, -2). It needs layout params, so the view must already have
        // a parent.
        setX(0);
        setY(0);
        getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        requestLayout();
    }

    /**
     * Set the square's size
     * @param x - x position
     * @param y - y position
     */
    public void setEndSquare(final float x, final float y){
        // The corners are ordered so that x0 <= x1 and y0 <= y1 in any drag direction. For
        // example, start (50, 80) and end (20, 100) give x 20..50 and y 80..100.
        if (x <= startX){
            x0 = x;
            x1 = startX;
        } else {
            x0 = startX;
            x1 = x;
        }
        if (y <= startY){
            y0 = y;
            y1 = startY;
        } else {
            y0 = startY;
            y1 = y;
        }
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * setScale of brush relative to image
     * @param scale - float scale
     */
    public void setScale(final float scale){
        this.scale = scale;
    }

    /**
     * Set the width of brush
     * @param width - float width
     */
    public void setWidth(final float width){
        brushWidth = width;
        // The side is the brush width plus a stroke on each side, rounded up. For example, width
        // 10.5 gives ceil(14.5) = 15.
        getLayoutParams().width = (int)Math.ceil(strokeWidth*2 + width);
        getLayoutParams().height = (int)Math.ceil(strokeWidth*2 + width);
        requestLayout();
    }

    /**
     * Set the shape of brush
     * @param shape - enum shape
     */
    public void setShape(final Shape shape){
        mShape = shape;
        invalidate();
    }

    /**
     * Set the color of brush
     * @param color - int color
     */
    public void setColor(final int color){
        brushPaint.setColor(color);
        invalidate();
    }

    /**
     * Get the square coordinates
     * @return RectF - square
     */
    public RectF getSquare(){
        // A new RectF is returned on every call. The setters below store values as given, with no
        // reordering.
        return new RectF(x0, y0, x1, y1);
    }

    /**
     * Set the x0 position of square
     * @param x0 - x0
     */
    public void setX0(final float x0){
        this.x0 = x0;
    }

    /**
     * Set the y0 position of square
     * @param y0 - y0
     */
    public void setY0(final float y0){
        this.y0 = y0;
    }

    /**
     * Set the x1 position of square
     * @param x1 - x1
     */
    public void setX1(final float x1){
        this.x1 = x1;
    }

    /**
     * Set the y1 position of square
     * @param y1 - y1
     */
    public void setY1(final float y1){
        this.y1 = y1;
    }

    /**
     * Set all position parts of square to zero
     */
    public void resetSquare(){
        // This leaves an empty rectangle at the origin.
        x0 = y0 = x1 = y1 = 0;
    }


    @Override
    public void setX(final float x){
        // Shifting by strokeWidth cancels the stroke margin added in onDraw. The brush centre then
        // lands at x + brushWidth/2 in parent coordinates.
        super.setX(x - strokeWidth);
    }

    @Override
    public void setY(final float y){
        super.setY(y - strokeWidth);
    }

    /**
     * Get the center point of the brush
     * @return PointF - center point
     */
    public PointF getCenterPoint(){
        // centerX and centerY come from the last onDraw and are 0 before the first draw.
        return new PointF(getX()+ centerX, getY()+ centerY);
    }

    @Override
    protected void onDraw(final Canvas canvas){
        super.onDraw(canvas);
        final RectF rec = new RectF(canvas.getClipBounds());
        canvas.save();
        // With the clip at the origin and the defaults, this gives 2 + 10/2 = 7 on each axis.
        centerX = rec.left + strokeWidth + (brushWidth / 2);
        centerY = rec.top + strokeWidth + (brushWidth / 2);

        /*
        if CIRCLE, draw a circle
         */
        if (mShape == Shape.CIRCLE) {
            canvas.drawCircle(centerX, centerY, brushWidth / 2, brushPaint);
        }

        /*
        if PLUS, draw a plus
         */
        if (mShape == Shape.PLUS){
            // The arm sizes are fixed regardless of brushWidth: 50 px arms leave a 4 px gap across
            // the centre.
            float lineOffset = 2;
            float lineLength = 50;

            //top line
            canvas.drawLine(centerX, centerY - lineOffset, centerX, centerY
                    - lineLength - lineOffset, brushPaint);

            //right line
            canvas.drawLine(centerX + lineOffset, centerY, centerX + lineOffset + lineLength,
                    centerY, brushPaint);

            //bottom line
            canvas.drawLine(centerX, centerY + lineOffset, centerX, centerY + lineOffset
                    + lineLength, brushPaint);

            //left line
            canvas.drawLine(centerX - lineOffset, centerY, centerX - lineOffset - lineLength,
                    centerY, brushPaint);
        }

        /*
        If SQUARE, draw a square
         */
        if (mShape == Shape.SQUARE){
            // A copy is used so the fill and alpha do not change the outline paint used by the
            // other shapes. Alpha 100 of 255 is about 39% opacity.
            Paint p = new Paint(brushPaint);
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setAlpha(100);
            canvas.drawRect(x0, y0, x1, y1, p);
        }

        canvas.restore();

    }
}
