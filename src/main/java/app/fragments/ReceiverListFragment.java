/*
 * Lists the broadcast receivers declared by one target package and lets the user switch each one
 * on or off. onCreate restores the package name from saved state when needed, builds the helpers
 * from the chosen context, and fills components through loadComponents. onCreateView then wraps
 * that same list in an ActivityListAdapter. A tap opens an enable/disable dialog whose choice goes
 * to handleSelection, which asks CommandActions to change the component state and, on success,
 * updates the entry in place and redraws its row.
 */
package app.fragments;

import db.AppInfo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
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

public class ReceiverListFragment extends Fragment {

  /**
   * The package whose receivers are shown; only its package name is read or written here, and the
   * no-argument constructor leaves it empty until onCreate restores it.
   */
  private final AppInfo target;
  private ShieldLogger logger;
  private CommandActions componentManager;
  private Context context;
  /**
   * Raw list of ActivityEntry rows shared by the adapter and the click handlers, so a position
   * from a click is an index into this list.
   */
  private ArrayList components = new ArrayList<>();
  private AppPrefs prefs;


  public ReceiverListFragment(AppInfo _target) {
    target = _target;
  }
  /**
   * Used when the system recreates the fragment; target then gets its package name only from the
   * saved state in onCreate.
   */
  public ReceiverListFragment() {
    target = new AppInfo();
  }

  /*
       The required empty public constructor
     */

  private ArrayList loadComponents() {
    // Builds one ActivityEntry per receiver, with its label, class name and current enabled state,
    // and never returns an empty list. Any failure while reading receivers appends a single noReq
    // placeholder, keeping entries built before the failure ahead of it. A package with zero
    // receivers gets a single noItems placeholder, so the adapter always has at least one row.
    ArrayList entries = new ArrayList<ActivityEntry>();
    try {
      PackageManager pm = context.getPackageManager();
      AppsManager apm = AppsManager.getInstance();
      logger.logInfo("shieldx_appFgmReceivers", "Getting Activity list for: " + target.getPackageName());
      ActivityInfo[] arr = apm.getReceivers(target.getPackageName());
      logger.logInfo("shieldx_appFgmReceivers", "List Size: " + arr.length);
      for (ActivityInfo actInfo : arr) {
        String label = actInfo.loadLabel(pm).toString();
        // The enabled flag is asked of CommandActions per receiver, using that receiver's own
        // package and class name.
        entries.add(new ActivityEntry(label, actInfo.name, null, componentManager.isComponentEnabled(actInfo.packageName, actInfo.name)));
      }
    } catch (Exception e) {
      logger.logWarning("shieldx_appFgmReceivers", "getReceiver: " + e);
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
    // The helpers need the context, so they are built only after it is chosen; loadComponents uses
    // componentManager and logger, so it has to run after them.
    componentManager = new CommandActions(context);
    logger = new ShieldLogger(context);
    prefs = new AppPrefs(context);
    components = loadComponents();
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored under the same "package" key that onCreate reads, so a recreated fragment lists the
    // same package's receivers.
    outState.putString("package", target.getPackageName());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    try {
      View mRoot = inflater.inflate(R.layout.generic_list_activity, container, false);
      DialogHelper dialogHelper;

      // componentManager is rebuilt here from the same context; the click handlers below use this
      // instance.
      componentManager = new CommandActions(context);
      dialogHelper = new DialogHelper(context);

      logger.logInfo("shieldx_appFgmReceivers", "Calling RV: " + components.size());
      ActivityListAdapter mAdapter = new ActivityListAdapter(components);
      RecyclerView mRecyclerView = mRoot.findViewById(R.id.grid_container);
      mRecyclerView.setAdapter(mAdapter);
      RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
      mRecyclerView.setLayoutManager(mLayoutManager);
      mRecyclerView.addOnItemTouchListener(
              new RecyclerItemTouchListener(context.getApplicationContext(), mRecyclerView, new RecyclerItemTouchListener.ClickListener() {

                // Item 0 of the dialog is enable and item 1 is disable, so which == 1 sends the
                // state string "false" and any other choice sends "true". The entry's enabled flag
                // changes only when the state call reports success, and in every branch the row at
                // id is redrawn afterwards.
                private void handleSelection(ActivityEntry actEntry,int id,ActivityListAdapter aAdapter, DialogInterface dialog, int which){
                  DialogHelper dh = new DialogHelper(context);
                  // When isOpenAllowed refuses the package, no state is changed; only a toast and
                  // the longer vibration (300 against 50 on success) follow.
                  if (componentManager.isOpenAllowed(target.getPackageName())) {
                    if (componentManager.setComponentStateFromString(target.getPackageName(), actEntry.getClassName(), (which == 1) ? "false" : "true")) {
                      dh.postToast(getString(R.string.sucess));
                      actEntry.setEnabled((which == 1) ? false : true);
                      components.set(id, actEntry);

                      prefs.vibrate(50);
                      logger.logInfo("shieldx_appFgmReceivers", "Set Comp Status on: " + actEntry.getLabel());
                    } else {
                      dh.postToast(getString(R.string.error));
                      logger.logInfo("shieldx_appFgmReceivers", "Unable to Set Comp Status on: " + actEntry.getLabel());
                      prefs.vibrate(300);
                    }
                  } else {
                    logger.logInfo("shieldx_appFgmReceivers", "Ah ah ah didn't say the magic word - " + target.getPackageName());
                    dh.postToast(getString(R.string.priceRate));
                    prefs.vibrate(300);
                  }


                  aAdapter.notifyItemChanged(id);
                }

                @Override
                public void onItemClick(View view, int id) {
                  try {
                    // The dialog lambda captures actEntry and id at tap time, so handleSelection
                    // acts on the row that was tapped.
                    ActivityEntry actEntry = (ActivityEntry) components.get(id);
                    String[] c = {getString(R.string.enable), getString(R.string.disable)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.selectOption));
                    builder.setItems(c, (dialog, which) -> {
                      handleSelection(actEntry,id,mAdapter,dialog,which);
                    });
                    builder.show();
                  } catch (NullPointerException n) {
                    logger.logWarning("shieldx_appFgmReceivers", "Bob we are null in the onclick");
                  } catch (Exception e) {
                    logger.logException("shieldx_appFgmReceivers", "mRecyclerView onClick: ", e);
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
      // If building the list fails, a freshly inflated layout with no adapter is returned so the
      // fragment still has a view.
      logger.logWarning("shieldx_appFgmReceivers", "onCreateView: " + e);
      View mRoot = inflater.inflate(R.layout.generic_list_activity, container, false);
      return mRoot;
    }
  }

}
