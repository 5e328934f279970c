/*
 * Changes the user's nickname. The confirm button trims the field, refuses empty input with a
 * toast and checks the network, and saveNickname posts uid and uname through postAndToast. The
 * Runnable passed along returns result code 100 with the nickname under "userNickname" and closes
 * the screen. Unlike the Alipay screen, it stores nothing in preferences.
 */
package com.evnelio.moneyjar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnelio.moneyjar.util.CommonUtil;
import com.evnelio.moneyjar.util.SpHelper;

import java.util.TreeMap;

/** 修改昵称: saves uname through user/updateUserInformation, returns 100 with "userNickname". */
public class NicknameActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private EditText nicknameEdit;
    /**
     * Set by submitNickname; the Runnable reads it later, so the result carries the value that was
     * sent.
     */
    private String nickname;
    private long uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);
        context = this;
        // 0 is the fallback when "user_uid" is absent.
        uid = new SpHelper(context, "UserInfo").getLong("user_uid", 0);
        initViews();
    }

    private void initViews() {
        RelativeLayout back = (RelativeLayout) findViewById(R.id.public_back);
        TextView title = (TextView) findViewById(R.id.title_view);
        title.setText(R.string.nickname);
        nicknameEdit = (EditText) findViewById(R.id.nickname_et);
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
                submitNickname();
                break;
        }
    }

    private void submitNickname() {
        // Trimming makes whitespace-only input count as empty, so it never reaches the request.
        nickname = nicknameEdit.getText().toString().trim();
        if (CommonUtil.isEmpty(nickname)) {
            CommonUtil.showToast(context, R.string.nickname_isnot_empty);
            return;
        }
        if (CommonUtil.isNetworkAvailable(context)) {
            saveNickname();
        } else {
            CommonUtil.showToast(context, R.string.isnetwork);
        }
    }

    private void saveNickname() {
        // The TreeMap orders the parameters by key: uid before uname.
        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("uid", uid + "");
        map.put("uname", nickname);
        postAndToast(map, "http://www.app-server.example/app-api/user/updateUserInformation", new Runnable() {
            @Override
            public void run() {
                // This result is the only way the new name leaves the screen; the edit field is
                // never pre-filled from storage.
                Intent intent = new Intent();
                intent.putExtra("userNickname", nickname);
                setResult(100, intent);
                finish();
            }
        });
    }
}
