/*
 * Shows a text-entry console inflated from a layout whose name is passed in, and reports OK, Done
 * and Cancel to native code as events named "ConsoleViewOK" and "ConsoleViewCancel". The child
 * views are found by appending fixed suffixes to the layout name and looking the ids up by
 * reflection on R.id. Each submit first records in overLength whether the text exceeded textLimit,
 * then a ConsoleEventThread hides the soft keyboard and calls MTFPJNI.notifyEvent off the UI
 * thread. The public setters hand their work to the Activity's UI thread, so they may be called
 * from any thread. The host context must be an Activity, because every UI post goes through a cast
 * to Activity.
 */
package jp.co.melvinor.gyakusai6en;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MTFPConsoleView extends LinearLayout {
	// entry point root
	private Context hostContext;

	// view layout
	private View rootView;

	// Keyboard
	private InputMethodManager inputMethodManager;

	// layout name
	private String layoutName;

	// consoleEditText
	private EditText editText;
	
	//OK・キャンセルボタン
	private Button okButton, cancelButton;
	
	//コンソール全画面
	private LinearLayout consoleLayout;

	//最大文字数
	private int textLimit;
	
	/**
	 * Set on each OK or Done: whether that text has more characters than a positive textLimit.
	 */
	private boolean overLength;	
	
	/**
	 * コンストラクタ
	 */
	public MTFPConsoleView(Context context) {
		// Leaves every field at its default; only the two-argument constructor inflates and wires
		// the console, and the setters depend on the fields it fills.
		super(context);
	}
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param layoutName
	 */
	public MTFPConsoleView(Context context, String layoutName) {
		// The context must be an Activity, or the cast below throws ClassCastException; layoutName
		// must be the name of a field in R.layout.
		super(context);

		// setting host
		this.hostContext = context;

		// setting layout name
		this.layoutName = layoutName;

		// get layout inflater
		LayoutInflater layoutInflater = ((Activity) (this.hostContext))
				.getLayoutInflater();

		// prepare a looper; fails silently if this thread already has one
		try {
			Looper.prepare();
		} catch (Exception e) {
		}

		// inflater
		this.rootView = layoutInflater.inflate(
				this.getLayoutIdByName(this.layoutName), null);

		// The inflated layout becomes this view's only child, so all console content sits inside
		// rootView.
		this.addView(this.rootView);

		// setting editText
		this.editText = (EditText) this.rootView.findViewById(this
				.findResourceIdByKeyWord(this.layoutName + "_editText"));
		// Each id is a field named "<layoutName>_<suffix>" in R.id, e.g. "console_buttonOK" for
		// layout "console"; the null checks below let a layout leave out either button or the text
		// field.
		this.okButton = (Button) this.rootView.findViewById(this
				.findResourceIdByKeyWord(this.layoutName + "_buttonOK"));
		this.cancelButton = (Button) this.rootView.findViewById(this
				.findResourceIdByKeyWord(this.layoutName + "_buttonCancel"));
		
		this.consoleLayout = (LinearLayout) this.rootView.findViewById(this
				.findResourceIdByKeyWord(this.layoutName + "_LinearLayout"));
 
		// A value of -1 means no limit, because overLength can only become true while textLimit is
		// greater than zero.
		this.textLimit = -1;
		
		this.overLength = false;
		
		//キャンセルボタンclickListener
		if(cancelButton != null){
			// Cancel skips the length check, so overLength keeps the result of the last OK or
			// Done.
			cancelButton.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					new ConsoleEventThread(ConsoleEventThread.ACTION_CANCEL).start();	
		    	}	
			});
    	}


		//OKボタンclick listener
		if(okButton != null){
			okButton.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(View v) {
					// Worked example: with textLimit 10 and 12 characters typed, overLength is
					// true; with a limit of 0 or -1 it is false whatever the length.
					int inputLength = editText.getText().length();

					overLength = (textLimit > 0 && inputLength > textLimit);
					// overLength is written before start(), so it already holds this submit's
					// result when the event thread sends the notify.
					new ConsoleEventThread(ConsoleEventThread.ACTION_OK).start();
		    	}	
			});
    	}

		if (this.editText != null) {

			/**
			 * edittextのlistener
			 */
			this.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager) getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// toggleSoftInput flips the keyboard's current state instead of forcing it
						// open; the flags are show 0 and hide HIDE_NOT_ALWAYS.
						imm.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			});

			this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean defAction = false;
					// Only the Done action submits; setReturnKeyType(1) is what selects Done. Any
					// other action returns false so the system's default handling, such as Next
					// moving focus, still runs.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						defAction = true;
				    	int inputLength = editText.getText().length();

						// Uses the same length rule as the OK button, so Done and OK report
						// overLength in the same way.
						overLength = (textLimit > 0 && inputLength > textLimit);
						new ConsoleEventThread(ConsoleEventThread.ACTION_OK).start();	

					}
					// Returning true consumes the Done action.
					return defAction;
				}
			});
		}

		// ui thread
		((Activity) (this.hostContext)).runOnUiThread(new Runnable() {
			// The view was inflated with a null parent, so its XML layout params were not kept;
			// this copies the params of the "<layoutName>_LinearLayout" child onto rootView once
			// the UI thread runs.
			@Override
			public void run() {
				// lp
				LayoutParams currentLayoutParams = (LayoutParams) ((LinearLayout) rootView
						.findViewById(findResourceIdByKeyWord(layoutName
								+ "_LinearLayout"))).getLayoutParams();

				// set result
				rootView.setLayoutParams(currentLayoutParams);
			}
		});

	}

	/**
	 * Runs on its own thread so that the keyboard hide, the 100 ms wait and the native notify stay
	 * off the UI thread. It sends exactly one event per start, chosen by action.
	 */
	private final class ConsoleEventThread extends Thread {

		private int action = 0;
			
		/**
		 * Action codes; any other value sends no event after the keyboard is hidden.
		 */
		public static final int ACTION_CANCEL = 0;
		public static final int ACTION_OK = 1;

		public ConsoleEventThread(int act) {
			this.action = act;
		}
		
		@Override
		public final void run() {

			// hide soft keyboard
			inputMethodManager = (InputMethodManager) hostContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			// The window token comes from rootView, so the hide applies to whatever window the
			// console is attached to.
			inputMethodManager.hideSoftInputFromWindow(rootView
					.getApplicationWindowToken(), 0);

			try {
				// Puts 100 ms between the hide request and the native notify; an interrupt only
				// prints a stack trace and the event is still sent.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// body
			switch (this.action) {
			case ACTION_CANCEL:
			{
				MTFPEvent currentEvent = new MTFPEvent(
						new String("ConsoleViewCancel"), 1);
				// The one parameter slot is left null, so the native side sees TYPE_NONE at index
				// 0. The text and the length result are read separately through getEditText and
				// isOverLen.
				currentEvent.setParameter(0, null);
			
				MTFPJNI.notifyEvent(currentEvent);
			}
			break;
			case ACTION_OK:
			{
				MTFPEvent currentEvent = new MTFPEvent(
						new String("ConsoleViewOK"), 1);
				currentEvent.setParameter(0, null);
			
				MTFPJNI.notifyEvent(currentEvent);
			}
			break;

			}
		}
	}
	
	
	/**
	 * find resource id by keyword
	 * 
	 * @param param
	 *            keyword
	 * @return
	 */
	public int findResourceIdByKeyWord(String param) {
		// result
		int result = 0;

		try {
			// Reads the static int field named param from R.id; the instance passed to get is
			// ignored for a static field. Every caught failure, such as an unknown name, prints a
			// stack trace and returns 0.
			result = (Integer) R.id.class.getField(param).get(new R.id());
		} catch (SecurityException e1) {
			e1.printStackTrace();
		} catch (NoSuchFieldException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}

		return result;
	}

	
	/**
	 * エディットテキストのデータを取得
	 */
	public String getEditText() {
		
		String result = "";
		
		if(this.editText != null){
			// Returns "" when the layout had no edit text, so callers never get null here.
			result = this.editText.getText().toString();
		}
		return result;
		
	}
	

	/**
	 * getter
	 * 
	 * @param param
	 * @return
	 */
	public int getLayoutIdByName(String param) {
		int result = 0;
        try {
        	
            // Same reflection lookup as findResourceIdByKeyWord, but in R.layout; 0 is returned on
            // any caught failure and is not a usable layout id for inflate.
            result = (Integer) R.layout.class.getField(param)
                    .get(new R.layout());
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (NoSuchFieldException e1) {
            e1.printStackTrace();
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }
        return result;    
	}

	/**
	 * 文字数超過ステータスの取得
	 * 
	 */
	public boolean isOverLen(){
		// Holds the result of the most recent OK or Done and stays false until the first one.
		return overLength;
	}
	
	/**
	 * Focus the edit text so the keyboard opens
	 */
	public void setAutoOpenKeyboard() {
		((Activity) (this.hostContext)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editText.requestFocus();
				// requestFocusFromTouch also puts the window in touch mode. The focus gain fires
				// the listener set in the constructor, which toggles the soft keyboard.
				editText.requestFocusFromTouch();

			}
		});
	}

	/**
	 * 背景色設定
	 * 
	 * @param param
	 */
	@Override
	public void setBackgroundColor(int param) {
		
		final int color = param;
		
		((Activity) (this.hostContext)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Overrides the LinearLayout method but colors rootView, the inflated child, not
				// this view itself; the work is posted to the UI thread.
				rootView.setBackgroundColor(color);
			}
		});

	}

	/**
	 * Set the height in pixels
	 * 
	 * @param param
	 */
	public void setConsoleHeight(int param) {
		
		final int height = param;
		
		((Activity) (this.hostContext)).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The height is applied to the edit text only, not to the whole console. The cast
				// to LinearLayout.LayoutParams holds only while the edit text's parent is a
				// LinearLayout.
				LayoutParams currentLayoutParams = (LayoutParams) editText
						.getLayoutParams();

				currentLayoutParams.height = height;

				// set result
				editText.setLayoutParams(currentLayoutParams);
			}
		});
	}

	/**
	 * Stretch the console to fill its parent
	 */
	public void setFullScreen() {
		((Activity) (this.hostContext)).runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The same params object is given to both consoleLayout and rootView, so both fill
				// their parents and any later change to it affects both.
				LayoutParams currentLayoutParams = (LayoutParams) consoleLayout.getLayoutParams();
				
				currentLayoutParams.height = LayoutParams.MATCH_PARENT;
				currentLayoutParams.width = LayoutParams.MATCH_PARENT;

				consoleLayout.setLayoutParams(currentLayoutParams);

				// set result
				rootView.setLayoutParams(currentLayoutParams);
							
			}
		});
	}

	/**
	 * Set the keyboard type
	 * 
	 * @param param
	 */
	public void setKeyboardType(int param) {
		
		final int keyboardType = param;

		((Activity) (this.hostContext)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				int type = 0;
				// Codes: 0 keeps the current type, 1 visible-password multi-line text, 2 number, 3
				// phone, 4 decimal number, 5 hidden password. Any other code leaves type at 0,
				// which is InputType.TYPE_NULL.
				switch (keyboardType) {
				case 0:
					type = editText.getInputType();
					break;
				case 1:
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							| InputType.TYPE_TEXT_FLAG_MULTI_LINE;
					break;
				case 2:
					type = InputType.TYPE_CLASS_NUMBER;
					break;
				case 3:
					type = InputType.TYPE_CLASS_PHONE;
					break;
				case 4:
					type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
					break;
				case 5:
					type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
					break;
				}
				editText.setInputType(type);
			}
		});
	}

	/**
	 * Input key type
	 * 
	 * @param param
	 */
	public void setReturnKeyType(int param) {
		
		final int returnKeyType = param;
		
		((Activity) (this.hostContext)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
								
				int iMEOpt = 0;
				// 0 selects Next and 1 selects Done; any other code leaves 0,
				// IME_ACTION_UNSPECIFIED. Only Done triggers the OK path in the editor listener.
				switch (returnKeyType) {
				case 0:
					iMEOpt = EditorInfo.IME_ACTION_NEXT;
					break;
				case 1:
					iMEOpt = EditorInfo.IME_ACTION_DONE;
					break;
				}
				editText.setImeOptions(iMEOpt);

			}
		});
	}

	/**
	 * 文字列設定
	 * 
	 * @param param
	 */
	public void setString(String param) {
			
		final String str = param;
		
		((Activity) (this.hostContext)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted to the UI thread, so the text may not be visible yet when this method
				// returns.
				editText.setText(str);
			}
		});

	}
	

	/**
	 * 最大文字数
	 * 
	 * @param param
	 */
	public void setTextLimit(int param) {
		final int limit = param;
			
		((Activity) (this.hostContext)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Written on the UI thread, where the OK and Done listeners also read it, so the
				// next submit sees the new limit. A limit of zero or below disables the check.
				textLimit = limit;
			}
		});
	}	
	
	/**
	 * 文字サイズ設定
	 * 
	 * @param param
	 */
	public void setTextSize(int param) {
		
		final int size = param;
		
		((Activity) (this.hostContext)).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// TextView.setTextSize(float) takes scaled-pixel units, so the int is read as sp.
				editText.setTextSize(size);
			}
		});
	}
	
}
