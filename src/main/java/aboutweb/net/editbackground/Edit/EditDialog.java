package aboutweb.net.editbackground.Edit;

import aboutweb.net.editbackground.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Defines Alert Dialog Features
 */

public class EditDialog extends LinearLayout implements View.OnClickListener {
    /**
     * The dialog is an inline view, shown and hidden through visibility rather than a separate
     * window.
     */
    private TextView dialogText;
    private ImageView dialogImage;
    private Button okButton, cancelButton;
    private DialogListener listener;

    public EditDialog(final Context context) {
        super(context);
        init(context);
    }

    public EditDialog(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Initialize custom dialog
     * @param context - Context context
     */
    private void init(Context context){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with a null root drops the layout_ attributes of the XML root. The result is
        // then wrapped in this LinearLayout.
        ViewGroup myView = (ViewGroup)inflater.inflate(R.layout.edit_dialog, null);
        addView(myView);
        // These lookups search the child that was just added, so they must follow addView.
        dialogText = findViewById(R.id.dialogText);
        dialogImage = findViewById(R.id.dialogImage);
        okButton = findViewById(R.id.dialogButtonOk);
        cancelButton = findViewById(R.id.dialogButtonCancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Sets the text in the dialog
     * @param text - String text
     */
    public void setText(String text){
        dialogText.setText(text);
    }

    /**
     * Sets the image for the dialog
     * @param inputImage - Drawable inputImage
     */
    public void setImage(Drawable inputImage){
        dialogImage.setImageDrawable(inputImage);
    }

    /**
     * Sets the listener for the dialog
     * @param listen - DialogListener listen
     */
    public void setListener(DialogListener listen){
        // A listener must be set before either button can be pressed, because onClick calls it
        // without a null check.
        listener = listen;
    }

    /**
     * Method to configure an image dialog
     */
    public void setImageDialog(){
        // With both buttons gone, onClick cannot fire, so only a call to hide() closes an image
        // dialog.
        dialogImage.setVisibility(View.VISIBLE);
        dialogText.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Method to configure a text dialog
     */
    public void setTextDialog(){
        dialogImage.setVisibility(View.GONE);
        dialogText.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Show dialog
     */
    public void show(){
       setVisibility(View.VISIBLE);
    }

    /**
     * Hide dialog
     */
    public void hide(){
        setVisibility(View.GONE);
    }

    @Override
    public void onClick(final View view) {
        // The dialog hides itself after the listener returns, so a listener that calls show() is
        // overridden.
        if(view == okButton){
            listener.onOkClick();
        }
        if(view == cancelButton){
            listener.onCancelClick();
        }
        // Hide the dialog after any button pressed
        hide();
    }

    public interface DialogListener{
        void onOkClick();
        void onCancelClick();
    }
}
