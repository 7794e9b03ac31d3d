/*
 * Checks the typed message and, when it has text, starts the user's mail app through
 * ACTION_SENDTO. The message becomes the body, and the subject is built from the app name and the
 * installed version. All of this happens in sendFeedback, which the send button set up in onCreate
 * runs.
 */
package com.talvivo.gloantivirus;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * Hands a typed message to the user's mail app (ACTION_SENDTO), addressed to the app's makers,
 * with the app name and version as the subject.
 */
public class Feedback extends BaseActivity {

    private EditText messageEdit;

    @Override
    protected int getLayoutResId() {
        return R.layout.feedback;
    }

    @Override
    protected boolean hasBackNavigation() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.feedback_title));
        messageEdit = (EditText) findViewById(R.id.feedback_message);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    private void sendFeedback() {
        // Trimmed, so a message of only spaces counts as empty and is refused with an error on the
        // field.
        String message = messageEdit.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            messageEdit.setError(getString(R.string.feedback_empty));
            return;
        }
        // Stays empty if the package lookup fails, so the subject is still built, just without a
        // version.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A mailto: URI with SENDTO offers only apps that handle mail addresses; the address comes
        // from the feedback_address string.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_address)));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject, getString(R.string.app_name), versionName));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
    }
}
