/*
 * Checks Crop_background's four buttons on a solid green 300x200 picture that is placed in Global
 * before the screen is built. Rotate swaps the shown width and height, and crop shrinks the shown
 * picture. Prev goes back to SelectedImgActivity without a background. Next keeps a smaller crop
 * in Global and as a Base64 PNG in shared preferences. Every tap goes through TestScreen, which
 * draws a frame after each touch so the views have real sizes.
 */
package aboutweb.net.editbackground;

import static aboutweb.net.editbackground.TestScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The cropper as the result screen opens it, on a 300x200 picture in Global. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropBackgroundTest {

    private final Global global = (Global) RuntimeEnvironment.getApplication();
    private Bitmap picture;
    private Crop_background cropper;

    @Before
    public void open() {
        picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(30, 160, 60));
        // Set before the screen is built, so the cropper opens on this picture.
        global.setBitmap_background(picture);
        // setup runs create, start and resume, and the draw lays the window out before any tap.
        cropper = Robolectric.buildActivity(Crop_background.class).setup().get();
        TestScreen.draw(cropper);
    }

    private Drawable shown() {
        return ((ImageView) cropper.findViewById(R.id.ImageView_image)).getDrawable();
    }

    @Test
    public void rotateTurnsThePicture() {
        tap(cropper, R.id.rotate_btn_crop);
        // A 300x200 picture turned a quarter becomes 200x300.
        assertEquals(200, shown().getIntrinsicWidth());
        assertEquals(300, shown().getIntrinsicHeight());
    }

    @Test
    public void cropReplacesThePictureWithTheFramedPart() {
        tap(cropper, R.id.crop_btn_crop);
        int width = shown().getIntrinsicWidth();
        int height = shown().getIntrinsicHeight();
        // Only bounds are checked: the framed part is smaller on both sides and not empty,
        // whatever its exact size.
        assertTrue(width < 300 && height < 200 && width > 0 && height > 0);
    }

    @Test
    public void prevReturnsWithoutABackground() {
        tap(cropper, R.id.prev_btn_crop);
        Intent result = shadowOf(cropper).getNextStartedActivity();
        assertEquals(SelectedImgActivity.class.getName(), result.getComponent().getClassName());
        assertFalse(result.getBooleanExtra("isBackgroundSet", true));
        assertTrue(cropper.isFinishing());
    }

    @Test
    public void nextStoresTheCropAndReturnsWithTheBackground() throws Exception {
        tap(cropper, R.id.next_btn_crop);
        Intent result = null;
        // The next screen is started only after a delay, so the loop idles the main looper every
        // 20 ms, up to 250 times (about 5 s), until a started intent appears.
        for (int i = 0; i < 250 && result == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            result = shadowOf(cropper).getNextStartedActivity();
        }

        assertEquals(SelectedImgActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("isBackgroundSet", false));
        assertTrue(cropper.isFinishing());
        Bitmap crop = global.getBitmap_background();
        // A different bitmap from the original, and smaller on both sides.
        assertTrue(crop != picture && crop.getWidth() < 300 && crop.getHeight() < 200);
        // The "image" entry in "preference" holds the crop as Base64 PNG. Decoding it and matching
        // the sizes shows it is the same crop that Global holds.
        byte[] png = Base64.decode(global.getSharedPreferences("preference", 0).getString("image", ""), Base64.DEFAULT);
        Bitmap stored = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(crop.getWidth(), stored.getWidth());
        assertEquals(crop.getHeight(), stored.getHeight());
    }
}
