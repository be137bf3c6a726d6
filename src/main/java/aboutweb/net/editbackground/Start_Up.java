/*
 * Lets the user pick a photo through the system content picker and copies the chosen image, byte
 * for byte, into the app-private file named by BITMAP_FILE. When the copy succeeds, it opens
 * ImageOverlayBitmap with that name and isFromCrop true. If the copy fails, a toast is shown and
 * the user stays on this screen.
 */
package aboutweb.net.editbackground;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user choose a photo. The picked picture is copied to an app-private file, which
 * ImageOverlayBitmap opens with openFileInput.
 */
public class Start_Up extends Activity {

	/**
	 * onActivityResult checks this request code, so results of any other request are ignored.
	 */
	private static final int PICK_IMAGE = 1;
	private static final String BITMAP_FILE = "picked_image";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_start_up);

		ImageTextButton chooseButton = findViewById(R.id.btn_choose_photo);
		chooseButton.setClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, PICK_IMAGE);
			}
		});
	}

	/**
	 * A cancelled pick leaves the user here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_IMAGE || resultCode != RESULT_OK)
			return;

		try {
			InputStream input = getContentResolver().openInputStream(data.getData());
			OutputStream output = openFileOutput(BITMAP_FILE, MODE_PRIVATE);
			// The loop copies in 8 KB chunks and stops when read returns -1 at the end of the
			// stream, so a picture of any size is copied without being held whole in memory.
			byte[] buffer = new byte[8192];
			int read;
			while ((read = input.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}
			input.close();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Error opening image", Toast.LENGTH_SHORT).show();
			return;
		}

		// isFromCrop true with bitmapFile makes the editor load the file just written. This screen
		// is not finished, so leaving the editor comes back here.
		Intent i = new Intent(this, ImageOverlayBitmap.class);
		i.putExtra("isFromCrop", true);
		i.putExtra("bitmapFile", BITMAP_FILE);
		startActivity(i);
	}
}
