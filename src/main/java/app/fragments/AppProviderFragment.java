/*
 * Lists the content providers of one package with their enabled state, and lets the user enable or
 * disable each one. onCreate resolves a context, builds the helpers and loads the entries once
 * into components. visibleComponents starts as that same list. The search box replaces
 * visibleComponents with a filtered list and passes it to the adapter. A tap reads the entry at
 * its position from visibleComponents, asks enabled or disabled, and sends the choice to
 * CommandActions; on success it updates the entry and redraws its row.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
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

import db.AppInfo;

import org.ralrabex.shield.R;
import org.ralrabex.shield.Activities.RecyclerItemTouchListener;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.AppsManager;
import org.ralrabex.shield.utils.CommandActions;
import org.ralrabex.shield.utils.DialogHelper;
import org.ralrabex.shield.utils.ShieldLogger;

public class AppProviderFragment extends Fragment {

    private final AppInfo target;
    /**
     * The entries now shown; it is the same list object as components until a search builds a
     * filtered copy. Taps index into this list.
     */
    ArrayList visibleComponents = new ArrayList();
    private Context context;
    private AppPrefs prefs;
    private ShieldLogger logger;
    /**
     * Reads component state while loading and sets it from the dialog.
     */
    private CommandActions componentManager;
    private ActivityListAdapter adapter;
    private ArrayList components = new ArrayList();

    /**
     * No-argument constructor for the fragment framework to use when recreating the fragment;
     * target then holds a default AppInfo, whose package onCreate takes from the saved state.
     */
    public AppProviderFragment() {
        target = new AppInfo();
    }

    public AppProviderFragment(AppInfo target) {
        this.target = target;
    }

    /**
     * Builds one ActivityEntry per provider, holding its label, class name and current enabled
     * state. If any step throws, the entries made so far are kept and an "unknown" entry is
     * appended. If none result, a single "none found" entry is used. Placeholder entries have an
     * empty class name and show as enabled.
     */
    private ArrayList loadComponents() {

        ArrayList cmp = new ArrayList();

        try {

            PackageManager pkgManager = context.getPackageManager();


            AppsManager am = AppsManager.getInstance();
            logger.logInfo("shieldx_appFgmProvider", "Getting Activity list for: " + target.getPackageName());
            // A null array fails on .length below and ends in the catch with the "unknown" entry.
            ProviderInfo providers[] = am.getProviders(target.getPackageName());

            logger.logInfo("shieldx_appFgmProvider", "List Size: " + providers.length);

            for (ProviderInfo r : providers) {
                String label = r.loadLabel(pkgManager).toString();
                String className = r.name;

                boolean status = componentManager.isComponentEnabled(r.packageName, className);
                cmp.add(new ActivityEntry(label, className, null, status));
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_appFgmProvider", "getProvider: " + e);
            cmp.add(new ActivityEntry(getString(R.string.unknown), "", null, true));

        }

        // Placeholder entry when no providers are found
        if (cmp.isEmpty()) {
            cmp.add(new ActivityEntry(getString(R.string.none_found), "", null, true));

        }
        return cmp;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated through the no-argument constructor: the package comes back from the saved state.
        if (savedInstanceState != null) target.setPackageName(savedInstanceState.getString("package"));

        // Prefers the fragment's context and falls back to the activity's application context; the
        // helpers below are built from whichever is found.
        if (getContext() != null) {

            context = getContext();
        } else if (getActivity() != null) {
            context = getActivity().getApplicationContext();
        }

        componentManager = new CommandActions(context);
        logger = new ShieldLogger(context);
        prefs = new AppPrefs(context);
        // Loaded once per creation; the search only filters this list and never reloads it.
        components = loadComponents();
        // Same list object, so with no filter active the tap handler indexes components directly.
        visibleComponents = components;

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("package", target.getPackageName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            View view = inflater.inflate(R.layout.fragment_app_activities, container, false);

            // Added at the RESUMED state of the view lifecycle, so the search item is present only
            // while this fragment is resumed.
            requireActivity().addMenuProvider(new MenuProvider() {
                @Override
                public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                    // Cleared before inflating, so menu items added earlier by others are dropped.
                    menu.clear();
                    menuInflater.inflate(R.menu.menu_search, menu);

                    MenuItem searchItem = menu.findItem(R.id.screenshot);
                    SearchView searchView = (SearchView) searchItem.getActionView();

                    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                        @Override
                        public boolean onQueryTextSubmit(String s) {
                            return false;
                        }

                        @Override
                        public boolean onQueryTextChange(String query) {
                            try {
                                // A disabled search view or a null query restores the full list.
                                // Otherwise entries whose label or class name contains the query,
                                // ignoring case, are kept in order. Example: "sync" keeps an entry
                                // labelled "Sync" and one whose class ends in "SyncProvider".
                                if (searchView.isEnabled() && query != null) {
                                    String s = query.toLowerCase();
                                    visibleComponents = new ArrayList<ActivityEntry>();

                                    for (ActivityEntry r : (ArrayList<ActivityEntry>) components) {

                                        if (r.getLabel().toLowerCase().contains(s) ||
                                                r.getClassName().toLowerCase().contains(s)) {
                                            visibleComponents.add(r);
                                        }
                                    }

                                } else {
                                    visibleComponents = components;
                                }


                                adapter.replaceItems(visibleComponents);

                            } catch (NullPointerException e) {
                                logger.logException("shieldx_appFgmProvider", "search onQueryTextChange", e);
                            }
                            // Returning true reports the text change as handled by this listener.
                            return true;
                        }
                    });
                    searchView.setQueryHint("Search");
                }

                @Override
                public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                    return false;
                }
            }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
            logger.logInfo("shieldx_appFgmProvider", "Calling RV: " + components.size());

            DialogHelper dialogHelper = new DialogHelper(context);
            // Built over components, which visibleComponents also refers to straight after
            // onCreate.
            adapter = new ActivityListAdapter(components);
            RecyclerView mRecyclerView = view.findViewById(R.id.recycler_view);
            mRecyclerView.setAdapter(adapter);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mRecyclerView.addOnItemTouchListener(
                    new RecyclerItemTouchListener(context.getApplicationContext(), mRecyclerView, new RecyclerItemTouchListener.ClickListener() {

                        // which is the dialog item index: 1, "disabled", sends "false" and
                        // disables the entry; 0 sends "true" and enables it. The entry changes
                        // only on success. The row is redrawn either way, with a vibration of 50
                        // on success and 300 on failure.
                        private void applyComponentState(ActivityEntry currentItem, int position, DialogInterface dialog, int which) {
                            boolean currentStatus, statusUpdated;
                            DialogHelper dialogHelper = new DialogHelper(context);


                            statusUpdated = componentManager.setComponentStateFromString(target.getPackageName(),
                                    currentItem.getClassName(),
                                    ((which == 1) ? "false" : "true"));

                            currentStatus = !((which == 1));


                            if (statusUpdated) {
                                dialogHelper.postToast(getString(R.string.rule_set_success));
                                currentItem.setEnabled(currentStatus);
                                visibleComponents.set(position, currentItem);
                                prefs.vibrate(50);
                                logger.logInfo("shieldx_appFgmProvider", "Set Comp Status on: " + currentItem.getLabel());
                            } else {
                                dialogHelper.postToast(getString(R.string.rule_set_failed));
                                logger.logInfo("shieldx_appFgmProvider", "Unable to Set Comp Status on: " + currentItem.getLabel());
                                prefs.vibrate(300);

                            }
                            adapter.notifyItemChanged(position);
                        }


                        @Override
                        public void onItemClick(View view, final int position) {

                            try {
                                // position must match the list the adapter currently shows, since
                                // it indexes visibleComponents.
                                ActivityEntry currentItem = (ActivityEntry) visibleComponents.get(position);

                                String[] rulelist = {getString(R.string.enabled), getString(R.string.disabled)};
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(getString(R.string.enable_or_disable));
                                // The tapped entry and its position are captured for the dialog
                                // callback.
                                builder.setItems(rulelist, (dialog, which) -> applyComponentState(currentItem, position, dialog, which));

                                builder.show();


                            } catch (NullPointerException e) {
                                logger.logWarning("shieldx_appFgmProvider","Bob we are null in the onclick");

                            } catch (Exception e) {
                                logger.logException("shieldx_appFgmProvider","mRecyclerView onClick: ",e);
                                prefs.vibrate(300);
                                dialogHelper.postToast(getString(R.string.unknown));
                                prefs.vibrate(300);

                            }

                        }

                        @Override
                        public void onItemLongClick(View view, int position) {
                            // A long press only shows a tip and changes nothing.
                            dialogHelper.postToast(getString(R.string.component_perm_tip));
                        }
                    })
            );
            return view;
        } catch (Exception e) {
            // A second, freshly inflated layout is returned, and the list and touch handling set
            // up on the first view are not on it.
            logger.logWarning("shieldx_appFgmProvider","onCreateView: " + e);
            return inflater.inflate(R.layout.fragment_app_activities, container, false);

        }
    }
}
