/*
 * Builds a text-entry panel from a layout chosen by name at run time, and reports the user's
 * choice to native code. It finds the panel's edit field, OK and cancel buttons and container by
 * resource names made from the layout name plus fixed suffixes. OK, or the editor action with id
 * 6, first records whether the text is longer than the set limit. Then, like cancel, it starts a
 * KeyboardActionThread that hides the soft keyboard, waits briefly and posts a ConsoleViewOK or
 * ConsoleViewCancel event through MTFPJNI. The setters queue their changes on the Activity's UI
 * thread, and the Context passed in must be an Activity because it is cast for the inflater and
 * for runOnUiThread.
 */
package jp.co.melvinor.android.mtfp;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MTFPConsoleView extends LinearLayout {
	private Context context;
	private InputMethodManager inputMethodManager;
	private String layoutName;

	/**
	 * Maximum length checked on confirm; the constructor sets -1, and any value of zero or less
	 * disables the check.
	 */
	private int textLimit;
	/**
	 * Result of the latest length check, written by the OK and editor-action handlers and read by
	 * isOverLen.
	 */
	private boolean overLimit;

	private EditText editText;
	private Button okButton;
	private Button cancelButton;
	private View rootView;
	private LinearLayout consoleLayout;

	/**
	 * Builds no child views and sets no fields; only the two-argument constructor sets up the
	 * console panel.
	 */
	public MTFPConsoleView(Context context) {
		super(context);
	}

	public MTFPConsoleView(Context context, String layoutName) {
		super(context);
		this.context = context;
		this.layoutName = layoutName;

		LayoutInflater layoutInflater = ((Activity) this.context).getLayoutInflater();
		try {
			// Gives the calling thread a Looper if it lacks one; on a thread that already has one
			// this throws, and the exception is ignored.
			Looper.prepare();
		} catch (Exception e) {
		}

		this.rootView = layoutInflater.inflate(getLayoutIdByName(layoutName), null);
		this.addView(this.rootView);

		// Each child is found by the layout name plus a fixed suffix, e.g. a layout named console
		// needs ids console_editText, console_buttonOK, console_buttonCancel and
		// console_LinearLayout; a missing name makes findResourceIdByKeyWord return 0.
		this.editText = (EditText) this.rootView.findViewById(findResourceIdByKeyWord(layoutName + "_editText"));
		this.okButton = (Button) this.rootView.findViewById(findResourceIdByKeyWord(layoutName + "_buttonOK"));
		this.cancelButton = (Button) this.rootView.findViewById(findResourceIdByKeyWord(layoutName + "_buttonCancel"));
		this.consoleLayout = (LinearLayout) this.rootView.findViewById(findResourceIdByKeyWord(layoutName + "_LinearLayout"));
		this.textLimit = -1;
		this.overLimit = false;

		if (this.cancelButton != null) {
			this.cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Code 0 makes the thread send ConsoleViewCancel after hiding the keyboard.
					new KeyboardActionThread(0).start();
				}
			});
		}

		if (this.okButton != null) {
			this.okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Editable editable = MTFPConsoleView.this.editText.getText();
					int len = editable.length();
					// A limit of zero or less means no limit. The text is not trimmed; only the
					// flag is set from this entry, and isOverLen() reads it. Example: with a limit
					// of 10, 11 characters set the flag and 10 clear it.
					MTFPConsoleView.this.overLimit = (MTFPConsoleView.this.textLimit > 0) && (len > MTFPConsoleView.this.textLimit);

					new KeyboardActionThread(1).start();

				}
			});
		}

		if (this.editText != null) {
			this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {

						InputMethodManager imm = (InputMethodManager) MTFPConsoleView.this.getContext().getSystemService("input_method");

						// Opens the soft keyboard whenever the field gains focus, which is how
						// setAutoOpenKeyboard ends up showing it.
						imm.toggleSoftInput(0, 2);
					}
				}
			});
			this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Action id 6 takes the same path as the OK button: check the length, then
					// send ConsoleViewOK; true consumes the action, and any other id is left to
					// default handling.
					if (actionId == 6) {
						Editable editable = MTFPConsoleView.this.editText.getText();
						int len = editable.length();
						MTFPConsoleView.this.overLimit = (MTFPConsoleView.this.textLimit > 0) && (len > MTFPConsoleView.this.textLimit);

						new KeyboardActionThread(1).start();

						return true;
					}
					return false;
				}
			});
		}

		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// Queued on the UI thread, this gives the root view the same LayoutParams object
				// that its inner container holds, so the root is sized like that container.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ((LinearLayout) MTFPConsoleView.this.rootView.findViewById(MTFPConsoleView.this.findResourceIdByKeyWord(MTFPConsoleView.this.layoutName + "_LinearLayout"))).getLayoutParams();

				MTFPConsoleView.this.rootView.setLayoutParams(params);
			}
		});
	}

	/**
	 * Reads a static field of the generated R.id class by reflection, so ids can be picked by
	 * string at run time; any lookup failure prints the stack trace and returns 0.
	 */
	public int findResourceIdByKeyWord(String name) {
		R.id r = new R.id();
		try {
			return ((Integer) R.id.class.getField(name).get(r)).intValue();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Returns the current text, or an empty string when the layout had no edit field.
	 */
	public String getEditText() {
		if (this.editText != null) {
			return this.editText.getText().toString();
		}

		return "";
	}

	/**
	 * Same reflective lookup as findResourceIdByKeyWord, but in R.layout; returns 0 when no field
	 * has that name.
	 */
	public int getLayoutIdByName(String name) {
		R.layout r = new R.layout();
		try {
			return ((Integer) R.layout.class.getField(name).get(r)).intValue();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Code -1 only hides the keyboard; no event is sent.
	 */
	public void hideKeyInput() {
		new KeyboardActionThread(-1).start();
	}

	/**
	 * Reflects only the most recent confirm; it stays false until the first OK, and setTextLimit
	 * does not recompute it.
	 */
	public boolean isOverLen() {
		return this.overLimit;
	}

	/**
	 * Focusing the field triggers its focus listener, which opens the soft keyboard.
	 */
	public void setAutoOpenKeyboard() {
		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MTFPConsoleView.this.editText.requestFocus();

				MTFPConsoleView.this.editText.requestFocusFromTouch();
			}
		});
	}

	@Override
	public void setBackgroundColor(final int color) {
		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MTFPConsoleView.this.rootView.setBackgroundColor(color);
			}
		});
	}

	/**
	 * Changes the height of the edit field itself, not of the whole panel.
	 */
	public void setConsoleHeight(final int height) {
		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) MTFPConsoleView.this.editText.getLayoutParams();
				params.height = height;
				MTFPConsoleView.this.editText.setLayoutParams(params);
			}
		});
	}

	/**
	 * One params object, with width and height -1, ends up on both the inner container and the
	 * root view, so a later change to it affects both.
	 */
	public void setFullScreen() {
		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) MTFPConsoleView.this.consoleLayout.getLayoutParams();
				params.height = -1;
				params.width = -1;

				MTFPConsoleView.this.consoleLayout.setLayoutParams(params);

				MTFPConsoleView.this.rootView.setLayoutParams(params);
			}
		});
	}

	/**
	 * Maps codes 0 to 5 to input types; 0 keeps the field's current type, and any other code
	 * leaves keyboardType at 0, which is still applied.
	 */
	public void setKeyboardType(final int type) {
		((Activity) MTFPConsoleView.this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int keyboardType = 0;
				switch (type) {
				case 0:
					keyboardType = MTFPConsoleView.this.editText.getInputType();
					break;
				case 1:
					keyboardType = 131217;
					break;
				case 2:
					keyboardType = 2;
					break;
				case 3:
					keyboardType = 3;
					break;
				case 4:
					keyboardType = 8194;
					break;
				case 5:
					keyboardType = 129;
				}

				MTFPConsoleView.this.editText.setInputType(keyboardType);
			}
		});
	}

	/**
	 * Maps 0 to IME option 5 and 1 to 6, and any other code to 0; only 6 is handled by the
	 * editor-action listener, so choosing 1 makes the return key confirm.
	 */
	public void setReturnKeyType(final int type) {
		((Activity) MTFPConsoleView.this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int keyType = 0;
				switch (type) {
				case 0:
					keyType = 5;
					break;
				case 1:
					keyType = 6;
				}

				MTFPConsoleView.this.editText.setImeOptions(keyType);
			}
		});
	}

	public void setString(final String text) {
		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MTFPConsoleView.this.editText.setText(text);
			}
		});
	}

	/**
	 * Written on the UI thread, where the click and editor handlers that read it also run.
	 */
	public void setTextLimit(final int limit) {
		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MTFPConsoleView.this.textLimit = limit;
			}
		});
	}

	public void setTextSize(final int size) {
		((Activity) this.context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MTFPConsoleView.this.editText.setTextSize(size);
			}
		});
	}

	/**
	 * Running on its own thread keeps the 100 ms wait off the UI thread; code 1 sends
	 * ConsoleViewOK, 0 sends ConsoleViewCancel and -1 only hides the keyboard.
	 */
	private class KeyboardActionThread extends Thread {
		private int actionCode = 0;

		public KeyboardActionThread(int actionCode) {
			this.actionCode = actionCode;
		}

		@Override
		public void run() {
			// The keyboard is hidden and 100 ms pass before any event is sent, so the event always
			// follows the hide request.
			MTFPConsoleView.this.inputMethodManager = (InputMethodManager) MTFPConsoleView.this.context.getSystemService("input_method");

			MTFPConsoleView.this.inputMethodManager.hideSoftInputFromWindow(MTFPConsoleView.this.rootView.getApplicationWindowToken(), 0);

			try {
				sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			switch (this.actionCode) {
			case 1:
				// Each event has one parameter slot left null, so getParameterType(0) on it
				// returns TYPE_INVALID.
				MTFPEvent event1 = new MTFPEvent(new String("ConsoleViewOK"), 1);
				event1.setParameter(0, null);
				MTFPJNI.notifyEvent(event1);
				break;
			case 0:
				MTFPEvent event0 = new MTFPEvent(new String("ConsoleViewCancel"), 1);
				event0.setParameter(0, null);
				MTFPJNI.notifyEvent(event0);
			case -1:
			}
		}
	}
}
