package com.tordavan.blog.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.tordavan.blog.R;

/**
 * Dialog asking for a confirmation with OK (R.id.alert_checkok) and Cancel
 * (R.id.alert_checkcancel). Both buttons go to the listener; the dialog does not dismiss itself.
 */
public class ConfirmDialog extends Dialog {

    private OnDialogClickListener listener;

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setOnDialogClickListener(OnDialogClickListener l) {
        listener = l;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons exist only once this layout is set, so the findViewById calls below must
        // come after it.
        setContentView(R.layout.confirm_dialog_layout);

        // The listener is read at click time, so it may be set after the dialog is built.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDialogClick(v);
                }
            }
        };
        // Both buttons share one handler; the listener tells them apart by id and must dismiss the
        // dialog itself.
        findViewById(R.id.alert_checkok).setOnClickListener(click);
        findViewById(R.id.alert_checkcancel).setOnClickListener(click);
    }
}
