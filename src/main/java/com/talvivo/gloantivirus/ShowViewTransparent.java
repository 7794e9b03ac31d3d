/*
 * Shows a hint naming the app over whatever screen lies beneath, and closes on any tap of its root
 * view, which returns the user to that screen.
 */
package com.talvivo.gloantivirus;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

/**
 * A translucent hint opened over the system accessibility settings, telling the user to turn on
 * the app's service there. A tap anywhere closes it.
 */
public class ShowViewTransparent extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_view_transparent);
        TextView hintTxt = (TextView) findViewById(R.id.transparent_hint);
        hintTxt.setText(getString(R.string.transparent_hint, getString(R.string.app_name)));
        // The listener sits on the root view, so a tap anywhere on the layout ends the activity.
        findViewById(R.id.transparent_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
