package aboutweb.net.editbackground;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shows the cut-out saved by ImageOverlayBitmap, over Global's background picture when
 * isBackgroundSet is true. From here the user picks a background to crop or edits the cut-out
 * again.
 */
public class SelectedImgActivity extends Activity {

	private static final int PICK_BACKGROUND = 1;

	Global global;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_selected_img);

		global = (Global) getApplicationContext();

		// Crop_background sends no path; the one nextStep saved under "file_path" is shown then.
		String filepath = getIntent().getStringExtra("filepath");
		if (filepath == null)
			filepath = getSharedPreferences("pref", MODE_PRIVATE).getString("file_path", "");

		ImageView cutout = findViewById(R.id.cutout_image);
		cutout.setImageBitmap(BitmapFactory.decodeFile(filepath));

		if (getIntent().getBooleanExtra("isBackgroundSet", false)) {
			ImageView background = findViewById(R.id.background_image);
			background.setImageBitmap(global.getBitmap_background());
		}

		ImageTextButton backgroundButton = findViewById(R.id.btn_background);
		backgroundButton.setClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, PICK_BACKGROUND);
			}
		});

		ImageTextButton editButton = findViewById(R.id.btn_edit);
		editButton.setClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isFromCrop false makes the editor load the picture saved under "file_path".
				Intent i = new Intent(SelectedImgActivity.this, ImageOverlayBitmap.class);
				i.putExtra("isFromCrop", false);
				startActivity(i);
				finish();
			}
		});
	}

	/**
	 * The picked picture goes to Global, where Crop_background reads it. A cancelled pick stays.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_BACKGROUND || resultCode != RESULT_OK)
			return;

		try {
			global.setBitmap_background(BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(data.getData())));
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Error opening image", Toast.LENGTH_SHORT).show();
			return;
		}

		startActivity(new Intent(this, Crop_background.class));
		finish();
	}
}
