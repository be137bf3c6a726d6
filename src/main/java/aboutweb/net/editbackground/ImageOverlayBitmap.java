/*
 * Lets the user edit an image on a transparent surface view with erase, auto, redraw, rectangle
 * and move tools, undo and redo, and a confirmed reset. The image comes either from an internal
 * file named in the intent or from the path last saved under "file_path" in the "pref" store. Tool
 * buttons set the EditView operation and show the matching seek bars, whose 0 to 100 progress maps
 * onto brush offset, brush width or auto tolerance. Next draws the view into a bitmap, writes it
 * as PNG to the app's external Pictures folder, stores that path back under "file_path" and opens
 * SelectedImgActivity.
 */
package aboutweb.net.editbackground;

import aboutweb.net.editbackground.Edit.BrushView;
import aboutweb.net.editbackground.Edit.EditDialog;
import aboutweb.net.editbackground.Edit.EditView;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.winsontan520.WScratchView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageOverlayBitmap extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, EditView.HistoryListener, EditDialog.DialogListener {

	private ImageTextButton mUndoBtn;
	private ImageTextButton mRedoBtn;
	private ImageTextButton mResetBtn;

	private ImageTextButton mNextBtn;
	private ImageTextButton mPrevBtn;

	private ImageTextButton mEraseBtn;
	private ImageTextButton mRedrawBtn;
	private ImageTextButton mAutoBtn;
	private ImageTextButton mMoveBtn;
	private ImageTextButton mRectBtn;

	/**
	 * Every button here has its toggle cleared before a click highlights the pressed one.
	 */
	private ImageTextButton[] toolsBtn;

	private LinearLayout toolParamContainer;
	private LinearLayout leftOpt;
	private LinearLayout rightOpt;

	private SeekBar leftSeek;
	private SeekBar rightSeek;

	private EditView mEditView;

	/**
	 * Set by captureImage and read afterwards by nextStep and onClickHandler for the saved path.
	 */
	File file;
	String mCurrentPhotoPath;

	private static final int DIALOG_RESET = 1;
	private static final int DIALOG_AUTO = 2;

	private EditDialog editDialog;
	/**
	 * Records which dialog is open so onOkClick knows which action to run.
	 */
	private int dialogType;

	private WScratchView scratchView;

	/**
	 * While true, onClick ignores every button, so taps cannot act behind the dialog until OK or
	 * Cancel clears it.
	 */
	private boolean isDialogShown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		if (getActionBar() != null)
			getActionBar().hide();

		setContentView(R.layout.image_overlay_bitmap);

		mEditView = findViewById(R.id.edit_view);
		// Placing the surface on top with a transparent pixel format lets the views beneath show
		// through wherever the image has no pixels.
		mEditView.setZOrderOnTop(true);
		SurfaceHolder sHolder = mEditView.getHolder();
		sHolder.setFormat(PixelFormat.TRANSPARENT);

		// getExtras() must be non-null, so the starting intent has to carry extras; isFromCrop
		// chooses the internal file, otherwise the stored path is used.
		if (getIntent().getExtras().getBoolean("isFromCrop")) {

			String filename = getIntent().getStringExtra("bitmapFile");

			Bitmap bitmap = null;
			// openFileInput reads from the app's private files directory; on any failure bitmap
			// stays null and is still passed to setBitmap.
			try (InputStream in = getApplicationContext().openFileInput(filename)) {
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}

			mEditView.setBitmap(bitmap);
		} else {
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("pref", MODE_PRIVATE);

			String picture = settings.getString("file_path", "");

			// If no path was stored or the file cannot be decoded, decodeFile returns null.
			Bitmap mbitmap = BitmapFactory.decodeFile(picture);

			mEditView.setBitmap(mbitmap);
		}

		mEraseBtn = findViewById(R.id.btn_edit_eraser);
		mAutoBtn = findViewById(R.id.btn_edit_auto);
		mRedrawBtn = findViewById(R.id.btn_edit_redraw);
		mRectBtn = findViewById(R.id.btn_edit_rect);
		mMoveBtn = findViewById(R.id.btn_edit_move);
		mPrevBtn = findViewById(R.id.btn_edit_prev);
		mUndoBtn = findViewById(R.id.btn_edit_undo);
		mRedoBtn = findViewById(R.id.btn_edit_redo);
		mResetBtn = findViewById(R.id.btn_edit_reset);
		mNextBtn = findViewById(R.id.btn_edit_next);

		toolsBtn = new ImageTextButton[] { mEraseBtn, mAutoBtn, mRedrawBtn,
				mRectBtn, mMoveBtn, mPrevBtn, mUndoBtn, mRedoBtn, mResetBtn,
				mNextBtn };

		for (int i = 0; i < toolsBtn.length; i++) {
			toolsBtn[i].setEnableToggle(true);
			toolsBtn[i].setClickListener(this);
		}

		// The five action buttons are set back to non-toggling, so only the five tool buttons keep
		// a selected state.
		mRedoBtn.setEnableToggle(false);
		mUndoBtn.setEnableToggle(false);
		mResetBtn.setEnableToggle(false);
		mPrevBtn.setEnableToggle(false);
		mNextBtn.setEnableToggle(false);

		BrushView brushView = findViewById(R.id.brush_view);
		brushView.setVisibility(View.INVISIBLE);
		mEditView.setBrushView(brushView);
		// From here on EditView reports its undo and redo counts through onHistoryChange.
		mEditView.setHistoryListener(this);
		// Nothing to undo or redo yet.
		onHistoryChange(0, 0);

		toolParamContainer = findViewById(R.id.toolparamcontainer);

		leftOpt = findViewById(R.id.leftTool);
		rightOpt = findViewById(R.id.rightTool);

		// Runs before the seek bars are looked up, which works only because the OP_NONE branch
		// touches just leftOpt and rightOpt, found above.
		showToolParam(EditView.OP_NONE);

		leftSeek = findViewById(R.id.tool_left_seek);
		rightSeek = findViewById(R.id.tool_right_seek);
		leftSeek.setOnSeekBarChangeListener(this);
		rightSeek.setOnSeekBarChangeListener(this);

		editDialog = findViewById(R.id.edit_dialog);
		editDialog.setListener(this);
	}

	@Override
	public void onClick(View v) {
		if (isDialogShown)
			return;

		// Only ImageTextButtons are handled; all are toggled off and the clicked one on, so at
		// most one shows as selected.
		if (v instanceof ImageTextButton) {
			for (int i = 0; i < toolsBtn.length; i++) {
				toolsBtn[i].setToggleOff();
			}
			((ImageTextButton) v).setToggleOn();
		} else {
			return;
		}

		// Hides both option panels first; only the erase, auto and redraw cases show them again.
		showToolParam(EditView.OP_NONE);

		switch (v.getId()) {
		case R.id.btn_edit_prev:
			// Previous uses the normal back navigation instead of starting an activity.
			onBackPressed();
			break;
		case R.id.btn_edit_undo:
			mEditView.restoreHistory();
			break;
		case R.id.btn_edit_redo:
			mEditView.redoHistory();
			break;
		case R.id.btn_edit_reset:
			// The reset itself happens only in onOkClick; here the dialog is shown and its type
			// recorded.
			editDialog.setTextDialog();
			editDialog.setText("Reset All Changes (Undoable) ?");
			dialogType = DIALOG_RESET;
			editDialog.show();
			isDialogShown = true;
			break;
		case R.id.btn_edit_next:
			nextStep();
			break;
		case R.id.btn_edit_eraser:
			mEditView.setOp(EditView.OP_ERASE);
			showToolParam(EditView.OP_ERASE);
			break;
		case R.id.btn_edit_auto:
			mEditView.setOp(EditView.OP_AUTO);
			showToolParam(EditView.OP_AUTO);
			break;
		case R.id.btn_edit_redraw:
			mEditView.setOp(EditView.OP_REDRAW);
			showToolParam(EditView.OP_REDRAW);
			break;
		// Rectangle and move take no parameters, so the option panels stay hidden.
		case R.id.btn_edit_rect:
			mEditView.setOp(EditView.OP_RECT);
			break;
		case R.id.btn_edit_move:
			mEditView.setOp(EditView.OP_MOVE);
			break;
		default:
			mEditView.setOp(EditView.OP_NONE);
			break;
		}
	}

	/**
	 * Shows the option panels for an operation and sets each seek bar from the EditView's current
	 * value, the reverse of onProgressChanged. For erase and redraw the left bar shows offset as a
	 * share of BRUSH_MAX_OFFSET and the right bar shows width as a share of the range from
	 * BRUSH_MIN_WIDTH to BRUSH_MAX_WIDTH, so a width halfway through that range gives progress 50.
	 * Auto shows only tolerance, on the left.
	 */
	public void showToolParam(int op) {
		switch (op) {
		case EditView.OP_ERASE:
		case EditView.OP_REDRAW:
			setLeftOptText(getString(R.string.offset));
			setRightOptText(getString(R.string.size));
			leftSeek.setProgress(Math.round(mEditView.getBrushOffset()
					/ EditView.BRUSH_MAX_OFFSET * 100.0F));
			rightSeek.setProgress(Math.round((mEditView.getBrushWidth() - EditView.BRUSH_MIN_WIDTH)
					/ (EditView.BRUSH_MAX_WIDTH - EditView.BRUSH_MIN_WIDTH) * 100.0F));
			showLeftOpt(true);
			showRightOpt(true);
			break;
		case EditView.OP_AUTO:
			setLeftOptText(getString(R.string.tolerance));
			leftSeek.setProgress(Math.round(mEditView.getAutoTolerance()
					/ EditView.MAX_TOLERANCE * 100.0F));
			showLeftOpt(true);
			showRightOpt(false);
			break;
		default:
			showLeftOpt(false);
			showRightOpt(false);
			break;
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the panel's space, so the layout does not shift when tools
	 * change.
	 */
	private void showLeftOpt(boolean vis) {
		if (vis) {
			leftOpt.setVisibility(View.VISIBLE);
		} else {
			leftOpt.setVisibility(View.INVISIBLE);
		}
	}

	private void showRightOpt(boolean vis) {
		if (vis) {
			rightOpt.setVisibility(View.VISIBLE);
		} else {
			rightOpt.setVisibility(View.INVISIBLE);
		}
	}

	private void setLeftOptText(String text) {
		TextView tv = findViewById(R.id.tool_left_text);
		tv.setText(text);
	}

	private void setRightOptText(String text) {
		TextView tv = findViewById(R.id.tool_right_text);
		tv.setText(text);
	}

	/**
	 * Scales x and y separately, with height as the first size argument: a 100x100 bitmap with
	 * newHeight 50 and newWidth 200 gets factors 2.0 and 0.5 and becomes 200x50.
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
	 * Renders the EditView into a new ARGB_8888 bitmap the size of its canvas and writes it as PNG
	 * to a new file, which is stored in the file field and returned. centerImage runs before draw
	 * so the saved picture is taken with the image centred. Errors are printed and do not stop the
	 * method.
	 */
	private File captureImage() {
		Bitmap bitmap = Bitmap.createBitmap((int) mEditView.canvasWidth,
				(int) mEditView.canvasHeight, Bitmap.Config.ARGB_8888);
		// Extracting a thumbnail at the bitmap's own size leaves its dimensions unchanged.
		bitmap = ThumbnailUtils
				.extractThumbnail(bitmap, (int) mEditView.canvasWidth,
						(int) mEditView.canvasHeight);

		Canvas canvas = new Canvas(bitmap);

		mEditView.centerImage();

		mEditView.draw(canvas);

		try {
			file = createImageFile();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "Error saving image", Toast.LENGTH_SHORT)
					.show();
		}

		Toast.makeText(this, "Image Saved to SD Card", Toast.LENGTH_SHORT)
				.show();

		try {
			OutputStream output = new FileOutputStream(file);
			// PNG is lossless, so the quality argument 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			output.flush();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return file;
	}

	/**
	 * Builds a name from the current time with the "JPEG_" prefix, and createTempFile appends
	 * random digits and the ".jpg" suffix, so two saves in the same second still get different
	 * files. The folder is the app's own external Pictures directory, and the absolute path is
	 * also kept in mCurrentPhotoPath.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File image = File.createTempFile(imageFileName, /* prefix */
		".jpg", /* suffix */
		storageDir /* directory */
		);

		mCurrentPhotoPath = image.getAbsolutePath();
		return image;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	/**
	 * Relies on captureImage having set the file field. Its path is stored under "file_path" in
	 * "pref", the same key onCreate reads when not coming from the crop screen, and is also passed
	 * as the "filepath" extra.
	 */
	public void nextStep() {
	
		
		captureImage();

		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("pref", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("file_path", file.getPath());
		// commit writes synchronously before the next activity starts, so that activity can read
		// the new path.
		editor.commit();

		Intent i = new Intent(this, SelectedImgActivity.class);
		i.putExtra("filepath", file.getPath());
		i.putExtra("isBackgroundSet", false);
		startActivity(i);
		finish();
		
	}

	/**
	 * For a view with id bottom_menu, runs the same capture, save and navigation steps as
	 * nextStep; any other id does nothing.
	 */
	public void onClickHandler(View v) {
		switch (v.getId()) {
		case R.id.bottom_menu:

			captureImage();
			SharedPreferences.Editor editor = getApplicationContext()
					.getSharedPreferences("pref", MODE_PRIVATE).edit();

			editor.putString("file_path", file.getPath());
			editor.commit();

			Intent i = new Intent(this, SelectedImgActivity.class);
			i.putExtra("filepath", file.getPath());
			i.putExtra("isBackgroundSet", false);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags change the EditView, so the setProgress calls in showToolParam do not
		// write values back.
		if (fromUser) {
			int op = mEditView.getOp();
			if (seekBar == leftSeek) {
				switch (op) {
				case EditView.OP_ERASE:
				case EditView.OP_REDRAW:
					// Progress 50 gives BRUSH_MIN_OFFSET plus half of BRUSH_MAX_OFFSET.
					mEditView.setBrushOffset(EditView.BRUSH_MIN_OFFSET + progress
							/ 100.0F
							* EditView.BRUSH_MAX_OFFSET);
					break;
				case EditView.OP_AUTO:
					// Progress 100 gives MIN_TOLERANCE plus the full MAX_TOLERANCE; progress 0
					// gives MIN_TOLERANCE.
					mEditView.setAutoTolerance(EditView.MIN_TOLERANCE + progress
							/ 100.0F
							* EditView.MAX_TOLERANCE);
					break;
				default:
					break;
				}
			} else if (seekBar == rightSeek) {
				switch (op) {
				case EditView.OP_ERASE:
				case EditView.OP_REDRAW:
					// Maps linearly across the width range: progress 0 gives BRUSH_MIN_WIDTH and
					// 100 gives BRUSH_MAX_WIDTH.
					mEditView.setBrushWidth(EditView.BRUSH_MIN_WIDTH + progress
							/ 100.0F
							* (EditView.BRUSH_MAX_WIDTH - EditView.BRUSH_MIN_WIDTH));
					break;
				}
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onHistoryChange(int historyCount, int redoCount) {
		// Undo and redo are enabled only while their counts are above zero.
		if (historyCount > 0) {
			mUndoBtn.setEnabled(true);
		} else {
			mUndoBtn.setEnabled(false);
		}
		if (redoCount > 0) {
			mRedoBtn.setEnabled(true);
		} else {
			mRedoBtn.setEnabled(false);
		}
	}

	@Override
	public void onCancelClick() {
		// Clearing the flag lets onClick handle buttons again.
		isDialogShown = false;
	}

	@Override
	public void onOkClick() {
		// The flag is cleared before the action, so buttons respond again once the dialog closes.
		isDialogShown = false;
		switch (dialogType) {
		case DIALOG_RESET:
			// OP_RESET is sent once the reset is confirmed; DIALOG_AUTO has no action.
			mEditView.setOp(EditView.OP_RESET);
			break;
		case DIALOG_AUTO:
			break;
		}
	}

}
