/*
 * Shows the phone call and SMS allow/block rules in a list and lets the user add, delete or clear
 * them. loadRules rebuilds the shared rules list from pipe-separated strings read through
 * PhoneUtils, and ItemListAdapter shows that list in the RecyclerView; onCreate must create rules
 * and ruleManager before the first load. Changes go to KnoxPhone through ruleManager, and each
 * change ends with loadRules and notifyDataSetChanged so the view follows the reread state.
 * Tapping or long-pressing a row opens an options dialog whose first entry deletes that rule.
 */
package org.ralrabex.shield.Activities;

import app.knox.KnoxPhone;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.ItemListAdapter;
import org.ralrabex.shield.utils.ItemModel;
import org.ralrabex.shield.utils.PhoneUtils;

public class PhoneActivity extends BaseActivity
{
    private static final String         TAG = "shieldx_phoneActivity";

    /**
     * Raw list of ItemModel rows. It is cleared and refilled in place rather than replaced, so it
     * stays the same list object that onCreate hands to ItemListAdapter.
     */
    private ArrayList                   rules;
    /**
     * Receives every add and remove request; the boolean results decide whether rows are added or
     * an alert is shown.
     */
    private KnoxPhone                   ruleManager;
    /**
     * Null until onCreate's first loadRules succeeds, so the notifyDataSetChanged calls elsewhere
     * depend on that load.
     */
    private RecyclerView.Adapter        adapter;
    private RecyclerView                recyclerView;
    /**
     * Created again by each showPopup call and read by buttonClicked, so buttonClicked needs
     * showPopup to have run first. Otherwise the null lookup throws and the exception is caught
     * and logged there.
     */
    private Dialog                      popupDialog;
    /**
     * The inflated popup layout, from which buttonClicked reads the title field and the two
     * checkboxes.
     */
    private View                        popupView;

    /**
     * Adds a placeholder row whose title comes from a string resource, so the list is never shown
     * empty. loadRules calls it only when no entry was read.
     */
    private void addDefaultRule ()
    {
        ItemModel rule;
        rule = new ItemModel ();
        rule.setType (0);
        rule.setEnabled (true);
        rule.setMode (0);
        rule.setTitle (getString (R.string.shieldx_phone_phone_is));
        rule.setAction (0);   // Allow or block;
        rules.add (rule);
    }

    /**
     * which is the index into the two items built in showRuleOptions. Index 0 deletes the rule at
     * position; any other index, including the cancel entry, only posts a toast.
     */
    private void onRuleOptionSelected (int position, DialogInterface dialog, int which)
    {
        if (which == 0)
        {
            deleteRule ((ItemModel) rules.get (position));
        }
        else session.postToast (getString (R.string.shieldx_phone_feature_disabled));
    }

    /**
     * Rebuilds rules from eight PhoneUtils reads, giving each a fixed type, mode and action. For
     * example, a getBlockedCalls value of "111|222" adds two rows with type 1, mode 2 and action
     * 2. Returns true when every read succeeds. Any exception returns false and leaves rules
     * holding only the rows added so far.
     */
    private boolean loadRules ()
    {
        try
		{
            PhoneUtils phoneUtils = new PhoneUtils (getApplicationContext ());
            String [] tempList;
            // Clearing first makes each call a full rebuild, so repeated reloads never duplicate
            // rows.
            rules.clear ();

            tempList = splitString (phoneUtils.getSmsState ());

            for (String item : tempList)
            {
                // Skips empty pieces: the {""} that splitString returns for null, and gaps such as
                // the middle of "111||222".
                if (!item.equals (""))
                {
                    ItemModel rule;
                    rule = new ItemModel ();
                    rule.setType (1);
                    rule.setEnabled (true);
                    rule.setMode (1);
                    rule.setTitle (item);
                    rule.setAction (1);   // Allow or block
                    rules.add (rule);
                }
            }
            tempList = splitString (phoneUtils.getCallState ());

            for (String item : tempList)
            {
                if (!item.equals (""))
                {
                    ItemModel rule;
                    rule = new ItemModel ();
                    rule.setType (1);
                    rule.setEnabled (true);
                    rule.setMode (1);
                    rule.setTitle (item);
                    rule.setAction (2);   // Allow or block
                    rules.add (rule);
                }
            }
            tempList = splitString (phoneUtils.getSmsLog ());

            for (String item : tempList)
            {
                if (!item.equals (""))
                {
                    ItemModel rule;
                    rule = new ItemModel ();
                    rule.setType (2);
                    rule.setEnabled (true);
                    rule.setMode (1);
                    rule.setTitle (item);
                    rule.setAction (1);   // Allow or block
                    rules.add (rule);
                }
            }
            tempList = splitString (phoneUtils.getCallLog ());

            for (String item : tempList)
            {
                if (!item.equals (""))
                {
                    ItemModel rule;
                    rule = new ItemModel ();
                    rule.setType (2);
                    rule.setEnabled (true);
                    rule.setMode (1);
                    rule.setTitle (item);
                    rule.setAction (2);   // Allow or block
                    rules.add (rule);
                }
            }
            tempList = splitString (phoneUtils.getBlockedSms ());

            for (String item : tempList)
            {
                if (!item.equals (""))
                {
                    ItemModel rule;
                    rule = new ItemModel ();
                    rule.setType (1);
                    rule.setEnabled (true);
                    rule.setMode (2);
                    rule.setTitle (item);
                    rule.setAction (1);   // Allow or block
                    rules.add (rule);
                }
            }
            tempList = splitString (phoneUtils.getBlockedCalls ());

            for (String item : tempList)
            {
                if (!item.equals (""))
                {
                    ItemModel rule;
                    rule = new ItemModel ();
                    rule.setType (1);
                    rule.setEnabled (true);
                    rule.setMode (2);
                    rule.setTitle (item);
                    rule.setAction (2);   // Allow or block
                    rules.add (rule);
                }
            }
            tempList = splitString (phoneUtils.getFilterState ());

            for (String item : tempList)
            {
                if (!item.equals (""))
                {
                    ItemModel rule;
                    rule = new ItemModel ();
                    rule.setType (2);
                    rule.setEnabled (true);
                    rule.setMode (2);
                    rule.setTitle (item);
                    rule.setAction (1);   // Allow or block
                    rules.add (rule);
                }
            }
            tempList = splitString (phoneUtils.getContactsList ());

            for (String item : tempList)
            {
                if (!item.equals (""))
                {
                    ItemModel rule;
                    rule = new ItemModel ();
                    rule.setType (2);
                    rule.setEnabled (true);
                    rule.setMode (2);
                    rule.setTitle (item);
                    rule.setAction (2);   // Allow or block
                    rules.add (rule);
                }
            }
            // The default row appears only when all eight sources yield nothing.
            if (rules.size () < 1) addDefaultRule ();
            return true;
        }
        catch (Exception e)
        {
            // A false return makes onCreate show the not-permitted alert instead of wiring up the
            // list.
            logger.logException (TAG, "loadRules", e);
            return false;
        }
    }

    /**
     * Inflates the given layout into a new title-less dialog tinted with the theme's window
     * background, and keeps both the dialog and its view for buttonClicked.
     */
    private void showPopup (int layout)
    {
        try
		{
            popupDialog = new Dialog (this);
            LayoutInflater inflator;
            inflator = getLayoutInflater ();
            // Passing the content root as parent with attachToRoot false gives the layout
            // parameters from that parent while leaving the view unattached, so the dialog can
            // take it.
            popupView = inflator.inflate (layout, (ViewGroup) findViewById (android.R.id.content), false);
            popupDialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
            popupDialog.setContentView (popupView);
            TypedValue typedValue = new TypedValue();
            // resolveRefs true follows attribute references. typedValue.data is then used directly
            // as the ARGB color, which assumes the attribute resolves to a color value.
            getTheme().resolveAttribute(R.attr.window_background, typedValue, true);
            int color = typedValue.data;
            popupDialog.getWindow ().setBackgroundDrawable (new ColorDrawable (color));
            popupDialog.getWindow ().getAttributes ().width = ViewGroup.LayoutParams.WRAP_CONTENT;
            popupDialog.show ();
        }
        catch (NullPointerException e)
        {
            logger.logError (TAG, "showPopup:" +  e);
        }
    }

    /**
     * Splits on a literal "|" and never returns null. Pattern.quote is needed because a bare "|"
     * is the regex empty alternation and would split between every character. For example,
     * "111|222" gives ["111", "222"], while null gives {""}.
     */
    private String [] splitString (String string)
    {
        String [] values = {""};

        try
		{
            if (string == null) return values;
            values = string.split (Pattern.quote ("|"));
        }
        catch (Exception e)
		{
            logger.logException (TAG, "splitString", e);
        }
        return values;
    }

    /**
     * The order matters: setContentView comes before the findViewById calls, and rules and
     * ruleManager must exist before loadRules runs. The touch listener and adapter are attached
     * only when the first load succeeds.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_phone);
		Toolbar myToolbar = findViewById (R.id.toolbar);
		setSupportActionBar (myToolbar);
        // getSupportActionBar can return null. The resulting exception is logged and onCreate goes
        // on without the up arrow.
        try {getSupportActionBar ().setDisplayHomeAsUpEnabled (true);}
		catch (NullPointerException e) {logger.logException (TAG, "onCreate", e);}

        rules = new ArrayList<> ();
        ruleManager = new KnoxPhone (this);
        recyclerView = findViewById (R.id.list_rules);
        LinearLayoutManager layoutManager;
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);
        if (loadRules ())
        {
            recyclerView.setLayoutManager (layoutManager);
            // Tap and long press both open the same options dialog for the touched position.
            recyclerView.addOnItemTouchListener (new RecyclerItemTouchListener (getApplicationContext (), recyclerView, new RecyclerItemTouchListener.ClickListener ()
            {
                @Override
                public void onItemClick (View view, int position)
                {
                    showRuleOptions (position);
                }

                @Override
                public void onItemLongClick (View view, int position)
                {
                    showRuleOptions (position);
                }
            }));
            adapter = new ItemListAdapter (getApplicationContext (), rules);
            recyclerView.setAdapter (adapter);
            TextView welcomeTextView = findViewById (R.id.phone_rules_description);
            // LinkMovementMethod makes the links in the description text respond to touches.
            if (welcomeTextView != null) welcomeTextView.setMovementMethod (LinkMovementMethod.getInstance ());
        }
        else session.showAlert (getString (R.string.shieldx_phone_not_permitted), getString (R.string.shieldx_network_outdated));
    }

    /**
     * Override base class method to add its menu items
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // The phone menu items are inflated before the base class adds its own.
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.menu_phone, menu);
        return super.onCreateOptionsMenu (menu);
    }

    /**
     * Override base class method for menu item selection
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // The switch has no cases, so every selection reaches the base class handler after the
        // try.
        try
		{
            switch (item.getItemId ())
            {
            }
        }
		catch (Exception e)
		{
			logger.logException (TAG, "onOptionsSelect", e);
		}
        return super.onOptionsItemSelected (item);
    }

    /**
     * KnoxPhone is only asked to clear a whole category, so deletion clears that category and
     * re-adds the rows that remain in it. Mode 1 picks the call lists and any other mode the SMS
     * lists; action 1 picks restrictions and any other action picks exception patterns. For
     * example, deleting "555" with mode 1 and action 1, while "777" has the same pair, clears all
     * incoming call restrictions and then re-adds "777". result reflects only the clearing call;
     * the results of the re-adds are ignored.
     */
    public void deleteRule (ItemModel rule)
    {
        boolean result = false;

        try
		{
            // The rule is removed first so the re-add loop below skips it. remove(Object) drops
            // only the first equal element.
            rules.remove (rule);    // Remove rule from list
            // Clear the affected rule list and re-add the remaining entries
            if (rule.getMode () == 1)
            {
                if (rule.getAction () == 1)
                {
                    result = ruleManager.removeIncomingCallRestriction ();
                    for (ItemModel item: (ArrayList<ItemModel>) rules)
                    {
                        if ((item.getAction () == 1) && (item.getMode () == 1))
                        {
                            ruleManager.addIncomingCallRestriction (item.getTitle ());
                        }
                    }
                }
                else
                {
                    result = ruleManager.removeIncomingCallExceptionPattern ();
                    for (ItemModel item: (ArrayList<ItemModel>) rules)
                    {
                        if ((item.getAction () == 2) && (item.getMode () == 1))
                        {
                            ruleManager.addIncomingCallExceptionPattern (item.getTitle ());
                        }
                    }
                }
            }
            else
            {
                if (rule.getAction () == 1)
                {
                    result = ruleManager.removeIncomingSmsRestriction ();
                    for (ItemModel item: (ArrayList<ItemModel>) rules)
                    {
                        if ((item.getAction () == 1) && (item.getMode () == 2))
                        {
                            ruleManager.addIncomingSmsRestriction (item.getTitle ());
                        }
                    }
                }
                else
                {
                    result = ruleManager.removeIncomingSmsExceptionPattern ();
                    for (ItemModel item: (ArrayList<ItemModel>) rules)
                    {
                        if ((item.getAction () == 2) && (item.getMode () == 2))
                        {
                            ruleManager.addIncomingSmsExceptionPattern (item.getTitle ());
                        }
                    }
                }
            }

            // The list is then replaced by what PhoneUtils reports, so the rows shown come from
            // the reread and not from the local edit.
            loadRules ();
            adapter.notifyDataSetChanged ();

            // The alert is based only on whether the clearing call succeeded.
            if (!result) session.showAlert ("", getString (R.string.shieldx_phone_not_permitted));
        }
		catch (Exception e)
		{
			logger.logException (TAG, "deleteRule", e);
		}
    }

    /**
     * Opens the add-rule popup, whose add button is handled by buttonClicked, and logs that the
     * popup was shown.
     */
    public void addRule (MenuItem menuItem)
	{
        showPopup (R.layout.rules_phone);
        logger.logContentSelection ("phonePopup", "showPhoneRule", "menu");
    }

    /**
     * Reads the popup's radio group, title and checkboxes. Child index 1 of the radio group means
     * allow. Any other index, including -1 when nothing is checked, goes to the block branch. Each
     * ticked checkbox sends its own KnoxPhone request, and a row is added only when that request
     * returns true. With neither box ticked, nothing is sent and only the reloads run.
     */
    public void buttonClicked (View v)
	{
        if (v.getId () == R.id.popup_add)
		{
            try
			{
                ItemModel item;
                item = new ItemModel ();
                RadioGroup ruleAction = popupDialog.findViewById (R.id.rdGroup);
                // The checked id is turned back into its child view so that indexOfChild can give
                // its position in the group.
                View selectedRule = ruleAction.findViewById (ruleAction.getCheckedRadioButtonId ());
                EditText ruleTitle = popupView.findViewById (R.id.txt_popup_title);
                String title = ruleTitle.getText ().toString ();
                CheckBox phoneCall = popupView.findViewById (R.id.popup_call);
                boolean call = phoneCall.isChecked ();
                CheckBox phoneSms = popupView.findViewById (R.id.popup_sms);
                boolean sms = phoneSms.isChecked ();

                if ((ruleAction.indexOfChild (selectedRule)) == 1)
                {
                    logger.logDebug (TAG, "Allow: " + title + " Call: " + call + " Messages: " + sms);
                    if (call)
                    {
                        if (ruleManager.addIncomingCallExceptionPattern (title))
                        {
                            item.setMode (1);
                            item.setTitle (title);
                            item.setEnabled (true);
                            item.setType (1);
                            item.setAction (2);   // Allow Calls from phone
                            rules.add (item);
                            logger.logContentSelection ("allowCall", "AddCallToAllow", "feature");
                        }
                    }
                    if (sms)
                    {
                        if (ruleManager.addIncomingSmsExceptionPattern (title))
                        {
                            item.setMode (2);
                            item.setTitle (title);
                            item.setEnabled (true);
                            item.setType (1);
                            item.setAction (2);   // Allow SMS from phone
                            rules.add (item);
                            logger.logContentSelection ("allowSms", "AddSmsToAllow", "feature");
                        }
                    }
                }
                else
                {
                    logger.logDebug (TAG, "Block: " + title + " Call: " + call + " Messages: " + sms);
                    if (call)
                    {
                        if (ruleManager.addIncomingCallRestriction (title))
                        {
                            item.setMode (1);
                            item.setTitle (title);
                            item.setEnabled (true);
                            item.setType (1);
                            item.setAction (1);   // Block Calls from phone
                            rules.add (item);
                            logger.logContentSelection ("blockCall", "AddCallToBlock", "feature");
                        }
                    }
                    if (sms)
                    {
                        if (ruleManager.addIncomingSmsRestriction (title))
                        {
                            item.setMode (2);
                            item.setTitle (title);
                            item.setEnabled (true);
                            item.setType (1);
                            item.setAction (1);   // Block SMS from phone
                            rules.add (item);
                            logger.logContentSelection ("blockSms", "AddSmsToBlock", "feature");
                        }
                    }
                }
                // With fewer than two rows the list is emptied before the reload, which clears it
                // again anyway.
                if (rules.size () < 2) rules.clear ();
                // The reload replaces the rows added above with what PhoneUtils now reports.
                loadRules ();   // Reload rules
                adapter.notifyDataSetChanged ();
                // The dialog is cancelled only when no exception occurred, so a failure leaves the
                // popup open.
                popupDialog.cancel ();
				Handler handler;
				handler = new Handler (Looper.getMainLooper ());
				// Reloads once more 1200 ms later. Posting to the main looper keeps that change to
				// the list on the UI thread the adapter uses, which is then told of it.
				handler.postDelayed (() ->
				{
					loadRules ();
					adapter.notifyDataSetChanged ();
				}, 1200);
            }
            catch (Exception e)
            {
                logger.logException (TAG, "buttonClicked", e);
            }
        }
    }

    /**
     * The four remove calls are chained with &&, so evaluation stops at the first false. For
     * example, if removing the call exception patterns fails, the three later removes never run
     * and the not-permitted alert is shown. The list is reloaded only when all four succeed.
     */
    public void clearRules (MenuItem menuItem)
	{
        try
		{
            if (ruleManager.removeIncomingCallExceptionPattern () && ruleManager.removeIncomingCallRestriction () && ruleManager.removeIncomingSmsExceptionPattern () && ruleManager.removeIncomingSmsRestriction ())
            {
                rules.clear ();
                loadRules ();
                adapter.notifyDataSetChanged ();
				logger.logContentSelection ("clearPhoneRules", "clearPhoneRules", "menu");
            }
            else session.showAlert ("", getString (R.string.shieldx_phone_not_permitted));
        }
        catch (Exception e)
        {
            logger.logException (TAG, "clearRules", e);
        }
    }

    /**
     * Builds a two-entry dialog whose choice goes to onRuleOptionSelected with the same position.
     * Nothing happens when rules is null or empty.
     */
    public void showRuleOptions (int position)
    {
        try
		{
            if ((rules != null) && (rules.size () > 0))
            {
                // get(position) throws IndexOutOfBoundsException when position is past the end.
                // That case is caught below, and the user gets a toast instead of the dialog.
                logger.logDebug (TAG, "Long Click: " + ((ItemModel) rules.get (position)).getTitle () + " Type: " + ((ItemModel) rules.get (position)).getAction ());
                CharSequence[] items = new CharSequence[2];
                items[0] = getString (R.string.shieldx_button_label_delete);
                items[1] = getString (R.string.shieldx_button_label_cancel);
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder (this);
                builder.setTitle (getString (R.string.shieldx_phone_rule_options));

                builder.setItems (items, (dialog, which) ->
                {
                    onRuleOptionSelected (position, dialog, which);
                });

                // The dialog is built but not shown when the activity is below the resumed state,
                // for example when a click arrives while it is pausing.
                if (getLifecycle ().getCurrentState ().isAtLeast (Lifecycle.State.RESUMED)) builder.show ();
            }
        }
        catch (IndexOutOfBoundsException e)
        {
            session.postToast (getString (R.string.shieldx_phone_not_permitted));
            logger.logException (TAG, "ruleLongClick", e);
        }
    }
}
