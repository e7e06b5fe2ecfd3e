/*
 * Robolectric tests that build an MTFPConsoleView for a layout name inside a started BootActivity,
 * add it over the activity's content, and drive it through its edit text and buttons. Widgets are
 * found by an id looked up from the layout name plus a suffix such as "_buttonOK" or "_editText".
 * The tests check four things: text set on the console reads back, a text limit sets isOverLen on
 * OK and on the Done action but not on Next, keyboard and return-key codes map to the edit text's
 * input type and IME options, and an unknown layout name throws.
 */
package jp.co.melvinor.gyakusai6en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MTFPConsoleViewTest {
	/**
	 * Each name must inflate and must carry the _editText, _buttonOK and _buttonCancel ids that
	 * the helpers below look up.
	 */
	private static final String[] LAYOUTS = { "defaultconsoleandroid", "defaultconsoleandroidphone",
			"defaultconsoleandroidphonetextview", "defaultconsoleandroidtextview", "defaultlayout" };

	/**
	 * Built again in setUp for each test, so consoles added by one test are not on the content of
	 * the next.
	 */
	private BootActivity activity;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume, so it has a window that
		// addContentView can add to.
		activity = Robolectric.buildActivity(BootActivity.class).setup().get();
	}

	/** As the engine: a console by layout name, added over the game's view */
	private MTFPConsoleView addConsole(String layout) {
		MTFPConsoleView console = new MTFPConsoleView(activity, layout);
		// Full width and only as tall as its content, added on top of what the activity already
		// shows rather than replacing it.
		activity.addContentView(console, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return console;
	}

	private static void press(MTFPConsoleView console, String layout, String button) {
		// The id is resolved by name at run time: "defaultlayout" and "buttonOK" give
		// "defaultlayout_buttonOK". performClick runs the button's click listener before it
		// returns.
		console.findViewById(console.findResourceIdByKeyWord(layout + "_" + button)).performClick();
	}

	private static EditText editText(MTFPConsoleView console, String layout) {
		return console.findViewById(console.findResourceIdByKeyWord(layout + "_editText"));
	}

	@Test
	public void everyLayoutTakesTextAndItsButtonsSendOkOrCancel() throws Exception {
		for (String layout : LAYOUTS) {
			MTFPConsoleView console = addConsole(layout);
			console.setString("Sample " + layout);
			assertEquals("Sample " + layout, console.getEditText());
			press(console, layout, "buttonOK");
			press(console, layout, "buttonCancel");
			// No limit is set in this test, so OK and Cancel leave the over-length flag clear for
			// every layout.
			assertFalse(console.isOverLen());
		}
		// the events go out from their own threads after the keyboard has had time to close
		Thread.sleep(300);
	}

	@Test
	public void textOverTheLimitIsFlaggedOnOkAndOnDone() {
		MTFPConsoleView onOk = addConsole("defaultlayout");
		// With a limit of 4, "four" passes and "five!" (5 characters) sets the flag. The next OK
		// with "five" clears it again, so the flag follows the latest check and does not latch.
		onOk.setTextLimit(4);
		onOk.setString("four");
		press(onOk, "defaultlayout", "buttonOK");
		assertFalse(onOk.isOverLen());
		onOk.setString("five!");
		press(onOk, "defaultlayout", "buttonOK");
		assertTrue(onOk.isOverLen());
		onOk.setString("five");
		press(onOk, "defaultlayout", "buttonOK");
		assertFalse(onOk.isOverLen());

		MTFPConsoleView onDone = addConsole("defaultconsoleandroid");
		onDone.setTextLimit(4);
		onDone.setString("five!");
		EditText edit = editText(onDone, "defaultconsoleandroid");
		// onEditorAction hands the action to the edit text's listener. Next leaves the flag alone,
		// while Done checks the length like OK.
		edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertFalse(onDone.isOverLen());
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(onDone.isOverLen());
		onDone.setString("five");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(onDone.isOverLen());
	}

	@Test
	public void keyboardAndReturnKeyTypesApplyToTheEditText() {
		MTFPConsoleView console = addConsole("defaultconsoleandroidphone");
		EditText edit = editText(console, "defaultconsoleandroidphone");
		// Code 2 gives a number keyboard and 5 a password text keyboard. A later 0 leaves the
		// password type in place, so 0 does not reset it.
		console.setKeyboardType(2);
		assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
		console.setKeyboardType(5);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
		console.setKeyboardType(0);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
		// Return-key code 1 maps to Done and 0 to Next.
		console.setReturnKeyType(1);
		assertEquals(EditorInfo.IME_ACTION_DONE, edit.getImeOptions());
		console.setReturnKeyType(0);
		assertEquals(EditorInfo.IME_ACTION_NEXT, edit.getImeOptions());
	}

	@Test
	public void unknownLayoutNameHasNothingToInflate() {
		// The failure comes from the constructor itself, so a console for an unknown name is never
		// built.
		assertThrows(Resources.NotFoundException.class, () -> new MTFPConsoleView(activity, "nosuchconsole"));
	}
}
