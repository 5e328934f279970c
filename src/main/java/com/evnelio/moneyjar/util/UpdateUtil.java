/*
 * Turns the JSON body of a version check into UI. Status 100 with needUpdate shows a dialog whose
 * confirm button passes the download URL to any app that can view it; any other status is only
 * logged. The showLatest flag, fixed at construction, decides whether the quiet outcomes also
 * reach the user as a toast: a failure message, or the message that the app is up to date. Callers
 * pass the raw body; a body that is not JSON is logged and dropped.
 */
package com.evnelio.moneyjar.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evnelio.moneyjar.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the app/checkAppVersion answer
 * {"status":100,"msg":..,"needUpdate":bool,"versionCode":int,"versionName":..,"downloadUrl":..,"updateContent":..}:
 * a newer version is offered in a dialog whose button opens its download URL; otherwise, when
 * showLatest is set, a toast says the app is up to date.
 */
public class UpdateUtil {

    private final Context context;
    private final boolean showLatest;

    public UpdateUtil(Context context, boolean showLatest) {
        this.context = context;
        this.showLatest = showLatest;
    }

    public void handleUpdateResponse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            // A missing status reads as 0, so it takes the failure branch.
            int status = obj.optInt("status");
            if (status != 100) {
                String msg = obj.optString("msg");
                Log.i("UpdateUtil", "checkAppVersion status " + status + " " + msg);
                if (showLatest && !TextUtils.isEmpty(msg)) {
                    CommonUtil.showToast(context, msg);
                }
                return;
            }
            // A missing needUpdate reads as false, so an answer without it counts as up to date.
            if (obj.optBoolean("needUpdate")) {
                showUpdateDialog(obj.optString("updateContent"), obj.optString("downloadUrl"));
            } else if (showLatest) {
                CommonUtil.showToast(context, R.string.already_latest);
            }
        } catch (JSONException e) {
            Log.i("UpdateUtil", "bad checkAppVersion answer: " + e);
        }
    }

    private void showUpdateDialog(String updateContent, final String downloadUrl) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.update_title)
                .setMessage(updateContent)
                .setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
