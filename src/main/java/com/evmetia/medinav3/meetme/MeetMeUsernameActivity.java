/*
 * Shows a text field and a share button. The button's handler packs the typed text into a result
 * Intent, sets RESULT_OK and finishes. The share button is the only place this code sets a result.
 */
package com.evmetia.medinav3.meetme;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppActivity;

/**
 * Asks for the name to show with a shared location and returns it as "selectedUsername" (empty
 * when nothing was typed).
 */
public class MeetMeUsernameActivity extends BaseAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetme_username);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setActionBarTitle(getString(R.string.meet_me));

        final EditText edtUsername = findViewById(R.id.edtMeetMeUsername);
        findViewById(R.id.btnMeetMeUsernameShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The text is read at tap time, so it holds what was typed. An empty field gives
                // "" rather than null.
                data.putExtra("selectedUsername", edtUsername.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
