/*
 * Lists the permissions one package requests under shortened labels, and lets the user turn a
 * chosen permission on or off. onCreate fills fullPermissions and labels at matching indexes and
 * loads the rules once from CommandActions. It then builds the adapter over a copy of labels. The
 * search box rebuilds that adapter's items from labels, so list positions follow the filter. A tap
 * maps the visible label back to its full name, asks enabled or disabled, and passes the answer to
 * CommandActions; rows whose full name is disabled in rules are tinted.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import db.AppInfo;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.CommandActions;
import org.ralrabex.shield.utils.DialogHelper;
import org.ralrabex.shield.utils.LogHelper;

@SuppressLint("NotifyDataSetChanged")
public class AppPermissionFragment extends Fragment {

    /**
     * Full permission names, each at the same index as its short label in labels; placeholder
     * entries are empty strings. Only loadPermissions adds to it.
     */
    private final List fullPermissions = new ArrayList<>();
    ListView listView;
    /**
     * The package whose permissions are listed; final, so recreation only resets its package name.
     */
    private final AppInfo target;
    private CommandActions actions;
    /**
     * Runtime permission state of the target, loaded once in onCreate and read by every getView
     * call.
     */
    private List rules;
    private ArrayAdapter adapter;
    /**
     * Short labels as loaded, never filtered; the search and getView both need it complete,
     * because getView uses its indexes to reach fullPermissions.
     */
    private ArrayList labels;
    private Context context;

    /**
     * No-argument constructor for the fragment framework to use when recreating the fragment;
     * target then holds a default AppInfo, whose package onCreate takes from the saved state.
     */
    public AppPermissionFragment() {
        this.target = new AppInfo();
    }

    public AppPermissionFragment(AppInfo target) {
        this.target = target;
    }

    /**
     * Returns the short labels and also appends the matching full names to fullPermissions in the
     * same order. With no requested permissions it yields one "none found" label paired with an
     * empty full name. If the lookup throws, for example for a package not installed, one
     * "unknown" label is paired the same way.
     */
    private ArrayList loadPermissions(String target) {
        ArrayList<String> permissionsAbbrList = new ArrayList<>();
        try {
            PackageManager pm = requireContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(target, PackageManager.GET_PERMISSIONS);
            String[] permissions = null;
            if (packageInfo != null) {
                permissions = packageInfo.requestedPermissions;
            }
            if (permissions != null) {
                for (String permission : permissions) {
                    permissionsAbbrList.add(shortenPermission(permission));
                    fullPermissions.add(permission);
                }
            } else { // Prevent the app from crashing if there are no permissions for this app
                permissionsAbbrList.add(getString(R.string.none_found));
                fullPermissions.add("");
            }
        } catch (Exception e) {
            LogHelper.logWarn("shieldx_apppermissionfrag", "getPermissions: " + e.toString());
            permissionsAbbrList.add(getString(R.string.unknown));
            fullPermissions.add("");
        }
        return permissionsAbbrList;
    }

    private void handleItemClick(AdapterView parent, View view, int position, long id) {
        showRuleDialog(position);
    }

    /**
     * which is the index of the tapped dialog item: 0, the first item "enabled", gives shownValue
     * true; 1, "disabled", gives false. The toast reports whatever setAppPermission returns.
     */
    private void onRuleChosen(String ruleChosen, DialogHelper dialogHelper, DialogInterface dialog, int which) {
        LogHelper.logDebug("shieldx_apppermissionfrag", "Which: " + which);
        boolean shownValue = (which == 0);
        if (actions.setAppPermission(target.getPackageName(), ruleChosen, shownValue)) {
            dialogHelper.postToast(getString(R.string.rule_set_success));

        } else {
            dialogHelper.postToast(getString(R.string.rule_set_failed));
        }
    }

    /**
     * Prefixes are stripped in this order, so each replace sees what earlier ones left. Example:
     * "android.permission.CAMERA" becomes "CAMERA", and "com.example.permission.FOO" loses
     * ".permission." and becomes "com.example.FOO". Different full names can shorten to the same
     * label.
     */
    private String shortenPermission(String longPermissionName) {
        return longPermissionName.replace("android.permission.", "").replace("com.sec.enterprise.permission.", "")
                .replace("com.samsung.android.knox.permission.", "").replace("sec.", "")
                .replace("com.google.android.providers.gsf.permission.", "").replace("com.google.android.", "")
                .replace("com.samsung.accessory.", "").replace("com.note7alliance.allianceshield3.", "")
                .replace(".permission.", ".").replace("permission.", ".");
    }

    /**
     * On Android 12 and later this only shows a toast and changes nothing. Otherwise the item is
     * read through the adapter, whose items follow the current filter, and the label is mapped
     * back to the full name that shortens to it. If several do, the last wins, and ruleChosen
     * stays empty if none does.
     */
    @SuppressLint("InlinedApi")
    public void showRuleDialog(int selectedPermission) {
        DialogHelper dialogHelper = new DialogHelper(context);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                dialogHelper.postToast(getString(R.string.android_12_restriction));
            else {
                LogHelper.logDebug("shieldx_apppermissionfrag", "Selected Permission: " + adapter.getItem(selectedPermission));
                // Stays empty if no full name shortens to the tapped label, and the empty name is
                // still passed on to the dialog.
                String ruleChosen = "";
                for (Object o : fullPermissions) {
                    String permission = (String) o;
                    if (shortenPermission(permission).equals(Objects.requireNonNull(adapter.getItem(selectedPermission)))) {
                        LogHelper.logDebug("shieldx_apppermissionfrag", "Selected Full Permission: " + permission);
                        ruleChosen = permission;
                    }
                }

                // The dialog is offered only when isValidApp accepts the package; otherwise a
                // root_required toast is shown.
                if (actions.isValidApp(target.getPackageName(), 4)) {

                    // Item order fixes the meaning of which in onRuleChosen: 0 is enabled, 1 is
                    // disabled.
                    String[] rulelist = {getString(R.string.enabled), getString(R.string.disabled)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.enable_or_disable));
                    // Copied to an effectively final local so the lambda can capture it, since
                    // ruleChosen is reassigned in the loop.
                    String selectedRule = ruleChosen;
                    builder.setItems(rulelist, (dialog, which) -> onRuleChosen(selectedRule, dialogHelper, dialog, which));
                    builder.show();
                } else {
                    dialogHelper.postToast(getString(R.string.root_required));
                }
            }
        } catch (NullPointerException e) {

            // A null item from the adapter, caught by requireNonNull above, ends here with a
            // generic toast.
            LogHelper.logWarn("shieldx_apppermissionfrag", "ruleCLick: " + e);
            dialogHelper.postToast(getString(R.string.unknown));

        } catch (Exception e) {
            LogHelper.logException("shieldx_apppermissionfrag", "ruleClick", e);
            dialogHelper.postToast(getString(R.string.unknown));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated through the no-argument constructor: the package comes back from the saved state.
        if (savedInstanceState != null) target.setPackageName(savedInstanceState.getString("package"));
        // Kept for the dialogs, toasts and row colours, which all run after onCreate.
        context = getContext();
        actions = new CommandActions(context);
        // Loaded only here. onRuleChosen does not reload it, so row tints reflect the state at
        // creation.
        rules = actions.getRuntimePermissions(target.getPackageName(), 2);
        // Must run before the adapter is built, since it fills both labels and fullPermissions.
        labels = loadPermissions(target.getPackageName());
        // The adapter gets its own copy so that filtering never shrinks the full label list
        adapter = new PermissionAdapter(requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1, new ArrayList<>(labels));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate when the fragment is recreated through the no-argument
        // constructor.
        outState.putString("package", target.getPackageName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_permissions, container, false);

        // Tied to the view lifecycle, so the provider is removed when this view is destroyed and
        // added again with the next view.
        requireActivity().addMenuProvider(new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                // Add menu items here
                menuInflater.inflate(R.menu.menu_search, menu);

                MenuItem searchItem = menu.findItem(R.id.screenshot);
                SearchView searchView = (SearchView) searchItem.getActionView();

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String s) {
                        try {

                            // Starts from the full, unfiltered labels and drops each one not
                            // containing the query, ignoring case, so an empty query keeps all.
                            // Example: "cam" keeps "CAMERA" and drops "INTERNET".
                            ArrayList<String> list = new ArrayList<>(labels);

                            for (String p : (ArrayList<String>) labels) {
                                if (!p.toLowerCase().contains(s.toLowerCase())) {
                                    list.remove(p);
                                }
                            }

                            ((PermissionAdapter) adapter).replaceItems(list);
                            adapter.notifyDataSetChanged();
                        } catch (NullPointerException e) {
                            LogHelper.logException("shieldx_apppermissionfrag", "search onQueryTextChange", e);
                        }
                        return false;
                    }
                });
                searchView.setQueryHint("Search");
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.CREATED);

        listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        // Positions here are positions in the filtered adapter, and showRuleDialog reads them back
        // through adapter.getItem.
        listView.setOnItemClickListener((parent, itemView, position, id) -> handleItemClick(parent, itemView, position, id));
        return view;
    }

    /**
     * ArrayAdapter over the visible labels that colours each row by the state of its full
     * permission in rules.
     */
    public class PermissionAdapter extends ArrayAdapter {

        private ArrayList items;
        // The text colours of a freshly inflated row, put back on a recycled row that is not tinted.
        private ColorStateList plainColors;

        public PermissionAdapter(Context context, int layoutId, int textViewId, ArrayList itemList) {
            super(context, layoutId, textViewId, itemList);
            this.items = itemList;
        }

        /**
         * Clears the fragment's adapter and refills it with the given labels, then redraws the
         * list.
         */
        public void replaceItems(ArrayList items) {
            adapter.clear();
            adapter.addAll(items);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Tints the row when its permission is disabled in rules. The row's label is found in
            // labels, whose index pairs with fullPermissions, since the filter changes positions; a
            // label not found there is logged and the row is returned untinted.
            View row = super.getView(position, convertView, parent);
            // Only a newly inflated row has the default colours. A recycled convertView may still
            // carry an earlier tint, which the else branch below replaces with these colours.
            if (convertView == null) plainColors = ((TextView) row).getTextColors();
            try {
                // fullPermissions always holds at least one entry once loadPermissions has run,
                // even if it is only a placeholder.
                if (fullPermissions.size() > 0) {
                    // Pass the rules list as parameter because it's only loaded once on fragment creation.
                    if (actions.isPermissionDisabled(rules, (String) fullPermissions.get(labels.indexOf(getItem(position))))) {
                        ((TextView) row).setTextColor(context.getColor(R.color.blue_card));
                    } else {
                        ((TextView) row).setTextColor(plainColors);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                // indexOf gives -1 for a label missing from labels, and fullPermissions.get(-1)
                // throws here, leaving the row untinted.
                LogHelper.logError("shieldx_apppermissionfrag", "getVew: " + e);

            } catch (Exception e) {
                LogHelper.logException("shieldx_apppermissionfrag", "getView", e);
            }
            return row;
        }
    }
}
