/*
 * Checks the result screen. The cut-out comes from the "filepath" extra or, when that is missing,
 * from "file_path" in "pref", and Global's background shows under it only when isBackgroundSet is
 * true. Picking a background leads to Crop_background, while a cancelled pick leaves the screen as
 * it is. Edit reopens the editor with isFromCrop false. Scanning a drawn frame for yellow tells
 * whether the cut-out shows. The pixel just inside the cut-out view's corner tells whether the
 * green background shows through.
 */
package aboutweb.net.editbackground;

import static aboutweb.net.editbackground.TestScreen.YELLOW;
import static aboutweb.net.editbackground.TestScreen.draw;
import static aboutweb.net.editbackground.TestScreen.near;
import static aboutweb.net.editbackground.TestScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectedImgActivityTest {

    /**
     * The same green CropBackgroundTest uses for its picture.
     */
    private static final int GREEN = Color.rgb(30, 160, 60);

    private final Global global = (Global) RuntimeEnvironment.getApplication();

    private static SelectedImgActivity open(Intent intent) {
        // setClass only adds the target, so the extras the test put on the intent stay.
        return Robolectric.buildActivity(SelectedImgActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), SelectedImgActivity.class)).setup().get();
    }

    /** The frame's top-left corner, which the cut-out's transparent part leaves uncovered. */
    private static int corner(SelectedImgActivity result, Bitmap screen) {
        int[] at = new int[2];
        result.findViewById(R.id.cutout_image).getLocationInWindow(at);
        // Five pixels in from the view's corner. writePicture's square starts at a quarter of the
        // side, so that spot of the cut-out is transparent.
        return screen.getPixel(at[0] + 5, at[1] + 5);
    }

    private static boolean showsYellow(Bitmap screen) {
        // The whole frame is scanned, since where the cut-out lands depends on the layout.
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if (near(screen.getPixel(x, y), YELLOW)) return true;
            }
        }
        return false;
    }

    @Test
    public void showsTheCutOutAloneThenOverTheBackground() throws Exception {
        File cutout = TestScreen.writePicture(new File(global.getCacheDir(), "cutout.png"), 100, 100,
                Color.TRANSPARENT, YELLOW);
        SelectedImgActivity result = open(new Intent().putExtra("filepath", cutout.getPath())
                .putExtra("isBackgroundSet", false));
        Bitmap screen = draw(result);
        assertTrue(showsYellow(screen));
        // Without a background, nothing green shows behind the transparent corner.
        assertFalse(near(corner(result, screen), GREEN));

        // Back from the cropper: no path extra, the saved one is shown over the background.
        global.getSharedPreferences("pref", 0).edit().putString("file_path", cutout.getPath()).commit();
        Bitmap background = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        background.eraseColor(GREEN);
        global.setBitmap_background(background);
        // No path extra this time, so the screen falls back to the path just stored.
        result = open(new Intent().putExtra("isBackgroundSet", true));
        screen = draw(result);
        assertTrue(showsYellow(screen));
        assertTrue(near(corner(result, screen), GREEN));
    }

    @Test
    public void backgroundIsPickedThenCroppedAndACancelStays() throws Exception {
        // No file exists at this path, so decodeFile yields no picture. Only the buttons matter
        // here.
        SelectedImgActivity result = open(new Intent().putExtra("filepath", global.getCacheDir() + "/none.png"));
        tap(result, R.id.btn_background);
        Intent picker = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // receiveResult calls onActivityResult. A cancel starts nothing and keeps the screen open.
        shadowOf(result).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(result).getNextStartedActivity());
        assertFalse(result.isFinishing());

        File picture = TestScreen.writePicture(new File(global.getCacheDir(), "bg.png"), 300, 200, GREEN, YELLOW);
        tap(result, R.id.btn_background);
        // A file URI can be opened through the content resolver like a picker's result.
        shadowOf(result).receiveResult(shadowOf(result).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));

        // The whole picked picture, 300x200, reaches Global before the cropper opens.
        assertEquals(300, global.getBitmap_background().getWidth());
        assertEquals(200, global.getBitmap_background().getHeight());
        assertEquals(Crop_background.class.getName(),
                shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        assertTrue(result.isFinishing());
    }

    @Test
    public void editOpensTheEditorOnTheSavedPicture() {
        SelectedImgActivity result = open(new Intent().putExtra("filepath", global.getCacheDir() + "/none.png"));
        tap(result, R.id.btn_edit);
        Intent editor = shadowOf(result).getNextStartedActivity();
        assertEquals(ImageOverlayBitmap.class.getName(), editor.getComponent().getClassName());
        // isFromCrop false makes the editor load the saved cut-out instead of a picked file.
        assertFalse(editor.getBooleanExtra("isFromCrop", true));
        assertTrue(result.isFinishing());
    }
}
