package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvaBex.printer.R;

/**
 * Modal input dialog for text entry.
 * Provides an interface for user text input with title, hint, confirm/cancel buttons.
 * Supports listener callbacks for confirmation and cancellation actions.
 */
public class InputDialog2 extends Dialog {

	/**
	 * The texts and the cancelable flag are static, so every instance and Builder share them; the
	 * input field and listeners belong to each dialog, so no static field keeps its activity alive.
	 */
	private static String title;
	private static String initialText;
	private static String hint;
	private static String confirmText;
	private static String cancelText;
	private EditText inputField;
	private static boolean cancelable = true;
	private ConfirmListener confirmListener;
	private CancelListener cancelListener;

	/**
	 * Callback interface for handling confirm button clicks.
	 * Called when the user confirms input with the entered text.
	 */
	public interface ConfirmListener {
		/**
		 * Called when confirm button is clicked
		 * @param input text entered in the input field
		 */
		void onConfirm(String input);
	}

	/**
	 * Callback interface for handling cancel button clicks.
	 */
	public interface CancelListener {
		/**
		 * Called when the cancel button is clicked
		 */
		void onCancel();
	}

	/**
	 * Builder class for constructing and configuring InputDialog instances.
	 * Provides a fluent interface for setting dialog properties and callbacks.
	 */
	public static class Builder {
		private Context context;
		private int themeResId;
		private InputDialog2 currentDialog;
		private ConfirmListener confirmListener;
		private CancelListener cancelListener;

		/**
		 * Constructs a new Builder instance
		 * @param context the context used to create the dialog
		 * @param themeResId the theme resource ID passed to the dialog
		 */
		public Builder(Context context, int themeResId) {
			this.context = context;
			this.themeResId = themeResId;
		}

		/**
		 * Sets whether the dialog can be canceled by user interaction
		 * @param canCancel true to allow cancellation, false to prevent it
		 * @return the Builder instance for method chaining
		 */
		public Builder setCancelable(boolean canCancel) {
			// Writes the shared static flag, which also affects any dialog already shown.
			cancelable = canCancel;
			return this;
		}

		/**
		 * Sets the callback for confirm button actions
		 * @param listener the confirm listener to be called
		 * @return the Builder instance for method chaining
		 */
		public Builder setConfirmListener(ConfirmListener listener) {
			confirmListener = listener;
			return this;
		}

		/**
		 * Sets the callback for cancel actions
		 * @param listener the cancel listener to be called
		 * @return the Builder instance for method chaining
		 */
		public Builder setCancelListener(CancelListener listener) {
			cancelListener = listener;
			return this;
		}

		/**
		 * Creates and displays the configured dialog
		 * @return the created InputDialog instance
		 */
		public InputDialog2 show() {
			currentDialog = new InputDialog2(context, themeResId);
			currentDialog.confirmListener = confirmListener;
			currentDialog.cancelListener = cancelListener;
			// Cancelable controls touch-outside dismissal here; the back key is handled in
			// onKeyDown.
			currentDialog.setCanceledOnTouchOutside(cancelable);
			currentDialog.show();
			return currentDialog;
		}

		/**
		 * Hides the keyboard and dismisses the dialog
		 */
		public void hideAndDismiss() {
			// inputField is set only in onCreate, so this assumes the dialog has been created.
			if (currentDialog != null) {
				InputMethodManager imm = (InputMethodManager) currentDialog.inputField
						.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(currentDialog.inputField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				currentDialog.dismiss();
			}
		}
	}

	/**
	 * Constructs a new InputDialog instance
	 * @param context the context used to create the dialog
	 * @param themeResId the style resource ID for the dialog theme
	 */
	private InputDialog2(Context context, int themeResId) {
		super(context, themeResId);
	}

	/**
	 * Initializes the dialog content and sets up view listeners
	 * @param savedInstanceState bundle containing the dialog's previous state
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_input);

		TextView titleView = findViewById(R.id.input_dialog_title);
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}

		// Stored in the dialog so hideAndDismiss and the callbacks can reach it.
		inputField = findViewById(R.id.input_dialog_edit);
		if (!TextUtils.isEmpty(hint)) {
			inputField.setHint(hint);
		}
		// Empty or null strings leave the layout's own hint, text and button labels in place.
		if (!TextUtils.isEmpty(initialText)) {
			inputField.setText(initialText);
		}

		TextView confirmButton = findViewById(R.id.input_dialog_confirm);
		TextView cancelButton = findViewById(R.id.input_dialog_cancel);

		if (!TextUtils.isEmpty(confirmText)) {
			confirmButton.setText(confirmText);
		}
		if (!TextUtils.isEmpty(cancelText)) {
			cancelButton.setText(cancelText);
		}

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Neither button dismisses the dialog itself; listeners must call hideAndDismiss
				// if needed.
				if (cancelListener != null) {
					cancelListener.onCancel();
				}
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (confirmListener != null) {
					confirmListener.onConfirm(inputField.getText().toString());
				}
			}
		});

		// The keyboard is shown after a 500 ms delay, presumably once the window is ready to take
		// focus.
		inputField.postDelayed(new Runnable() {
			@Override
			public void run() {
				inputField.requestFocus();
				InputMethodManager imm = (InputMethodManager) inputField
						.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(inputField, 0);
				}
			}
		}, 500);
	}

	/**
	 * Handles key down events, specifically preventing back button when cancelable is false
	 * @param keyCode the key code of the key that was pressed
	 * @param event the KeyEvent object that defines the button action
	 * @return true if the event was handled, false otherwise
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is swallowed only when not cancelable; otherwise default handling applies.
		if (!cancelable && keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
