/*
 * Helpers shared by the screen tests. draw lets the main looper run for 20 ms, then renders the
 * window's decor view into a new bitmap. touch sends one MotionEvent to the decor view and then
 * draws, and tap, tapAt and drag build gestures from touch. Because each event is followed by a
 * draw, layout and posted work run between events as they would on a device. writePicture makes
 * PNG pictures of known colours, and near compares a pixel with a colour within a tolerance.
 */
package aboutweb.net.editbackground;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

/** Drives a screen as a user does: touches on the window, one drawn frame after each. */
final class TestScreen {

    /**
     * BLUE and YELLOW differ by far more than near's tolerance in every channel, so near never
     * confuses them.
     */
    static final int BLUE = Color.rgb(0, 0, 200);
    static final int YELLOW = Color.rgb(240, 200, 0);

    private TestScreen() {
    }

    /** Draws the window once, as the device would show it. */
    static Bitmap draw(Activity activity) {
        // Runs pending main-thread messages, including any due within the next 20 ms, before the
        // frame is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        View decor = activity.getWindow().getDecorView();
        // Needs a laid-out window: createBitmap rejects a zero width or height.
        Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(frame));
        return frame;
    }

    static void touch(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are window pixels because the event goes to the decor view. The down time
        // equals the event time.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        draw(activity);
    }

    /** A finger down and up at the middle of the view. */
    static void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The view's centre in window coordinates, so it hits whatever is drawn there.
        tapAt(activity, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    static void tapAt(Activity activity, float x, float y) {
        touch(activity, MotionEvent.ACTION_DOWN, x, y);
        touch(activity, MotionEvent.ACTION_UP, x, y);
    }

    static void drag(Activity activity, float x0, float y0, float x1, float y1) {
        touch(activity, MotionEvent.ACTION_DOWN, x0, y0);
        for (int step = 1; step <= 5; step++) {
            // Five equal steps: from x 2 to 58 the moves land at 13.2, 24.4, 35.6, 46.8 and 58.
            touch(activity, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * step / 5, y0 + (y1 - y0) * step / 5);
        }
        touch(activity, MotionEvent.ACTION_UP, x1, y1);
    }

    /** A picture of one colour with a square of another, written as PNG. */
    static void writePicture(OutputStream out, int width, int height, int color, int squareColor,
                             int squareLeft, int squareTop, int squareSide) throws IOException {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        Paint paint = new Paint();
        paint.setColor(squareColor);
        // drawRect excludes the right and bottom edges: a side of 20 from 20 fills pixels 20 to
        // 39.
        new Canvas(picture).drawRect(squareLeft, squareTop, squareLeft + squareSide, squareTop + squareSide, paint);
        // PNG keeps alpha, so a transparent base colour stays transparent when read back.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    static File writePicture(File file, int width, int height, int color, int squareColor) throws IOException {
        // The square starts at a quarter of each side and its side is a quarter of the width:
        // 100x100 gives 25 to 49, and 300x200 gives x 75 to 149 and y 50 to 124.
        writePicture(new FileOutputStream(file), width, height, color, squareColor, width / 4, height / 4, width / 4);
        return file;
    }

    static boolean near(int pixel, int color) {
        // Each channel must be within 11 and alpha above 240, so transparent or half-blended
        // pixels never match.
        return Math.abs(Color.red(pixel) - Color.red(color)) < 12
                && Math.abs(Color.green(pixel) - Color.green(color)) < 12
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 12
                && Color.alpha(pixel) > 240;
    }
}
