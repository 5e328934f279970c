/*
 * A title-less dialog with a message and confirm and cancel buttons. The constructor inflates the
 * layout and routes both clicks to onClick, and setMessage and setConfirmListener fill it in. A
 * confirm click dismisses the dialog before calling the listener.
 */
package com.evnelio.moneyjar.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evnelio.moneyjar.R;

/**
 * 确认对话框：消息 + 确定 / 取消，确定时回调 onConfirm()
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    public interface ConfirmListener {
        void onConfirm();
    }

    private TextView messageView;
    private ConfirmListener confirmListener;

    public ConfirmDialog(Context context) {
        super(context);
        // requestWindowFeature must come before setContentView; the platform rejects it once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirm);
        messageView = (TextView) findViewById(R.id.confirm_message);
        Button okButton = (Button) findViewById(R.id.confirm_ok);
        Button cancelButton = (Button) findViewById(R.id.confirm_cancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_ok:
                // Dismissing first means the dialog is already closing when onConfirm runs. With a
                // null listener, confirm behaves like cancel.
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                break;
            case R.id.confirm_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }
}
