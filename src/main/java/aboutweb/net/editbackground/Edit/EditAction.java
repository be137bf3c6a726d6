/*
 * Holds one editing step: the type is fixed when it is built, and the setters store a path, a
 * vector of points or a rectangle as given. Nothing checks the payload against the type, and
 * payloads never set stay null.
 */
package aboutweb.net.editbackground.Edit;

import android.graphics.Point;
import android.graphics.RectF;

import java.util.Vector;

/**
 * Class that defines each Editing Action
 */

public class EditAction {
    public enum ActionType {ERASE_PATH, ERASE_POINTS, REDRAW_PATH, ERASE_SQUARE};
    private ErasePath path;
    private Vector<Point> erasePoints;
    private RectF square;
    /**
     * Public and not final, so callers can change the type later without touching the stored
     * payload.
     */
    public ActionType type;

    public EditAction(ActionType type){
        this.type = type;
    }

    public void setPath(ErasePath path){
        this.path = path;
    }

    public ErasePath getPath(){
        return path;
    }

    public void setErasePoints(Vector<Point> erasePoints){
        this.erasePoints = erasePoints;
    }

    public Vector<Point> getErasePoints(){
        return erasePoints;
    }

    public void setSquare(RectF square){
        this.square = square;
    }

    public RectF getSquare(){
        return square;
    }

}
