package com.tordavan.blog.view;

import android.view.View;

/**
 * Receives the button clicks of a ConfirmDialog; switch on v.getId().
 */
public interface OnDialogClickListener {

    /**
     * v is the clicked button; dismissing the dialog is up to the receiver.
     */
    void onDialogClick(View v);
}
