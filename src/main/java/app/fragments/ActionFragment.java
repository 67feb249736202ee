/*
 * Inflates the action page for one package and, when the preferences report owner mode, relabels
 * its kill-process and uninstall buttons with enable and deactivate texts. While the view is being
 * created it registers a broadcast receiver for the "ShieldxActionFragment" action, and onStop
 * unregisters it.
 */
package app.fragments;

import db.AppInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.LogHelper;
import org.ralrabex.shield.utils.AppPrefs;

public class ActionFragment extends Fragment {

    /**
     * Package metadata supplied by the pager; the no-argument constructor starts with a new, empty
     * AppInfo.
     */
    private final AppInfo config; // Holds Application Meta data

    public void buttonClicked(View v){

    }
    /**
     * The framework uses this public no-argument constructor when it recreates the fragment, so
     * config is then a new AppInfo and not the one the pager passed.
     */
    public ActionFragment(){
        config = new AppInfo();
    }

    // Creates a new instance of the fragment
    public ActionFragment(AppInfo passedConfig) {
        config = passedConfig;
    }


    @Override
    public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View myView = inflater.inflate(R.layout.fragment_app_action, container, false);
        final IntentFilter filter = new IntentFilter("ShieldxActionFragment");
        Button killProcess;
        Button uninstall;
        // Registration is skipped when the fragment has no activity, and onStop then has nothing
        // registered to remove.
        if (getActivity() != null) {
            getActivity().registerReceiver(receiver, filter);
        }
        try {

            // Any failure here, including requireActivity throwing while detached, is swallowed
            // and leaves the layout's default button labels.
            AppPrefs settings = new AppPrefs(requireActivity().getApplicationContext());
            if (settings.isOwner()) {
                killProcess = myView.findViewById(R.id.button_action_kill_process);
                uninstall = myView.findViewById(R.id.button_action_uninstall);
                killProcess.setText(getText(R.string.button_enable));
                uninstall.setText(getText(R.string.action_deactivate));
            }
        } catch (Exception e) {
        }
        return myView;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // Intent extras can be absent, so the "manage" value is read only when a bundle
                // exists.
                Bundle b = intent.getExtras();
                if(b!=null)
                    b.getString("manage");
            } catch (Exception e){
                LogHelper.logException("appActionFragment","receiverUpdateDownload",e);
            }
        }
    };
    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null)
            if (getActivity() != null) {
                // unregisterReceiver throws when the receiver is not registered, for example after
                // an onCreateView that ran without an activity or a second onStop; the exception
                // is printed and otherwise ignored.
                try {
                    getActivity().unregisterReceiver(receiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }
}
