package com.pritano.android.post;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pritano.android.R;

/**
 * The model (style number) tab of TakeTagActivity: one text box.
 */
public class TakeModelFragment extends Fragment {

	private static final String KEY_MODEL = "model";

	/**
	 * Null until the view is created; TakeTagActivity uses it for the soft keyboard.
	 */
	EditText modelEdit;
	/**
	 * The model given by setBundle, shown once the view exists.
	 */
	private String model = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.take_model, container, false);
		modelEdit = (EditText) view.findViewById(R.id.take_model_input);
		showModel();
		return view;
	}

	/**
	 * Reads the "model" key; a bundle without it leaves the model as it is. May come before or
	 * after the view is created.
	 */
	public void setBundle(Bundle bundle) {
		if (bundle != null && bundle.containsKey(KEY_MODEL)) {
			String value = bundle.getString(KEY_MODEL);
			model = value == null ? "" : value;
			showModel();
		}
	}

	/**
	 * The trimmed text of the box, or of the last setBundle before the view exists; never null.
	 */
	public String getModel() {
		if (modelEdit != null) {
			return modelEdit.getText().toString().trim();
		}
		return model.trim();
	}

	private void showModel() {
		if (modelEdit != null) {
			modelEdit.setText(model);
			modelEdit.setSelection(modelEdit.getText().length());
		}
	}
}
