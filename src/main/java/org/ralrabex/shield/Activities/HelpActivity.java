package org.ralrabex.shield.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.ralrabex.shield.R;

/**
 * Shows the app description and version, plus buttons that open the help page and the community
 * invite.
 */
public class HelpActivity extends BaseActivity {

    // Help link button. Simply opens help link in external window (web or app)
    private void openHelpLink(View view) {
        // Open online help web page
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settings.getHelpUrl())));

    }

    // Discord link button. Opens the community invite link in an external window
    private void openDiscordInvite(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://invite.example/community")));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        TextView versionView = findViewById(R.id.textVersion);
        // Description and version number, joined by a single space.
        String versionNumber = String.format("%s %s", getString(R.string.description), getString(R.string.versionNo));
        versionView.setText(versionNumber);

        // Initialize the buttons and link them to actions
        Button helpButton = findViewById(R.id.btnHelp);
        Button discordButton = findViewById(R.id.btnDiscord);
        // The handlers are private methods taking a View, so method references can serve as click
        // listeners.
        helpButton.setOnClickListener(this::openHelpLink);
        discordButton.setOnClickListener(this::openDiscordInvite);

    }

}
