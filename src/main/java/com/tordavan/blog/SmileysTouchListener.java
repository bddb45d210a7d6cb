/*
 * On a finger-down while the smiley grid shows, hides the grid and its delete button and resets
 * the toggle's background; it returns false so the touched view still handles the event.
 */
package com.tordavan.blog;

import android.view.MotionEvent;
import android.view.View;

class SmileysTouchListener implements View.OnTouchListener {

    final CommentEditBody body;

    SmileysTouchListener(CommentEditBody body) {
        this.body = body;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN && body.viewStateHelper.isVisible(body.smileysGrid)) {
            body.viewStateHelper.fadeOut(body.smileysGrid, false);
            body.viewStateHelper.fadeOut(body.deleteButton, false);
            body.textSwitchButton.setBackgroundResource(R.drawable.v1_0_smileys_button_bg);
        }
        return false;
    }
}
