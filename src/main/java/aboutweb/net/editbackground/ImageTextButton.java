/*
 * Builds a clickable row from an inflated icon and caption, read once from XML attributes in the
 * two-argument constructor. When toggling is enabled, each finger lift flips a bold caption and a
 * grey underline drawn in onDraw, then calls the registered click listener. The toggle methods
 * rely on the views that constructor finds.
 */
package aboutweb.net.editbackground;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This class defines the appearance of a button with an image and a text
 * It can be toggle on or off to change the underline
 */
public class ImageTextButton extends LinearLayout implements View.OnTouchListener {

    private View.OnClickListener listener;
    private Drawable mBtnImage;
    private boolean toggle, isToggle, drawLine;
    private TextView textView;
    private ImageView imgView;
    private String mTitleText;

    private float lineThickness;

    private Paint linePaint;

    /**
     * Adds no children and sets up no paint; only the attribute-based constructor below does that.
     */
    public ImageTextButton(Context context) {
        super(context);
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup myView = (ViewGroup)inflater.inflate(R.layout.image_text_button, null);
        addView(myView);

        //get resources and a typed array declared in attrs.xml
        int titleSize;
        // The text size defaults to 10 px.
        final TypedArray a = context
                .getTheme()
                .obtainStyledAttributes(attrs, R.styleable.ImageTextButton, 0, 0);

        try {
            int imageResId = a.getResourceId(R.styleable.ImageTextButton_image, 0);
            // getDimensionPixelSize turns a dp or sp attribute into whole pixels.
            titleSize = a.getDimensionPixelSize(R.styleable.ImageTextButton_titleSize, 10);
            mBtnImage = ContextCompat.getDrawable(context, imageResId);
            mTitleText = a.getString(R.styleable.ImageTextButton_title);
        } finally{
            //the Typedarray should be recycled after use
            a.recycle();
        }

        imgView = findViewById(R.id.btn_image);
        imgView.setImageDrawable(mBtnImage);
        textView = findViewById(R.id.btn_text);
        textView.setText(mTitleText);
        // Given in raw pixels because titleSize is already converted, so it is not scaled a second
        // time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        setClickable(true);
        setOnTouchListener(this);

        //set the line under to be drawn
        linePaint = new Paint();
        // Four units times Global.getDensity(context): a value of 2 gives an 8 px line.
        lineThickness = 4 * Global.getDensity(context);
        linePaint.setStrokeWidth(lineThickness);
        linePaint.setColor(Color.LTGRAY);
        // A LinearLayout skips onDraw by default; clearing this flag lets the underline be drawn.
        setWillNotDraw(false);
    }

    public void setClickListener(View.OnClickListener listener){
        this.listener = listener;

    }

    // Draw the underline under the text
    @Override
    public void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // If the toggle is set, draw the line
        if (drawLine) {
            // Integer division before the float: width 402 gives startX 100 and stopX 302, the
            // middle half of the view.
            float startX = getWidth() / 4;
            float stopX = getWidth() - startX;
            // The stroke is centred on this y, so raising it one thickness keeps it inside: height
            // 100 and thickness 8 give y 92, covering 88 to 96.
            float stopY = getHeight() - lineThickness;
            canvas.drawLine(startX, stopY, stopX, stopY, linePaint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        // Down and move events return false, so the view's own touch handling still sees them and
        // tracks the press.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Flips state only while toggling is enabled; setToggleOn and setToggleOff check
            // isToggle again.
            if (isToggle) {
                if (toggle) {
                    setToggleOff();
                } else {
                    setToggleOn();
                }
            }

            // Runs after the flip and receives this view.
            if (null != listener) {
                listener.onClick(this);
            }

            //forward touch event
            result = super.onTouchEvent(event);

        }
        // On a lift this is the result of super.onTouchEvent, true for a clickable view, so the
        // dispatcher does not pass the same event to onTouchEvent again.
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // For toggling status of underline
    public void setEnableToggle(boolean enable){
        // Disabling leaves the current underline and typeface as they are; the toggle methods then
        // do nothing.
        this.isToggle = enable;
    }

    /**
     * toggle and drawLine always change together; invalidate makes onDraw add or drop the
     * underline.
     */
    public void setToggleOn(){
        if(isToggle) {
            toggle = true;
            drawLine = true;
            // A null family with BOLD selects the default typeface in bold.
            textView.setTypeface(null, Typeface.BOLD);
            invalidate();
        }
    }

    public void setToggleOff(){
        if(isToggle) {
            toggle = false;
            drawLine = false;
            textView.setTypeface(null, Typeface.NORMAL);
            invalidate();
        }
    }
}
