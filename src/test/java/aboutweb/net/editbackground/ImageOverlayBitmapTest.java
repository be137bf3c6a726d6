/*
 * Drives the cut-out editor with real touches: eraser, auto, redraw, rect, move with pinch zoom,
 * undo and redo, the reset dialog, prev and next. Each test writes a small PNG into app-private
 * storage as "picked" and opens the editor with the same extras Start_Up sends. Results are read
 * from a drawn frame with TestScreen.near. A pixel that is no longer near its picture colour
 * counts as erased. The seek-bar checks pin the ranges that onProgressChanged maps to tool offset
 * and size.
 */
package aboutweb.net.editbackground;

import static aboutweb.net.editbackground.TestScreen.BLUE;
import static aboutweb.net.editbackground.TestScreen.YELLOW;
import static aboutweb.net.editbackground.TestScreen.drag;
import static aboutweb.net.editbackground.TestScreen.draw;
import static aboutweb.net.editbackground.TestScreen.near;
import static aboutweb.net.editbackground.TestScreen.tap;
import static aboutweb.net.editbackground.TestScreen.tapAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The editor as Start_Up opens it. Its picture sits at the screen's top-left at scale 1, so a
 * picture pixel is the same screen pixel; erased pixels show the window behind.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageOverlayBitmapTest {

    /**
     * Its blue is 15 below BLUE's, beyond near's tolerance of 12, so near tells the two apart.
     * Auto at tolerance 50 still treats them as alike, and at 0 it does not.
     */
    private static final int NEAR_BLUE = Color.rgb(0, 0, 215);

    /** A 60x60 blue picture with a yellow square from 20 to 40. */
    private ImageOverlayBitmap open() throws Exception {
        // drawRect excludes the right and bottom edges, so the square covers pixels 20 to 39 on
        // both axes.
        return open(60, 60, YELLOW, 20, 20, 20);
    }

    private ImageOverlayBitmap open(int width, int height, int squareColor, int left, int top, int side)
            throws Exception {
        // Written where openFileOutput puts it, the same place Start_Up copies a picked photo to.
        TestScreen.writePicture(RuntimeEnvironment.getApplication().openFileOutput("picked", 0),
                width, height, BLUE, squareColor, left, top, side);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageOverlayBitmap.class)
                .putExtra("isFromCrop", true).putExtra("bitmapFile", "picked");
        ImageOverlayBitmap editor = Robolectric.buildActivity(ImageOverlayBitmap.class, intent).setup().get();
        draw(editor);
        return editor;
    }

    /** A tap at the far left of a seek bar sets it to 0. */
    private static void seekToZero(ImageOverlayBitmap editor, int id) {
        View bar = editor.findViewById(id);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // One pixel in from the bar's left end. The assert checks that this lands on progress 0.
        tapAt(editor, at[0] + 1, at[1] + bar.getHeight() / 2f);
        assertEquals(0, ((SeekBar) bar).getProgress());
    }

    private static int progress(ImageOverlayBitmap editor, int id) {
        return ((SeekBar) editor.findViewById(id)).getProgress();
    }

    @Test
    public void eraserErasesAStrokeOffsetAboveTheFingerSizedBySeekBars() throws Exception {
        ImageOverlayBitmap editor = open();
        tap(editor, R.id.btn_edit_eraser);
        // Offset 100 of 500 and width 20 of 10-100, as onProgressChanged reads the bars.
        assertEquals(20, progress(editor, R.id.tool_left_seek));
        // Width 20 on the 10 to 100 scale is (20 - 10) / 90 = 11.1 percent, shown as 11. Offset
        // 100 of 500 is 20 percent.
        assertEquals(11, progress(editor, R.id.tool_right_seek));

        // With offset 100, a finger on row 110 erases picture row 10. Row 30 is 20 away, outside a
        // brush of width 20, so it stays blue.
        drag(editor, 2, 110, 58, 110);
        Bitmap screen = draw(editor);
        assertFalse(near(screen.getPixel(5, 10), BLUE));
        assertTrue(near(screen.getPixel(5, 30), BLUE));
        // The brush outline, a green ring of radius 10, is drawn around the stroke's end.
        boolean ring = false;
        // The stroke ends at x 58 and the ring's radius is 10, so its right side falls near x 68.
        // Scanning 64 to 72 leaves slack on both sides.
        for (int x = 64; x <= 72; x++) {
            int pixel = screen.getPixel(x, 10);
            ring |= Color.green(pixel) > 200 && Color.red(pixel) < 80 && Color.blue(pixel) < 80;
        }
        assertTrue(ring);

        // At zero the offset is 0 and the width is the minimum of 10. The stroke then sits on the
        // finger's row 50, and row 42, 8 pixels away, stays blue.
        seekToZero(editor, R.id.tool_left_seek);
        seekToZero(editor, R.id.tool_right_seek);
        drag(editor, 2, 50, 58, 50);
        screen = draw(editor);
        assertFalse(near(screen.getPixel(5, 50), BLUE));
        assertTrue(near(screen.getPixel(5, 42), BLUE));
    }

    @Test
    public void autoErasesTheConnectedAreaOfLikeColourToTheEdges() throws Exception {
        // Blue, with a slightly bluer square at the left edge, rows 10 to 20.
        ImageOverlayBitmap editor = open(60, 40, NEAR_BLUE, 0, 10, 10);
        tap(editor, R.id.btn_edit_auto);
        // Auto opens with tolerance 50 on the left bar.
        assertEquals(50, progress(editor, R.id.tool_left_seek));
        // The brush centre lands at x 59.7, in the last column: its rounded index is the width.
        tapAt(editor, 59.7f, 130);

        // Rows below the 40-row picture are tapped, and the offset places the brush inside it.
        tapAt(editor, 30, 130);
        Bitmap screen = draw(editor);
        // Both ends of row 30 go, so the whole connected blue area is erased, not just the part
        // near the tap. The NEAR_BLUE square, within tolerance 50, goes with it.
        assertFalse(near(screen.getPixel(0, 30), BLUE));
        assertFalse(near(screen.getPixel(59, 30), BLUE));
        assertFalse(near(screen.getPixel(5, 15), NEAR_BLUE));

        // Undo brings back the picture from before the auto erase. Tapping auto again shows its
        // bar so it can be set to 0.
        tap(editor, R.id.btn_edit_undo);
        tap(editor, R.id.btn_edit_auto);
        seekToZero(editor, R.id.tool_left_seek);
        tapAt(editor, 30, 130);
        screen = draw(editor);
        // At tolerance 0 the square's colour no longer counts as blue, so it stays while the blue
        // around it is erased.
        assertTrue(near(screen.getPixel(5, 15), NEAR_BLUE));
        assertFalse(near(screen.getPixel(0, 30), BLUE));
        assertFalse(near(screen.getPixel(59, 30), BLUE));
    }

    @Test
    public void redrawBringsBackTheOriginalUnderTheStroke() throws Exception {
        ImageOverlayBitmap editor = open();
        tap(editor, R.id.btn_edit_eraser);
        drag(editor, 2, 110, 58, 110);
        assertFalse(near(draw(editor).getPixel(5, 10), BLUE));

        tap(editor, R.id.btn_edit_redraw);
        // The same path under redraw puts the original pixels back where the eraser removed them.
        drag(editor, 2, 110, 58, 110);
        assertTrue(near(draw(editor).getPixel(5, 10), BLUE));
    }

    private static void eraseRect(ImageOverlayBitmap editor) {
        tap(editor, R.id.btn_edit_rect);
        // At scale 1 the marked area is picture pixels 5 to 15 on both axes.
        drag(editor, 5, 5, 15, 15);
    }

    @Test
    public void rectErasesTheMarkedArea() throws Exception {
        ImageOverlayBitmap editor = open();
        eraseRect(editor);
        Bitmap screen = draw(editor);
        assertFalse(near(screen.getPixel(10, 10), BLUE));
        // Pixel 20,10 is outside the marked area, and the yellow square at 30,30 is untouched.
        assertTrue(near(screen.getPixel(20, 10), BLUE));
        assertTrue(near(screen.getPixel(30, 30), YELLOW));
    }

    private static int yellowPixels(Bitmap screen) {
        int count = 0;
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if (near(screen.getPixel(x, y), YELLOW)) count++;
            }
        }
        return count;
    }

    /** Two fingers on a row spread from half a span apart to another, in ten moves. */
    private static void pinch(ImageOverlayBitmap editor, float x, float y, float fromHalf, float toHalf) {
        // Finger 0 starts on the left and finger 1 on the right, both on row y.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].y = y;
            at[i].pressure = 1;
        }
        // Puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        long down = SystemClock.uptimeMillis();
        // Step -2 puts the first finger down and step -1 adds the second. Steps 0 to 10 move both,
        // 11 lifts the second and 12 lifts the first. Each event comes 20 ms after the previous
        // one.
        for (int step = -2; step <= 12; step++) {
            // Clamping to 0..10 keeps both down events at fromHalf and both up events at toHalf.
            // From 100 to 155, step 5 gives a half span of 127.5.
            float half = fromHalf + (toHalf - fromHalf) * Math.max(0, Math.min(10, step)) / 10;
            at[0].x = x - half;
            at[1].x = x + half;
            int action = step == -2 ? MotionEvent.ACTION_DOWN : step == -1 ? MotionEvent.ACTION_POINTER_DOWN | second
                    : step == 11 ? MotionEvent.ACTION_POINTER_UP | second : step == 12 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE;
            // With a count of 1, obtain uses only the first entry of each array, so the
            // lone-finger events carry finger 0 alone.
            int count = step == -2 || step == 12 ? 1 : 2;
            editor.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * (step + 2),
                    action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
            draw(editor);
        }
    }

    @Test
    public void moveDragsThePictureAndPinchZoomsWithOneHint() throws Exception {
        ImageOverlayBitmap editor = open();
        tap(editor, R.id.btn_edit_move);
        // Entering move mode shows the zoom hint as a toast.
        assertEquals(editor.getString(R.string.zoomhint), ShadowToast.getTextOfLatestToast());

        // The drag shifts the picture by 130 on both axes. Screen 135,135 then shows picture pixel
        // 5,5 (blue), 160,160 shows 30,30 (yellow), and 5,5 is no longer covered.
        drag(editor, 30, 30, 160, 160);
        Bitmap screen = draw(editor);
        assertTrue(near(screen.getPixel(135, 135), BLUE));
        assertTrue(near(screen.getPixel(160, 160), YELLOW));
        assertFalse(near(screen.getPixel(5, 5), BLUE));

        tap(editor, R.id.btn_edit_eraser);
        tap(editor, R.id.btn_edit_move);
        // Leaving move and coming back shows no second toast: the hint appears once per editor.
        assertEquals(1, ShadowToast.shownToastCount());

        int before = yellowPixels(screen);
        // Centred on the moved square, the span grows from 200 to 310 pixels. The yellow area must
        // grow by more than 30 percent.
        pinch(editor, 160, 160, 100, 155);
        assertTrue(yellowPixels(draw(editor)) > before * 1.3);
    }

    @Test
    public void undoAndRedoEachTakeOneStepAndFollowTheHistory() throws Exception {
        ImageOverlayBitmap editor = open();
        View undo = editor.findViewById(R.id.btn_edit_undo);
        View redo = editor.findViewById(R.id.btn_edit_redo);
        // A fresh editor has nothing to undo or redo.
        assertFalse(undo.isEnabled());
        assertFalse(redo.isEnabled());

        eraseRect(editor);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        tap(editor, R.id.btn_edit_undo);
        assertTrue(near(draw(editor).getPixel(10, 10), BLUE));
        // One undo empties the history, and the undone step becomes redoable.
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());

        tap(editor, R.id.btn_edit_redo);
        assertFalse(near(draw(editor).getPixel(10, 10), BLUE));
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
    }

    @Test
    public void resetAsksThenCancelKeepsAndOkRestores() throws Exception {
        ImageOverlayBitmap editor = open();
        eraseRect(editor);
        View dialog = editor.findViewById(R.id.edit_dialog);
        // The confirmation dialog is part of the layout and starts out hidden.
        assertEquals(View.GONE, dialog.getVisibility());

        tap(editor, R.id.btn_edit_reset);
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals("Reset All Changes (Undoable) ?",
                ((TextView) editor.findViewById(R.id.dialogText)).getText().toString());
        // Ignored while the dialog shows: the eraser's seek bars stay hidden.
        tap(editor, R.id.btn_edit_eraser);
        // INVISIBLE is the tool bar's state before any tool was chosen.
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.leftTool).getVisibility());

        tap(editor, R.id.dialogButtonCancel);
        assertEquals(View.GONE, dialog.getVisibility());
        // Cancel hides the dialog and keeps the erased area.
        assertFalse(near(draw(editor).getPixel(10, 10), BLUE));

        tap(editor, R.id.btn_edit_reset);
        tap(editor, R.id.dialogButtonOk);
        assertEquals(View.GONE, dialog.getVisibility());
        assertTrue(near(draw(editor).getPixel(10, 10), BLUE));
        // The reset starts a new history: nothing is left to undo.
        assertFalse(editor.findViewById(R.id.btn_edit_undo).isEnabled());
    }

    @Test
    public void prevGoesBack() throws Exception {
        ImageOverlayBitmap editor = open();
        tap(editor, R.id.btn_edit_prev);
        // Prev finishes the editor, which returns to the screen that opened it.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void nextAndATapOnTheBottomBarSaveThePngAndOpenTheResult() throws Exception {
        // Runs twice: once with the Next button, once with a tap on the bottom bar beside its
        // buttons.
        for (boolean onBar : new boolean[] {false, true}) {
            ImageOverlayBitmap editor = open();
            eraseRect(editor);
            if (onBar) {
                // Inside the bar's padding, beside its buttons.
                View bar = editor.findViewById(R.id.bottom_menu);
                int[] at = new int[2];
                bar.getLocationInWindow(at);
                tapAt(editor, at[0] + 2, at[1] + bar.getHeight() / 2f);
            } else {
                tap(editor, R.id.btn_edit_next);
            }

            Intent result = shadowOf(editor).getNextStartedActivity();
            assertEquals(SelectedImgActivity.class.getName(), result.getComponent().getClassName());
            // The result screen opens without a background.
            assertFalse(result.getBooleanExtra("isBackgroundSet", true));
            String path = result.getStringExtra("filepath");
            // The saved path is also stored under "file_path" in "pref", which SelectedImgActivity
            // and the editor read when no path is passed.
            assertEquals(path, editor.getSharedPreferences("pref", 0).getString("file_path", null));
            Bitmap saved = BitmapFactory.decodeFile(path);
            // The PNG keeps alpha, so the erased pixel is fully transparent. Pixel 50,50 lies
            // outside the yellow square and outside the marked area.
            assertEquals(0, Color.alpha(saved.getPixel(10, 10)));
            assertTrue(near(saved.getPixel(50, 50), BLUE));
            assertTrue(editor.isFinishing());
        }
    }

    @Test
    public void openedAgainItLoadsTheSavedPicture() throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.png");
        TestScreen.writePicture(new FileOutputStream(saved), 60, 60, BLUE, YELLOW, 20, 20, 20);
        // commit writes at once, so the editor sees the path when it is built right after.
        RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0).edit()
                .putString("file_path", saved.getPath()).commit();

        // isFromCrop false with no bitmapFile makes the editor load the picture saved under
        // "file_path".
        ImageOverlayBitmap editor = Robolectric.buildActivity(ImageOverlayBitmap.class,
                new Intent().putExtra("isFromCrop", false)).setup().get();
        Bitmap screen = draw(editor);
        assertTrue(near(screen.getPixel(5, 5), BLUE));
        assertTrue(near(screen.getPixel(30, 30), YELLOW));
    }
}
