/*
 * Dialog fragment that decodes an image file and shows it in an alert dialog with a close button.
 * The path is kept in the fragment arguments, so it survives when the fragment is re-created.
 */
package ch.bribedex.sphmtb.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import ch.bribedex.sphmtb.R;

/**
 * Full-size preview image of a session or path, read from its file.
 */
public class PreviewDialog extends DialogFragment {

	private static final String FILE_PATH = "FilePath";

	/**
	 * The framework calls the empty constructor when it re-creates the fragment, and the saved
	 * arguments are restored along with it.
	 */
	public PreviewDialog() {
	}

	public PreviewDialog(String filePath) {
		Bundle args = new Bundle();
		args.putString(FILE_PATH, filePath);
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ImageView image = new ImageView(getActivity());
		image.setAdjustViewBounds(true);
		// decodeFile returns null when the file cannot be decoded, and the image view is then left
		// empty.
		image.setImageBitmap(BitmapFactory.decodeFile(getArguments().getString(FILE_PATH)));
		return new AlertDialog.Builder(getActivity())
				.setView(image)
				.setPositiveButton(R.string.various_close, null)
				.create();
	}
}
