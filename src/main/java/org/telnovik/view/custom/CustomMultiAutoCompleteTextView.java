/*
 * Multi-token autocomplete input that checks for the back key before the soft keyboard handles it.
 * When the attached chat fragment is visible and showing its player, it tells that fragment to
 * enter fullscreen.
 */
package org.telnovik.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;

import app.chat.ui.ChatFragment;

public class CustomMultiAutoCompleteTextView extends AppCompatMultiAutoCompleteTextView {
    public ChatFragment chatFragment;

    public CustomMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * For the back key it calls super and then returns false, so the event continues through
     * normal dispatch. Every other key returns false without calling super.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (chatFragment != null && chatFragment.isVisible() && chatFragment.isPlayerVisible()) {
                chatFragment.enterFullscreen();
            }
            super.onKeyPreIme(keyCode, event);
            return false;
        }
        return false;
    }

    public void setChatFragment(ChatFragment chatFragment) {
        this.chatFragment = chatFragment;
    }
}
