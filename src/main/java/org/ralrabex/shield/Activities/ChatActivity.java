/*
 * Screen that only inflates activity_chat; as a plain AppCompatActivity it skips BaseActivity's
 * login and signature checks.
 */
package org.ralrabex.shield.Activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.ralrabex.shield.R;

public class ChatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
    }
}
