package org.ralrabex.shield.Activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher screen that the receivers and the other screens start. Only the class they name is
 * here so far; its login screen is written with the other activities.
 */
public class LoginActivity extends AppCompatActivity {
}
