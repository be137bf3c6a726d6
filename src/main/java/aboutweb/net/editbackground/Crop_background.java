/*
 * Shows the shared background bitmap in a crop view where the user can rotate it, crop it in
 * place, or go back. Each Crop press replaces the shown image with its cropped region, so repeated
 * crops narrow the same picture. Next starts SaveCroppedBackground, which crops once more on a
 * pool thread, puts the result back into the Global application object and saves it as Base64
 * under the "image" key of the "preference" store. It then replaces this screen with
 * SelectedImgActivity. Both arrows finish this activity, so it does not stay on the back stack.
 */
package aboutweb.net.editbackground;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;

public class Crop_background extends Activity {

	// View Objects
	ImageTextButton left_arrow,  right_arrow;
	
	CropImageView cropImageView;
	
	Global global;
	/**
	 * Written both by the Crop button on the UI thread and by SaveCroppedBackground on a pool
	 * thread; it holds whichever crop ran last.
	 */
	Bitmap croppedImage;
	
	ProgressDialog progress;
	
	ImageView croppedImageView;

	// Static final constants
	private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
	private static final int ROTATE_NINETY_DEGREES = 90;
	/**
	 * Passed as both width and height of the crop ratio, so 10:10 is a 1:1 square.
	 */
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
	// Instance variables
	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;

	// Saves the state upon rotating the screen/restarting the activity
	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Both ratio values are stored so onRestoreInstanceState can read them back after a
		// configuration change.
		bundle.putInt(ASPECT_RATIO_X, mAspectRatioX);
		bundle.putInt(ASPECT_RATIO_Y, mAspectRatioY);
	}

	// Restores the state upon rotating the screen/restarting the activity
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		mAspectRatioX = bundle.getInt(ASPECT_RATIO_X);
		mAspectRatioY = bundle.getInt(ASPECT_RATIO_Y);
	}

    SharedPreferences settings;
    /**
     * Created once in onCreate and committed later from the background task.
     */
    SharedPreferences.Editor editor;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);


		getActionBar().hide();
		

		setContentView(R.layout.activity_crop);

        settings = getSharedPreferences("preference", MODE_PRIVATE);
        editor = settings.edit();

		// The cast works only because Global is the application class; the bitmap loaded below is
		// whatever an earlier screen stored there.
		global = (Global) getApplicationContext();
		
		
		cropImageView = findViewById(R.id.CropImageView);
		cropImageView.setImageBitmap(global.getBitmap_background());
		cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);
		
		
		croppedImageView = findViewById(R.id.croppedImageView);
		
		left_arrow = findViewById(R.id.prev_btn_crop);
		right_arrow = findViewById(R.id.next_btn_crop);
		
		left_arrow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(Crop_background.this, SelectedImgActivity.class);
				// false tells SelectedImgActivity that no new background was set, unlike the true
				// sent after saving.
				i.putExtra("isBackgroundSet", false);
				startActivity(i);
				finish();			
			}
		});

		right_arrow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {


                    // The thread pool executor lets this task run in parallel instead of queueing
                    // behind other AsyncTasks on the default serial executor.
                    new SaveCroppedBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
		});

		
		ImageTextButton rotateButton = findViewById(R.id.rotate_btn_crop);
		rotateButton.setClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cropImageView.rotateImage(ROTATE_NINETY_DEGREES);
			}
		});
		
		ImageTextButton cropButton = findViewById(R.id.crop_btn_crop);
		cropButton.setClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				croppedImage = cropImageView.getCroppedImage();
			    // Showing the crop as the new source means the next crop or rotation works on this
			    // already cropped bitmap.
			    cropImageView.setImageBitmap(croppedImage);
			
				
			}
		});
		
	}
	
	/**
	 * Compresses to PNG, which is lossless, so the quality value 100 has no effect, then Base64
	 * encodes the bytes; Base64.DEFAULT inserts line breaks. The whole string is also written to
	 * the debug log.
	 */
	public static String encodeToBase64(Bitmap image)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);

        String imageEncoded = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);

        Log.d("Image Log:", imageEncoded);
        return imageEncoded;
    }
	
	/**
	 * Scales by separate x and y factors, so the aspect ratio is not kept, and height comes before
	 * width in the parameters. For a 200x100 bitmap with newHeight 50 and newWidth 400, scaleWidth
	 * is 2.0 and scaleHeight 0.5, giving a 400x50 result.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();

		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();

		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
	}

	/**
	 * Crops, stores the result, then opens SelectedImgActivity with isBackgroundSet true.
	 */
	class SaveCroppedBackground extends AsyncTask< Void, Void, Void>
	{	
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
				// Not cancelable, so the user cannot back out while the crop is being saved.
				progress = ProgressDialog.show(Crop_background.this, "", "Please wait...");
				progress.setCancelable(false);

		}
		
		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);

			// Any failure to dismiss is swallowed, so navigation still goes ahead.
			try {
				progress.dismiss();
			}
			catch (Exception e)
			{

			}

            final Intent i = new Intent(Crop_background.this, SelectedImgActivity.class);
            i.putExtra("isBackgroundSet", true);
            startActivity(i);
            finish();
		}
	

		@Override
		protected Void doInBackground(Void... params) {


            // Crops again from the view's current rectangle, so pressing Next without Crop still
            // saves only the selected region.
            croppedImage = cropImageView.getCroppedImage();

            global.setBitmap_background(croppedImage);

            editor.putString("image", encodeToBase64(croppedImage));

            // commit blocks until the value is written; doing it in doInBackground keeps that off
            // the UI thread, and onPostExecute navigates only after it returns.
            editor.commit();
			return null;
		}
	}
}
