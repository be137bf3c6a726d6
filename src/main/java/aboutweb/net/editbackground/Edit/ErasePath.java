/*
 * A Path that also carries the Paint to draw it with and a public action tag; the paint stays null
 * until setPaint is called.
 */
package aboutweb.net.editbackground.Edit;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * Class that defines a path for the ErasePath
 */

public class ErasePath extends Path {

    public EditAction.ActionType actionType;
    private Paint mPaint;

    public ErasePath(){
        super();
    }

    public void setPaint(final Paint paint){
        mPaint = paint;
    }

    public Paint getPaint(){
        return mPaint;
    }
}
