/*
 * Lists the services declared by one target package, filters them by a search query, and lets the
 * user enable or disable each one. onCreate restores the package name from saved state, builds the
 * helpers and loads components, with filteredComponents first pointing at that same list.
 * onCreateView registers a search menu whose query handler rebuilds filteredComponents and hands
 * it to the adapter, then attaches the list and its tap handling. Taps read from
 * filteredComponents and go through an enable/disable dialog to handleSelection, which changes the
 * component state through CommandActions and redraws the row.
 */
package app.fragments;

import db.AppInfo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class ServiceListFragment extends Fragment {

  /**
   * The package whose services are shown; only its package name is used, and it stays empty after
   * the no-argument constructor until onCreate restores it.
   */
  private final AppInfo target;
  private ShieldLogger logger;
  private CommandActions componentManager;
  /**
   * Kept in a field so the search handler, created before the adapter, can reach it; it is null
   * until onCreateView assigns it further down.
   */
  private ActivityListAdapter adapter;
  private Context context;
  private ArrayList components = new ArrayList<>();
  /**
   * Rows currently shown: either the very same list object as components or a new list holding a
   * subset of the same entries. Click positions index into this list.
   */
  private ArrayList filteredComponents = new ArrayList<>();
  private AppPrefs prefs;


  public ServiceListFragment(AppInfo _target) {
    target = _target;
  }
  /**
   * Used when the system recreates the fragment; target then gets its package name only from the
   * saved state in onCreate.
   */
  public ServiceListFragment() {
    target = new AppInfo();
  }

  /*
       The required empty public constructor
     */

  /**
   * @return list of Components for Display
   */
  private ArrayList loadServices() {
    // Builds one ActivityEntry per service, with label, class name and current enabled state. A
    // failure appends one noReq placeholder after whatever was built so far, and zero services
    // give one noItems placeholder, so the list is never empty.
    ArrayList entries = new ArrayList<ActivityEntry>();
    try {
      PackageManager pm = context.getPackageManager();
      AppsManager apm = AppsManager.getInstance();
      logger.logInfo("shieldx_appFgmService", "Getting Activity list for: " + target.getPackageName());
      ServiceInfo[] arr = apm.getServices(target.getPackageName());
      logger.logInfo("shieldx_appFgmService", "List Size: " + arr.length);
      for (ServiceInfo serviceInfo : arr) {
        String label = serviceInfo.loadLabel(pm).toString();
        entries.add(new ActivityEntry(label, serviceInfo.name, null, componentManager.isComponentEnabled(serviceInfo.packageName, serviceInfo.name)));
      }
    } catch (Exception e) {
      logger.logWarning("shieldx_appFgmService", "getActivities: " + e);
      entries.add(new ActivityEntry(getString(R.string.noReq), "", null, true));
    }
    if (entries.size() < 1) {
      entries.add(new ActivityEntry(getString(R.string.noItems), "", null, true));
    }
    return entries;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Recreated through the no-argument constructor: the package comes back from the saved state.
    if (savedInstanceState != null) target.setPackageName(savedInstanceState.getString("package"));
    // Fall back to the activity's application context
    if (getContext() != null) {
      context = getContext();
    } else if (getActivity() != null) {
      context = getActivity().getApplicationContext();
    }
    componentManager = new CommandActions(context);
    logger = new ShieldLogger(context);
    prefs = new AppPrefs(context);
    components = loadServices();
    // An alias, not a copy: until the first search, a set on either list changes both.
    filteredComponents = components;
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("package", target.getPackageName());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    try {
      View mRoot = inflater.inflate(R.layout.generic_list_activity, container, false);
      DialogHelper dialogHelper;

      /*
          Search menu bound to the view lifecycle
       */
      requireActivity().addMenuProvider(new MenuProvider() {
        @Override
        public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
          // Clears whatever the menu already holds before inflating searchmenu, so only its items
          // remain.
          menu.clear();
          menuInflater.inflate(R.menu.searchmenu, menu);
          final SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();

          searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
              // Returning false leaves submission to the SearchView's default handling; filtering
              // happens on every text change instead.
              return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
              try {
                // Matching is a case-insensitive substring test on label or class name; for
                // example the query "sync" keeps an entry labelled "SyncService". An empty query
                // matches every entry, because every string contains the empty string, so a new
                // list holding all entries results. A disabled view or null text puts the full
                // list itself back.
                if (searchView.isEnabled() && newText != null) {
                  final String querystr = newText.toLowerCase();
                  filteredComponents = new ArrayList<>();
                  for (ActivityEntry c : (ArrayList<ActivityEntry>) components) {
                    if (c.getLabel().toLowerCase().contains(querystr) || c.getClassName().toLowerCase().contains(querystr)) {
                      filteredComponents.add(c);
                    }
                  }
                } else {
                  filteredComponents = components;
                }
                // The adapter is switched to the filtered list so its positions equal indices into
                // filteredComponents.
                adapter.replaceItems(filteredComponents);
              } catch (NullPointerException e) {
                logger.logException("shieldx_appFgmService", "search onQueryTextChange", e);
              }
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
      // componentManager is rebuilt here from the same context; the click handlers below use this
      // instance.
      componentManager = new CommandActions(context);
      dialogHelper = new DialogHelper(context);

      logger.logInfo("shieldx_appFgmService", "Calling RV: " + components.size());
      // Built over components. After a search, replaceItems makes it show filteredComponents
      // instead.
      ActivityListAdapter mAdapter = new ActivityListAdapter(components);
      adapter = mAdapter;
      RecyclerView mRecyclerView = mRoot.findViewById(R.id.grid_container);
      mRecyclerView.setAdapter(mAdapter);
      RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
      mRecyclerView.setLayoutManager(mLayoutManager);
      mRecyclerView.addOnItemTouchListener(
              new RecyclerItemTouchListener(context.getApplicationContext(), mRecyclerView, new RecyclerItemTouchListener.ClickListener() {

                // Item 0 of the dialog is enable and item 1 is disable, so which == 1 sends the
                // state string "false" and any other choice sends "true". The enabled flag changes
                // only on a reported success, and the row at id is redrawn in every branch.
                private void handleSelection(ActivityEntry actEntry,int id,ActivityListAdapter aAdapter, DialogInterface dialog, int which){
                  DialogHelper dh = new DialogHelper(context);
                  // When isOpenAllowed refuses the package, no state is changed; only a toast and
                  // the longer vibration (300 against 50 on success) follow.
                  if (componentManager.isOpenAllowed(target.getPackageName())) {
                    if (componentManager.setComponentStateFromString(target.getPackageName(), actEntry.getClassName(), (which == 1) ? "false" : "true")) {
                      dh.postToast(getString(R.string.sucess));
                      actEntry.setEnabled((which == 1) ? false : true);
                      // id indexes filteredComponents, which matches the adapter after replaceItems.
                      // actEntry is the same object held in components, so the full list sees the
                      // new state too.
                      filteredComponents.set(id, actEntry);

                      prefs.vibrate(50);
                      logger.logInfo("shieldx_appFgmService", "Set Comp Status on: " + actEntry.getLabel());
                    } else {
                      dh.postToast(getString(R.string.error));
                      logger.logInfo("shieldx_appFgmService", "Unable to Set Comp Status on: " + actEntry.getLabel());
                      prefs.vibrate(300);
                    }
                  } else {
                    logger.logInfo("shieldx_appFgmService", "Ah ah ah didn't say the magic word - " + target.getPackageName());
                    dh.postToast(getString(R.string.priceRate));
                    prefs.vibrate(300);
                  }


                  aAdapter.notifyItemChanged(id);
                }

                @Override
                public void onItemClick(View view, int id) {
                  try {
                    // Reads from filteredComponents rather than components so a tap during a
                    // search maps to the shown entry; for example if the query "sync" leaves two
                    // rows, id 1 is the second match, not the second service of the package.
                    ActivityEntry actEntry = (ActivityEntry) filteredComponents.get(id);
                    String[] c = {getString(R.string.enable), getString(R.string.disable)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.selectOption));
                    // The dialog lambda captures actEntry and id at tap time, so a later search
                    // does not change which entry handleSelection acts on.
                    builder.setItems(c, (dialog, which) -> {
                      handleSelection(actEntry,id,mAdapter,dialog,which);
                    });
                    builder.show();
                  } catch (NullPointerException n) {
                    logger.logWarning("shieldx_appFgmService", "Bob we are null in the onclick");
                  } catch (Exception e) {
                    logger.logException("shieldx_appFgmService", "mRecyclerView onClick: ", e);
                    prefs.vibrate(300);
                    dialogHelper.postToast(getString(R.string.noReq));
                    prefs.vibrate(300);
                  }
                }

                @Override
                public void onItemLongClick(View view, int id) {
                  dialogHelper.postToast(getString(R.string.checkComp));
                }
              })
      );
      return mRoot;
    } catch (Exception e) {
      // If setup fails, a freshly inflated layout with no adapter is returned so the fragment
      // still has a view.
      logger.logWarning("shieldx_appFgmService", "onCreateView: " + e);
      View mRoot = inflater.inflate(R.layout.generic_list_activity, container, false);
      return mRoot;
    }
  }

}
