/*
 * Changes the user's password. The confirm button trims both fields, refuses an empty old or new
 * password with its own toast, and checks the network. updatePassword then posts uid, old_pwd and
 * new_pwd through postAndToast. The Runnable passed along only closes the screen; nothing is
 * stored locally and no result is set.
 */
package com.evnelio.moneyjar;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.SpHelper;

import java.util.TreeMap;

/** 修改密码: the backend checks old_pwd against the user's password and keeps new_pwd. */
public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    /**
     * Set by submitPassword just before updatePassword builds the request from them.
     */
    private String oldPassword, newPassword;
    private long uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        context = this;
        // The stored user id names whose password changes; 0 is the fallback when none is stored.
        uid = new SpHelper(context, "UserInfo").getLong("user_uid", 0);
        initViews();
    }

    private void initViews() {
        RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
        TextView title = (TextView) findViewById(R.id.title_view);
        title.setText(R.string.modify_password);
        oldPasswordEdit = (EditText) findViewById(R.id.old_password_et);
        newPasswordEdit = (EditText) findViewById(R.id.new_password_et);
        Button determine = (Button) findViewById(R.id.determine_btn);
        back.setOnClickListener(this);
        determine.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.public_back:
                finish();
                break;
            case R.id.determine_btn:
                submitPassword();
                break;
        }
    }

    private void submitPassword() {
        oldPassword = oldPasswordEdit.getText().toString().trim();
        newPassword = newPasswordEdit.getText().toString().trim();
        // The old password is checked first, so with both fields empty only the old-password
        // message appears.
        if (CommonUtil.isEmpty(oldPassword)) {
            CommonUtil.showToast(context, R.string.password_isnot_empty);
            return;
        }
        if (CommonUtil.isEmpty(newPassword)) {
            CommonUtil.showToast(context, R.string.newpassword_isnot_empty);
            return;
        }
        // Without a network only a toast is shown, and the entered values stay in the fields for
        // another try.
        if (CommonUtil.isNetworkAvailable(context)) {
            updatePassword();
        } else {
            CommonUtil.showToast(context, R.string.isnetwork);
        }
    }

    private void updatePassword() {
        // A TreeMap sends the parameters in key order: new_pwd, old_pwd, uid.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("uid", uid + "");
        map.put("old_pwd", oldPassword);
        map.put("new_pwd", newPassword);
        postAndToast(map, "http://www.app-server.example/app-api/user/updatePassword", new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }
}
