/*
 * These tests drive NativeEditbox through its static entry points and check two things: the edit
 * box views it adds, and the begin/changed/end lines that Natives records for the game. create
 * opens a box and keeps its views in the fields. assertClosed checks the recorded lines, checks
 * that the box left the view tree and that focus went back to the GL surface, and then clears the
 * record so that a second box in the same test starts fresh.
 */
package com.velverel.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.velverel.lib.NativeEditbox;
import com.velverel.lib.R;

import java.util.Arrays;

import org.junit.Test;

public class NativeEditboxTest extends GameTest {

    private View box;
    private EditText edit;

    /**
     * The arguments go straight to createEditbox. The test expects the box to be the second child
     * of the content root's first child.
     */
    private void create(int idx, int inputMode, int inputFlag, int returnType, int maxLength, String text) {
        controller.windowFocusChanged(true);
        NativeEditbox.createEditbox(idx, "name", "OK!", "No", inputMode, inputFlag, returnType, maxLength, 300);
        NativeEditbox.setText(idx, text);
        idle();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Two children means the game view plus exactly one box, so a box left over from an
        // earlier create in the same test makes this fail.
        assertEquals(2, root.getChildCount());
        box = root.getChildAt(1);
        edit = box.findViewById(R.id.editbox);
    }

    private void assertClosed(String... calls) {
        idle();
        assertEquals(Arrays.asList(calls), Natives.calls);
        assertEquals(null, box.getParent());
        assertTrue(activity.getGLSurfaceView().isFocused());
        Natives.calls.clear();
    }

    @Test
    public void createTypeAndSure() {
        // With inputMode 6 and returnType 1, the field is expected to be a text password field
        // whose IME action is Done.
        create(0, 6, 0, 1, 0, "hi");
        assertEquals("name", edit.getHint().toString());
        assertEquals("OK!", ((Button) box.findViewById(R.id.sure)).getText().toString());
        assertEquals("No", ((Button) box.findViewById(R.id.cancel)).getText().toString());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        assertEquals(EditorInfo.IME_ACTION_DONE, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        assertTrue(edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertTrue(edit.isFocused());
        edit.append("!");
        box.findViewById(R.id.sure).performClick();
        // The expected order is begin, then one changed line for the initial setText "hi", one for
        // the append, and end with the final text.
        assertClosed("begin 0", "changed 0 hi", "changed 0 hi!", "end 0 hi!");
    }

    @Test
    public void byteLimitClearAndCancel() {
        // maxLength 5 counts bytes here. After "c", the text "abc" is 3 bytes, and the two emoji
        // (surrogate pairs) would take it past 5, so that append is dropped and the text stays
        // "abc".
        create(1, 6, 1, 0, 5, "ab");
        edit.append("c");
        idle();
        edit.append("\uD83D\uDE00\uD83D\uDE00");
        idle();
        assertEquals("abc", edit.getText().toString());
        View clear = box.findViewById(R.id.clearImg);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        idle();
        assertEquals("", edit.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        box.findViewById(R.id.cancel).performClick();
        // "changed 1 abc" appears twice, once for the "c" and once for the rejected emoji append.
        // Cancel puts back "ab", the text the box opened with, not the cleared "".
        assertClosed("begin 1", "changed 1 ab", "changed 1 abc", "changed 1 abc", "changed 1 ", "changed 1 ab", "end 1 ab");

        // maxLength 0 sets no limit, so all eight characters stay. destroyEditbox ends editing
        // with the current text.
        create(2, 6, 1, 0, 0, "");
        edit.append("abcdefgh");
        NativeEditbox.destroyEditbox(2);
        assertClosed("begin 2", "changed 2 ", "changed 2 abcdefgh", "end 2 abcdefgh");
    }

    @Test
    public void enterClosesOnlySingleLine() {
        // With inputMode 0, Enter inserts a newline and the box stays open. With inputMode 6 in
        // the second box, Enter ends editing at once and leaves the text unchanged.
        create(3, 0, 5, 0, 0, "a");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals("a\n", edit.getText().toString());
        NativeEditbox.destroyEditbox(3);
        assertClosed("begin 3", "changed 3 a", "changed 3 a\n", "end 3 a\n");

        create(4, 6, 5, 0, 0, "b");
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertClosed("begin 4", "changed 4 b", "end 4 b");
    }
}
