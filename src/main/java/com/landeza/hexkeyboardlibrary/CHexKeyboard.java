/*
 * Drives an on-screen hex keypad that replaces the system keyboard on chosen EditText fields of
 * one activity. The constructor loads the key layout from R.xml.hexkbd into the activity's
 * KeyboardView and keeps the system soft input hidden. registerEditText then ties each field's
 * focus changes and clicks to showCustomKeyboard and hideCustomKeyboard. Every key press goes to
 * one listener, which edits whichever EditText holds focus at that moment, so one keyboard serves
 * all registered fields.
 */
package com.landeza.hexkeyboardlibrary;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

/**
 * <p>
 *     <b>CHexKeyboard</b>
 * </p>
 * On-screen hex keyboard shown instead of the system keyboard for the registered fields.
 */
public class CHexKeyboard {
    /**
     * Delete and Done reuse the framework key codes. The four cursor codes from 55000 up are
     * matched before the default branch, which would otherwise insert them as characters.
     */
    public static final int KEYCODE_DELETE = Keyboard.KEYCODE_DELETE;
    public static final int KEYCODE_DONE = Keyboard.KEYCODE_CANCEL;
    public static final int KEYCODE_RETURN = 10;
    public static final int KEYCODE_ALLLEFT = 55000;
    public static final int KEYCODE_LEFT = 55001;
    public static final int KEYCODE_RIGHT = 55002;
    public static final int KEYCODE_ALLRIGHT = 55003;

    private Activity mHostActivity;
    private KeyboardView mKeyboardView;

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // Focus is looked up on every key, so the same keyboard edits whichever field is
            // active. Keys pressed while a non-EditText view has focus are dropped.
            View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
            if (!(focusCurrent instanceof EditText))
                return;
            EditText edittext = (EditText) focusCurrent;
            Editable editable = edittext.getText();
            int start = edittext.getSelectionStart();
            int end = edittext.getSelectionEnd();
            switch (primaryCode) {
                // With a selection, the selected text is removed. With none, the character before
                // the cursor is removed, and nothing happens at position 0.
                case KEYCODE_DELETE:
                    if (start != end)
                        editable.delete(start, end);
                    else if (start > 0)
                        editable.delete(start - 1, start);
                    break;
                case KEYCODE_DONE:
                    hideCustomKeyboard();
                    break;
                case KEYCODE_RETURN:
                    // Return moves focus to the next view below, for example from the first field
                    // to the second. When there is no such view, the keyboard closes.
                    View next = focusCurrent.focusSearch(View.FOCUS_DOWN);
                    if (next != null)
                        next.requestFocus();
                    else
                        hideCustomKeyboard();
                    break;
                case KEYCODE_ALLLEFT:
                    edittext.setSelection(0);
                    break;
                case KEYCODE_LEFT:
                    // Left and right collapse any selection and move one place from its start,
                    // stopping at either end of the text.
                    if (start > 0)
                        edittext.setSelection(start - 1);
                    break;
                case KEYCODE_RIGHT:
                    if (start < editable.length())
                        edittext.setSelection(start + 1);
                    break;
                case KEYCODE_ALLRIGHT:
                    edittext.setSelection(editable.length());
                    break;
                default:
                    // Any other code is taken as a character that replaces the selection or is
                    // inserted at the cursor; for example, code 65 inserts "A".
                    editable.replace(start, end, Character.toString((char) primaryCode));
                    break;
            }
        }

        @Override public void onPress(int primaryCode) { }
        @Override public void onRelease(int primaryCode) { }
        @Override public void onText(CharSequence text) { }
        @Override public void swipeLeft() { }
        @Override public void swipeRight() { }
        @Override public void swipeDown() { }
        @Override public void swipeUp() { }
    };

    public CHexKeyboard(Activity host, int keyboardViewId) {
        mHostActivity = host;
        // findViewById needs the activity's layout to be set already, so the keyboard is built
        // after setContentView.
        mKeyboardView = (KeyboardView) host.findViewById(keyboardViewId);
        mKeyboardView.setKeyboard(new Keyboard(host, R.xml.hexkbd));
        mKeyboardView.setPreviewEnabled(false);
        mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
        host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public boolean isCustomKeyboardVisible() {
        return mKeyboardView.getVisibility() == View.VISIBLE;
    }

    public void showCustomKeyboard() {
        // The enabled state follows visibility, so a hidden keyboard takes no input.
        mKeyboardView.setVisibility(View.VISIBLE);
        mKeyboardView.setEnabled(true);
    }

    public void hideCustomKeyboard() {
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setEnabled(false);
    }

    /**
     * The field shows this keyboard, not the system one, when it gets focus or is tapped.
     */
    public void registerEditText(int editTextId) {
        EditText edittext = (EditText) mHostActivity.findViewById(editTextId);
        // The system keyboard stays away when the field gains focus; the focus listener shows this
        // keyboard instead and hides it when focus leaves.
        edittext.setShowSoftInputOnFocus(false);
        edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    showCustomKeyboard();
                else
                    hideCustomKeyboard();
            }
        });
        // A tap on a field that already has focus causes no focus change, so this click listener
        // is what reopens the keyboard after Done has hidden it.
        edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustomKeyboard();
            }
        });
    }
}
