/*
 * Gives the user a small shell screen with two buttons. The run button passes the typed text to
 * ShellUtils.runCommand on a new thread and shows the result. The check button reads two
 * warranty-bit system properties and appends a verdict. Both handlers write to outputView: a
 * command run replaces its text, whereas the property check appends to it.
 */
package org.ralrabex.shield.Activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.ShellUtils;

public class ShellActivity extends BaseActivity {
    EditText input;
    Button runButton;
    TextView outputView;
    /**
     * Holds the last text read from the input field; the worker thread uses its own copy.
     */
    String command;

    /**
     * Runs the typed text as one command on a worker thread and posts its output back to the
     * view; any exception is written to the output view instead.
     */
    private void runCommand(View v) {
        try {
            command = input.getText().toString();
            // Refuse commands that touch the app's own data directory
            if (!command.contains("/data/org.ralrabex.shield/")) {
                // Copied into a final local so the thread runs exactly what was typed, even if a
                // later click overwrites command.
                final String typed = command;
                new Thread(() -> {
                    String output = ShellUtils.runCommand(typed, false);
                    // The output goes back through runOnUiThread because views may only be changed
                    // on the UI thread.
                    runOnUiThread(() -> outputView.setText(output));
                    logger.logDebug("Output: ", output);
                }).start();
            } else {
                outputView.setText("ah ah ah didn't say the magic word");
            }


        } catch (Exception e) {
            logger.logDebug("shieldx_terminal", "onClick: " + e);
            outputView.setText(e.toString());
        }
    }

    private void checkKnoxStatus(View v) {

        boolean boot = false;
        String bootCheck = appUtils.getSystemProperty("ro.boot.warranty_bit", "ro.warranty_bit");
        logger.logDebug("Boot Output", bootCheck);
        outputView.append("Boot: " + bootCheck + "\n");

        // Only the exact string "1" counts as set; any other value leaves boot false, though the
        // raw value is still shown above.
        if (bootCheck.equals("1")) {
            boot = true;
            outputView.append("Boot Warranty bit is tripped");
        }

        boolean warranty = false;
        String warrantyCheck = appUtils.getSystemProperty("ro.warranty_bit", "ro.boot.warranty_bit");
        logger.logDebug("Warranty Output", warrantyCheck);

        if (warrantyCheck.equals("1")) {
            warranty = true;
            outputView.append("Warranty bit is tripped");
        } else {
            // Any value other than "1" is shown as 0, so the "Warranty:" line always reads 0 or 1.
            warrantyCheck = "0";
        }
        outputView.append("Warranty: " + warrantyCheck + "\n");


        // Example: a boot value of "1" and a warranty value of "" append "Boot: 1", the
        // boot-tripped line, "Warranty: 0", then the only-boot verdict.
        if (boot && warranty) {
            outputView.append("Both boot warranty and warranty bit is set. Knox is tripped");
        } else if (boot) {
            outputView.append("Only boot warranty bit is set. Knox is most likely tripped");
        } else if (warranty) {
            outputView.append("Only warranty bit is set. Knox is most likely tripped");
        } else {
            outputView.append("Neither warranty or boot warranty is set. Knox is good");
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shell);

        input = findViewById(R.id.commandInput);
        runButton = findViewById(R.id.runButton);
        outputView = findViewById(R.id.shellOutput);

        runButton.setOnClickListener(this::runCommand);

        Button check = findViewById(R.id.knoxCheck);
        outputView = findViewById(R.id.shellOutput);
        check.setOnClickListener(this::checkKnoxStatus);
    }
}
