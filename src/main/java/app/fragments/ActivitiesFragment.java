/*
 * Lists the activities declared by the package in config, showing each one's label, class name,
 * icon and enabled state, and lets the user enable, disable or launch one. onCreate prepares the
 * context, logger, preferences and component manager that loadActivities and the click handlers
 * use, so it must run before onCreateView. onCreateView loads entries into allActivities, hands
 * that list to an ActivityListAdapter, and installs a search menu whose filter rebuilds
 * visibleActivities and pushes it to the adapter. Row clicks index into visibleActivities, so the
 * adapter and that list must hold the same entries in the same order.
 */
package app.fragments;

import db.AppInfo;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.ralrabex.shield.R;
import org.ralrabex.shield.Activities.RecyclerItemTouchListener;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.AppsManager;
import org.ralrabex.shield.utils.CommandActions;
import org.ralrabex.shield.utils.DialogHelper;
import org.ralrabex.shield.utils.ShieldLogger;

public class ActivitiesFragment extends Fragment {
    /**
     * Package whose activities are listed; its package name is also written to and restored from
     * the saved state.
     */
    private final AppInfo config;
    private ShieldLogger logger;
    private ActivityListAdapter adapter;
    private AppPrefs settings;
    private Context context;
    /**
     * Every entry loaded for the package; searches build new lists from it and never remove
     * anything from it.
     */
    private ArrayList allActivities = new ArrayList<>();
    /**
     * Entries currently shown: either the same object as allActivities or a newly filtered list,
     * and click positions index into it.
     */
    ArrayList visibleActivities = new ArrayList<>();
    /**
     * Reads and changes component state and launches activities; created in onCreate and created
     * again on each loadActivities call.
     */
    private CommandActions componentManager;

    public ActivitiesFragment(){
        config = new AppInfo();
    }

    // Creates a new instance of the fragment
    public ActivitiesFragment(AppInfo passedConfig) {
        config = passedConfig;
    }

    /**
     * Builds one ActivityEntry per activity that AppsManager reports, taking label and icon from
     * PackageManager and the enabled flag from componentManager; needs context and logger from
     * onCreate. The returned list is never empty: a failure adds a package-not-found entry and an
     * empty package gets a no-activities entry, both with an empty class name, no icon and enabled
     * set to true.
     */
    private ArrayList loadActivities(){
        ActivityInfo[] packageActivities;
        final ArrayList tList = new ArrayList<>();
        try {
            final PackageManager pm = context.getPackageManager();
            final AppsManager apm = AppsManager.getInstance();
            logger.logInfo("shieldx_appFgmActivity", "Getting Activity list for: " + config.getPackageName());
            packageActivities = apm.getActivities(config.getPackageName());
            logger.logInfo("shieldx_appFgmActivity", "List Size: " + packageActivities.length);
            componentManager = new CommandActions(context);
            for (final ActivityInfo packageActivity : packageActivities) {
                tList.add(new ActivityEntry(packageActivity.loadLabel(pm).toString(), packageActivity.name,
                        packageActivity.loadIcon(pm),componentManager.isComponentEnabled(packageActivity.packageName, packageActivity.name)));
            }
        } catch (Exception e) {
            // Any failure, including a null array from getActivities throwing at the size log,
            // stops the loop; entries added before it stay in the list ahead of the error entry.
            logger.logWarning("shieldx_appFgmActivity", "getActivities: " + e);
            tList.add(new ActivityEntry(getString(R.string.error_package_not_found), "", null, true));
        }
        if (tList.isEmpty()){
            // Then we have ended up here without any activities to report
            tList.add(new ActivityEntry(getString(R.string.no_activities_found), "", null, true));
        }
        return (tList);
    }
    /**
     * Launches the named activity through componentManager; any failure is only logged.
     */
    public void openActivity(ComponentName label) {
        try {
            componentManager.startAppActivity(label.getPackageName(), label.getClassName());
        } catch(Exception e){
            logger.logException("shieldx_appFgmActivity", "openActivity", e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Recreated through the no-argument constructor: the package comes back from the saved state.
        if (savedInstanceState != null) config.setPackageName(savedInstanceState.getString("package"));
        // Prefers the fragment's own context and falls back to the activity's application context;
        // if both are null, context stays null and the helpers below receive null.
        if(getContext() != null )
            context = getContext();
        else if (getActivity() != null)
            context = getActivity().getApplicationContext();
        componentManager = new CommandActions(context);
        logger = new ShieldLogger(context);
        settings = new AppPrefs(context);
        logger.logInfo("shieldx_appFgmActivity", "Setting Activities");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads back, so a fragment rebuilt with the
        // no-argument constructor still lists the same package.
        outState.putString("package", config.getPackageName());
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_app_activities, container, false);

            // The menu is bound to the view lifecycle at RESUMED, and MainPagerAdapter resumes
            // only the current page, so the search item shows only while this page is current.
            requireActivity().addMenuProvider(new MenuProvider() {
                SearchView searchView;
                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                    // Clears the menu first so only this fragment's search item is shown.
                    menu.clear();
                    menuInflater.inflate(R.menu.menu_activity,menu);
                    MenuItem searchMenuItem = menu.findItem(R.id.search_bar_activity);
                    searchView =  (SearchView) searchMenuItem.getActionView();
                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            // Returning false leaves submit handling to the SearchView; filtering
                            // already happens on every text change.
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Case-insensitive substring match on label or class name: the query
                            // "Main" becomes "main" and keeps an entry whose class name is
                            // com.x.MainActivity. An empty query matches every entry, and a null
                            // query or disabled search view restores the full list.
                            try {
                                if (searchView.isEnabled() && newText != null) {
                                    newText = newText.toLowerCase();
                                    visibleActivities = new ArrayList<ActivityEntry>();
                                    for (ActivityEntry vItem : (ArrayList<ActivityEntry>) allActivities) {
                                        if (vItem.getLabel().toLowerCase().contains(newText) || vItem.getClassName().toLowerCase().contains(newText))
                                            visibleActivities.add(vItem);
                                    }
                                } else {
                                    visibleActivities = allActivities;
                                }
                                // replaceItems copies the list into the adapter, so later changes
                                // to visibleActivities reach the adapter only on the next call.
                                adapter.replaceItems(visibleActivities);
                                return true;
                            } catch (NullPointerException e) {
                                logger.logException("shieldx_appFgmActivity", "search onQueryTextChange", e);
                                return true;
                            }
                        }
                    });
                    searchView.setQueryHint("Search");
                }

                @Override
                public void onMenuClosed(@NonNull Menu menu) {
                    MenuProvider.super.onMenuClosed(menu);
                }

                @Override
                public void onPrepareMenu(@NonNull Menu menu) {
                    MenuProvider.super.onPrepareMenu(menu);
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                    // Returning false leaves item selections unhandled here so other handlers can
                    // take them.
                    return false;
                }
            }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
            // The loaded list serves as both the full and the visible list until the first search.
            allActivities = loadActivities();
            visibleActivities = allActivities;
            final DialogHelper dialogHelper = new DialogHelper(context);
            // BUILD RECYCLER VIEW and ADAPTER
            logger.logInfo("shieldx_appFgmActivity", "Calling RV: " + allActivities.size());
            // The adapter gets allActivities itself, not a copy, so flags changed in
            // applyStatusChange appear after notifyDataSetChanged.
            adapter = new ActivityListAdapter(allActivities);
            RecyclerView mRecyclerView = rootView.findViewById(R.id.activity_recycler_view);
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this.context));
            mRecyclerView.addOnItemTouchListener(new RecyclerItemTouchListener(context.getApplicationContext(), mRecyclerView,
                    new RecyclerItemTouchListener.ClickListener() {
                        // Handles a choice from the dialog built in onItemClick, where which
                        // indexes its options: 0 enable, 1 disable, 2 open. isOpenAllowed gates
                        // all three. For 0 and 1 the state string is "true" or "false", and on
                        // success the entry's flag becomes which != 1, so 0 gives enabled and 1
                        // disabled.
                        private void applyStatusChange(ActivityEntry component, int position, DialogInterface dialog, int which) {
                            String enabledState = "true";
                            DialogHelper dialogHelper = new DialogHelper(context);
                            if (componentManager.isOpenAllowed(config.getPackageName())) {
                                if (which == 2) {
                                    openActivity(new ComponentName(config.getPackageName(), component.getClassName()));
                                    logger.logDebug("shieldx_appFgmActivity", "1: " + config.getPackageName() + " 2: " + component.getClassName());
                                } else {
                                    if (which == 1)
                                        enabledState = "false";
                                    boolean callResult = componentManager.setComponentStateFromString(config.getPackageName(), component.getClassName(), enabledState);
                                    if (callResult) {
                                        dialogHelper.postToast(getString(R.string.state_change_success));
                                        component.setEnabled(which != 1);
                                        // position is relative to the filtered list, so look the entry up in the full list
                                        int index = allActivities.indexOf(component);
                                        // indexOf compares by reference because ActivityEntry does
                                        // not override equals; -1 means the entry is not in the
                                        // full list and nothing is written.
                                        if (index >= 0)
                                            allActivities.set(index, component);
                                        // The short vibration marks success; the 300 value marks
                                        // failure.
                                        settings.vibrate(50);
                                        logger.logInfo("shieldx_appFgmActivity", "Set Comp Status: " + enabledState + ": " + component.getLabel());
                                    } else {
                                        dialogHelper.postToast(getString(R.string.failed_state_change));
                                        logger.logInfo("shieldx_appFgmActivity", "Unable Set Comp Status: " + enabledState + ": " + component.getLabel());
                                        settings.vibrate(300);
                                    }
                                }
                            } else {
                                logger.logInfo("shieldx_appFgmActivity", "Ah ah ah didn't say the magic word - " + config.getPackageName());
                                dialogHelper.postToast(getString(R.string.open_fail_dialog));
                                settings.vibrate(300);
                            }
                            // Runs on every path so a changed row is redrawn with its new
                            // background by the adapter.
                            adapter.notifyDataSetChanged();

                        }

                        @Override
                        public void onItemClick(View view, int position) {
                            try {
                                // position counts adapter rows, which match visibleActivities, so
                                // the lookup uses that list and not allActivities.
                                final ActivityEntry component = (ActivityEntry) visibleActivities.get(position);
                                final String[] options;
                                // The order of these options fixes the which values that
                                // applyStatusChange tests.
                                options = new String[]{getString(R.string.button_enable), getString(R.string.button_disable), getString(R.string.action_open)};
                                AlertDialog.Builder appDialog = new AlertDialog.Builder(context);
                                appDialog.setTitle(getString(R.string.select_option));
                                appDialog.setItems(options,(dialog, which)-> applyStatusChange(component, position, dialog, which));
                                appDialog.show();
                            } catch (NullPointerException e) {
                                logger.logWarning("shieldx_appFgmActivity", "Bob we are null in the onclick");
                            } catch (Exception e){
                                logger.logException("shieldx_appFgmActivity", "mRecyclerView onClick: ", e);
                                settings.vibrate(300);
                                dialogHelper.postToast(getString(R.string.error_package_not_found));
                                settings.vibrate(300);
                            }
                        }

                        @Override
                        public void onItemLongClick(View view, int position) {
                            // Long presses only show a hint toast.
                            dialogHelper.postToast(getString(R.string.click_and_hold));
                        }
                    }
            ));

            return rootView;
        } catch (Exception e) {
            logger.logWarning("shieldx_appFgmActivity", "onCreateView: " + e);
        }
        // Reached only when setup threw: returns a fresh copy of the layout, so the list stays
        // empty.
        return  inflater.inflate(R.layout.fragment_app_activities, container, false);
    }
}
