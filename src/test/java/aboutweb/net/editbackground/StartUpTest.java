package aboutweb.net.editbackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartUpTest {

    /**
     * Taps the button, checks the picker intent's action and type, and returns it so each test can
     * answer it.
     */
    private Intent choosePhoto(Start_Up startUp) {
        TestScreen.tap(startUp, R.id.btn_choose_photo);
        Intent picker = shadowOf(startUp).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        return picker;
    }

    @Test
    public void pickedPhotoOpensInTheEditor() throws Exception {
        Start_Up startUp = Robolectric.buildActivity(Start_Up.class).setup().get();
        // 80x60 blue with a yellow square at a quarter of each side: x 20 to 39, y 15 to 34. So
        // 30,20 is yellow and 5,5 is blue.
        File photo = TestScreen.writePicture(new File(startUp.getCacheDir(), "photo.png"), 80, 60,
                TestScreen.BLUE, TestScreen.YELLOW);

        shadowOf(startUp).receiveResult(choosePhoto(startUp), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));

        Intent editor = shadowOf(startUp).getNextStartedActivity();
        assertEquals(ImageOverlayBitmap.class.getName(), editor.getComponent().getClassName());
        assertTrue(editor.getBooleanExtra("isFromCrop", false));
        // Built from the very intent Start_Up sent, so it loads the private copy rather than the
        // original file.
        ImageOverlayBitmap edit = Robolectric.buildActivity(ImageOverlayBitmap.class, editor).setup().get();
        assertTrue(TestScreen.near(TestScreen.draw(edit).getPixel(5, 5), TestScreen.BLUE));
        assertTrue(TestScreen.near(TestScreen.draw(edit).getPixel(30, 20), TestScreen.YELLOW));
    }

    @Test
    public void cancelledPickStays() {
        Start_Up startUp = Robolectric.buildActivity(Start_Up.class).setup().get();

        shadowOf(startUp).receiveResult(choosePhoto(startUp), Activity.RESULT_CANCELED, null);

        assertNull(shadowOf(startUp).getNextStartedActivity());
        assertFalse(startUp.isFinishing());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void buttonTitleSizeInSpIsShownAtThatSize() {
        // xhdpi means density 2. A size in sp reads 40 pixels at the default font scale, and the
        // tolerance is half a pixel.
        Start_Up startUp = Robolectric.buildActivity(Start_Up.class).setup().get();
        TextView title = startUp.findViewById(R.id.btn_choose_photo).findViewById(R.id.btn_text);
        // 20sp at density 2.
        assertEquals(40f, title.getTextSize(), 0.5f);
    }
}
