/*
 * Keeps the clear icon in the right compound-drawable slot in step with the text through a
 * TextWatcher. onTouchEvent clears the text when a touch lifts inside that slot.
 */
package com.VelriRen.security.chat.lock.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear icon at its right while it holds text; a touch that goes up on the
 * icon empties it.
 */
public class EditTextClearableEditable extends EditText {
    private Drawable clearIcon;

    public EditTextClearableEditable(Context context) {
        super(context);
        clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // Called once here because the watcher only fires on later edits.
        updateClearIcon();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
    }

    private void updateClearIcon() {
        Drawable[] d = getCompoundDrawables();
        // Only the right slot changes; the other three drawables stay as they were.
        setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], length() > 0 ? clearIcon : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getTotalPaddingRight()) {
            setText("");
        }
        return super.onTouchEvent(event);
    }
}
