/*
 * Shows the details of one installed app, held in an AppInfo, and keeps them current. onCreate
 * builds the helpers from one shared context. onCreateView fills the simple fields directly and
 * starts worker threads for usage figures, the stored AppRecord, install times, installer and deep
 * links, posting every view change back through runOnUiThread. When no stored record exists,
 * populateFields asks the server for details; onResponse then fills the views, copies the values
 * into info and inserts an AppRecord on another thread. A broadcast receiver registered in
 * onCreateView and unregistered in onDestroyView keeps the enabled label current.
 */
package app.fragments;

import db.AppInfo;
import db.AppRecord;
import db.DatabaseProvider;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.AppPrefs;
import org.ralrabex.shield.utils.AppsManager;
import org.ralrabex.shield.utils.CommandActions;
import org.ralrabex.shield.utils.DeepLinkScanner;
import org.ralrabex.shield.utils.LogHelper;
import org.ralrabex.shield.utils.NetworkUtils;
import org.ralrabex.shield.utils.HttpResult;
import org.ralrabex.shield.utils.ShieldLogger;
import org.ralrabex.shield.utils.ShieldUtils;
import org.json.JSONObject;

/**
 * Implements the network callback so that the NetworkUtils created in populateFields, which is
 * handed this fragment, delivers its reply to onResponse.
 */
public class AppInfoFragment extends Fragment implements
        NetworkUtils.ResponseCallback {

    /**
     * The app being shown. The loadInstallInfo worker writes installer and install times into it,
     * and onResponse writes developer, description and manage, so later reads see those values.
     */
    private final AppInfo info;
    private CommandActions appUtils;
    private AppPrefs settings;
    private Context context;
    private ShieldLogger logger;
    private View rootView;
    private ClipboardManager clipboardManager;
    /**
     * Holds the most recent clip set by any copy method; each long press replaces it.
     */
    private ClipData primaryClip;
    private ShieldUtils infoHelper;
    /**
     * Raw list filled by the loadInstallInfo worker and read by buildDeepLinksText. It stays null
     * until the scan finishes, and that case falls back to the can_not_find text.
     */
    private List deepLinks;

    public AppInfoFragment(AppInfo info) {
        this.info = info;
    }

    /**
     * Android recreates fragments through the no-argument constructor, so a recreated fragment
     * shows an empty AppInfo rather than the app it was first given.
     */
    public AppInfoFragment() {
        this.info = new AppInfo();
    }

    /**
     * Copies the view's current text to the clipboard as plain text labelled "text", vibrates for
     * 50 units as AppPrefs defines them, and returns true so the long press counts as handled. The
     * second argument is the pressed view, which is the same TextView.
     */
    private boolean copyAppName(TextView view, View alertDialog) {
        CharSequence text = view.getText();
        primaryClip = ClipData.newPlainText("text", text.toString());
        clipboardManager.setPrimaryClip(primaryClip);
        settings.vibrate(50);
        return true;
    }

    /**
     * Same copy steps as copyAppName. It copies what the view shows at the moment of the press,
     * not the package name held in info.
     */
    private boolean copyPackageName(TextView view, View alertDialog) {
        CharSequence text = view.getText();
        primaryClip = ClipData.newPlainText("text", text.toString());
        clipboardManager.setPrimaryClip(primaryClip);
        settings.vibrate(50);
        return true;
    }

    private boolean copyDeveloper(TextView view, View alertDialog) {
        CharSequence text = view.getText();
        primaryClip = ClipData.newPlainText("text", text.toString());
        clipboardManager.setPrimaryClip(primaryClip);
        settings.vibrate(50);
        return true;
    }

    private boolean copyPath(TextView view, View alertDialog) {
        CharSequence text = view.getText();
        primaryClip = ClipData.newPlainText("text", text.toString());
        clipboardManager.setPrimaryClip(primaryClip);
        settings.vibrate(50);
        return true;
    }

    /**
     * Copies the version text exactly as info.getVersion() put it in the view.
     */
    private boolean copyVersion(TextView view, View alertDialog) {
        CharSequence text = view.getText();
        primaryClip = ClipData.newPlainText("text", text.toString());
        clipboardManager.setPrimaryClip(primaryClip);
        settings.vibrate(50);
        return true;
    }

    /**
     * While the network lookup is pending, this copies whatever placeholder the view currently
     * shows, because it reads the view and not the stored description.
     */
    private boolean copyDescription(TextView view, View alertDialog) {
        CharSequence text = view.getText();
        primaryClip = ClipData.newPlainText("text", text.toString());
        clipboardManager.setPrimaryClip(primaryClip);
        settings.vibrate(50);
        return true;
    }

    /**
     * Copies the whole composed text: the launches line plus any Last Opened line added by
     * formatLastOpened.
     */
    private boolean copyLastOpened(TextView view, View alertDialog) {
        CharSequence text = view.getText();
        primaryClip = ClipData.newPlainText("text", text.toString());
        clipboardManager.setPrimaryClip(primaryClip);
        settings.vibrate(50);
        return true;
    }

    private boolean copyFirstInstalled(TextView view, View alertDialog) {
        CharSequence text = view.getText();
        primaryClip = ClipData.newPlainText("text", text.toString());
        clipboardManager.setPrimaryClip(primaryClip);
        settings.vibrate(50);
        return true;
    }

    private boolean copyLastUpdated(TextView view, View alertDialog) {
        CharSequence text = view.getText();
        primaryClip = ClipData.newPlainText("text", text.toString());
        clipboardManager.setPrimaryClip(primaryClip);
        settings.vibrate(50);
        return true;
    }

    private boolean copyInstaller(TextView view, View alertDialog) {
        CharSequence text = view.getText();
        primaryClip = ClipData.newPlainText("text", text.toString());
        clipboardManager.setPrimaryClip(primaryClip);
        settings.vibrate(50);
        return true;
    }

    /**
     * Copies the newline-joined list from buildDeepLinksText, including its trailing newline, or
     * the can_not_find text.
     */
    private boolean copyDeepLinks(TextView view, View alertDialog) {
        CharSequence text = view.getText();
        primaryClip = ClipData.newPlainText("text", text.toString());
        clipboardManager.setPrimaryClip(primaryClip);
        settings.vibrate(50);
        return true;
    }

    /**
     * Runs on the loadInstallInfo worker thread, or through setDeepLinksFor. The UI thread reads
     * the list only after the worker posts updateViews.
     */
    private void setDeepLinks(List deepLinks){
        this.deepLinks = deepLinks;
    }

    /**
     * Any exception from setText is logged under "updateView" and not rethrown, so onResponse
     * still goes on to set the remaining fields.
     */
    private void setTextSafely(String text, TextView textView){
        try {
            textView.setText(text);
        } catch (Exception e) {
            logger.logException("shieldx_appInfoFrag","updateView", e);
        }
    }

    /**
     * Appends the last-opened date and total duration to text. If either value is null, or
     * formatting throws, text is returned unchanged.
     */
    private String formatLastOpened(Long last, String text, Long lastDate) {
        if (last != null && lastDate !=null) {
            try {
                // Locale.US keeps the month abbreviation in English whatever the device language.
                // The calendar day itself follows the device's default time zone.
                DateFormat df = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
                df.setTimeZone(TimeZone.getDefault());

                // last is a duration in milliseconds, split into clock parts. For example,
                // 3,725,000 ms gives h=1, m=2, s=5, shown as "1:2:5" with no zero padding. Hours
                // count on past 24, so 90,000,000 ms (25 hours) shows as "25:0:0".
                int s = (int) (last / 1000) % 60;
                int m = (int) ((last / 60000) % 60);
                int h = (int) (last / 3600000);
                // lastDate is read as epoch milliseconds by new Date. The result is the original
                // text, a newline, and then the Last Opened line.
                return String.format(Locale.US, "%s\nLast Opened: %s Duration: %d:%d:%d", text, df.format(new Date(lastDate)), h,m,s);
            }catch (Exception e){
                // Formatting failures are logged only at debug level; execution then falls through
                // and returns text unchanged.
                logger.logDebug("shieldx_appInfoFrag", "calcDateTime: " + e.toString());
            }
        }
        return text;
    }

    /**
     * Acts only when info has no description, meaning null or empty. It shows grabbing_info
     * placeholders and sends one request carrying the package name, label and username, each
     * URL-encoded as UTF-8. The reply reaches onResponse.
     */
    private void populateFields(final AppInfo info, TextView infoDeveloper, TextView infoDescription) {
        if (info.getDescription() == null || info.getDescription().equals("")) {
            logger.logWarning("shieldx_appInfoFrag","populateField Need Description");
            infoDeveloper.setText(R.string.grabbing_info);
            infoDescription.setText(R.string.grabbing_info);
            NetworkUtils network = new NetworkUtils(context, this);
            try {
                // A null package name, label or username makes URLEncoder.encode throw
                // NullPointerException. The handler below logs it as a warning, so no request is
                // sent and the views keep their current text.
                network.fetch(network.getBaseUrl() + "/update/appInfoNew.php?c=" + URLEncoder.encode(info.getPackageName(), "UTF-8") +
                        "&a=" + URLEncoder.encode(info.getLabel(), "UTF-8") +
                        "&u=" + URLEncoder.encode(settings.getUsername(), "UTF-8"), true);
            } catch (UnsupportedEncodingException e) {
                logger.logException("shieldx_appInfoFrag", "populateField", e);
            }catch (NullPointerException e) {
                logger.logWarning("shieldx_appInfoFrag", "oh no I was null: " + e);
            } catch (Exception e){
                logger.logException("shieldx_appInfoFrag","populateField: General Error ", e);
            }

        }else{
            // When a description already exists, nothing is fetched and the views keep whatever
            // the caller set.
            logger.logWarning("shieldx_appInfoFrag","populatefield desc:" + info.getDescription());

        }
    }
    public void buttonClicked(View v) {

    }

    /**
     * Every helper is built from the single context chosen here. The methods that follow read
     * these fields without checks, which relies on the lifecycle running onCreate before
     * onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getContext() != null){
            context = getContext();
        }else if(getActivity() != null){
            // Falls back to the activity's application context only when getContext returns null.
            // If both are null, context stays null and getSystemService below throws.
            context = getActivity().getApplicationContext();
        }

        logger = new ShieldLogger(context);
        appUtils = new CommandActions(context);
        settings = new AppPrefs(context);
        infoHelper = new ShieldUtils(context);
        // Used by every copy method. The cast is needed because getSystemService returns Object.
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_appinfo, container, false);

        if (getActivity() != null) {
            // Listens for "ShieldxActionFragment" broadcasts to refresh the enabled label. This is
            // registered on every view creation and unregistered in onDestroyView.
            IntentFilter filter = new IntentFilter("ShieldxActionFragment");
            getActivity().registerReceiver(installReceiver, filter);
        }
        if (view != null) {
            // A single try covers the whole setup. If any lookup or call throws, the remaining
            // steps are skipped, the error is logged, and the partly filled view is still
            // returned.
            try {
                rootView = view;
                // The shared AppsManager instance is captured here so the worker thread below can
                // use it for the database lookup.
                AppsManager appsManager = AppsManager.getInstance();
                ImageView imageIcon = view.findViewById(R.id.infoIcon);
                TextView infoAppName = view.findViewById(R.id.infoAppName);
                TextView infoPackageName = view.findViewById(R.id.txtPackageName);
                TextView infoEnabled = view.findViewById(R.id.infoEnabled);
                TextView infoDeveloper = view.findViewById(R.id.txtDeveloper);
                TextView infoPath = view.findViewById(R.id.txtPath);
                TextView infoLastLaunchAverage = view.findViewById(R.id.txtLastDaysAverage);
                TextView infoLastUpdateUsage = view.findViewById(R.id.txtLastUpdateUsage);
                TextView infoVerCode = view.findViewById(R.id.txtVerCode);
                TextView infoDescription = view.findViewById(R.id.txtDescription);
                TextView txtLastOpened = view.findViewById(R.id.txtLastOpened);
                TextView txtFirstInstalled = view.findViewById(R.id.txtFirstInstalled);
                TextView txtLastUpdated = view.findViewById(R.id.txtLastUpdated);
                TextView txtInstaller = view.findViewById(R.id.txtInstaller);
                TextView txtDeepLinks = view.findViewById(R.id.txtDeepLinks);




                // Each long-press listener copies its own TextView. The lambda's v is that same
                // view, passed through as the second argument.
                infoAppName.setOnLongClickListener((v)-> copyAppName(infoAppName, v));
                infoPackageName.setOnLongClickListener((v)-> copyPackageName(infoPackageName, v));
                infoDeveloper.setOnLongClickListener((v)-> copyDeveloper(infoDeveloper, v));
                infoPath.setOnLongClickListener((v)-> copyPath(infoPath, v));
                infoVerCode.setOnLongClickListener((v)-> copyVersion(infoVerCode, v));
                infoDescription.setOnLongClickListener((v)-> copyDescription(infoDescription, v));
                txtLastOpened.setOnLongClickListener((v)-> copyLastOpened(txtLastOpened, v));
                txtFirstInstalled.setOnLongClickListener((v)-> copyFirstInstalled(txtFirstInstalled, v));
                txtLastUpdated.setOnLongClickListener((v)-> copyLastUpdated(txtLastUpdated, v));
                txtInstaller.setOnLongClickListener((v)-> copyInstaller(txtInstaller, v));
                txtDeepLinks.setOnLongClickListener((v)-> copyDeepLinks(txtDeepLinks, v));

                imageIcon.setImageDrawable(info.getIcon());


                // The launch, usage and database lookups run on a worker thread. All view changes
                // are posted back with runOnUiThread on the activity taken here, and strings come
                // from context, so a fragment detached by then makes no difference.
                final Activity activity = requireActivity();
                new Thread() {
                    @Override
                    public void run() {
                        // Builds a line such as "12 " followed by the total_launches_30_days
                        // string, where 12 is what getAppMonthlyLaunch returns.
                        String lastOpened = String.format(Locale.getDefault(), "%s %s",
                                appUtils.getAppMonthlyLaunch(info.getPackageName()),
                                context.getString(R.string.total_launches_30_days));
                        // Divides the usage value by 1048576 (2^20), then formats it with grouping
                        // and no decimals. For example, 5,368,709,120 becomes 5120 and is shown as
                        // "5,120".
                        String appUsage = String.format(Locale.getDefault(), "%s %s",
                                new DecimalFormat("#,##0").format(appUtils.getAppUsage(info.getPackageName()) / 1048576),
                                context.getString(R.string.app_usage));
                        // Uses the same divisor and the same app_usage label as the line above,
                        // but applied to getAppLastUsed.
                        String lastUpdate = String.format(Locale.getDefault(), "%s %s",
                                new DecimalFormat("#,##0").format(appUtils.getAppLastUsed(info.getPackageName())/1048576),
                                        context.getString(R.string.app_usage));

                        // The record lookup stays on this worker thread, and only its result is
                        // carried into the UI block.
                        final AppRecord rec = appsManager.getDbRecord(info.getPackageName());
                        activity.runOnUiThread(() -> {
                            // If info has no use duration or no last-use time, formatLastOpened
                            // returns the launches line alone.
                            txtLastOpened.setText(formatLastOpened(info.getUseDuration(),lastOpened,info.getLastUse()));
                            infoLastLaunchAverage.setText(appUsage);
                            infoLastUpdateUsage.setText(lastUpdate);
                            // A stored record supplies the name, developer and description, and no
                            // request is made. Without one, populateFields may start a request,
                            // and the unknown_user texts set right after replace its grabbing_info
                            // placeholders until onResponse fills in real values.
                            if (rec != null) {
                                infoAppName.setText(rec.getAppName());
                                infoDeveloper.setText(rec.getDeveloper());
                                infoDescription.setText(rec.getDescription());
                            } else {
                                populateFields(info, infoDeveloper, infoDescription);
                                infoAppName.setText(info.getLabel());
                                infoDeveloper.setText(context.getString(R.string.unknown_user));
                                infoDescription.setText(context.getString(R.string.unknown_user));
                            }
                        });
                    }
                }.start();
                // These fields come straight from info, so they are set on the UI thread before
                // the worker's results arrive.
                infoPackageName.setText(info.getPackageName());
                infoVerCode.setText(info.getVersion());
                infoPath.setText(info.getSourceDir());


                // The label has three outcomes. An enabled app shows enabled in the enabled color.
                // A disabled app shows restricted when isKnoxValid holds and isAllowedToRun is
                // false for the package. Any other disabled app shows disabled. The last two use
                // the disabled color.
                if (info.isEnabled()) {
                    infoEnabled.setText(R.string.enabled);
                    infoEnabled.setTextColor(ContextCompat.getColor(context, R.color.enabled));
                } else if (this.settings.isKnoxValid() && !appUtils.isAllowedToRun(info.getPackageName())) {
                        infoEnabled.setText(getString(R.string.restricted));
                        infoEnabled.setTextColor(ContextCompat.getColor(context, R.color.disabled));
                } else {
                    infoEnabled.setText(R.string.disabled);
                    infoEnabled.setTextColor(ContextCompat.getColor(context, R.color.disabled));
                }

                // In owner mode only the two button labels change here; no click handlers are
                // attached in this method.
                if (settings.isOwner()) {
                    final Button backupButton = view.findViewById(R.id.btnBackup);
                    final Button openButton = view.findViewById(R.id.btnOpen);
                    backupButton.setText(getText(R.string.disable_app));
                    openButton.setText(getText(R.string.enable_app));
                }

                //Grab Deeplinks

                loadInstallInfo(info.getPackageName(), txtFirstInstalled,txtLastUpdated, txtInstaller, txtDeepLinks);
                // Runs after loadInstallInfo has started its own thread, so the certificate lookup
                // runs alongside the install-info work.
                appsManager.getCertificate(info.getPackageName());


            } catch (Exception e){
                logger.logException("shieldx_appInfoFrag","onCreateView", e);
            }
        }
        return view;
    }


    /**
     * Reads the "manage" extra. A value of disabled shows disabled when the user is owner or root
     * and restricted otherwise, both in the disabled color. A value of enabled shows enabled in
     * the enabled color. Other values change nothing. It looks up the label in the latest
     * rootView.
     */
    BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    TextView infoEnabled = getRootView(AppInfoFragment.this).findViewById(R.id.infoEnabled);
                    String status = extras.getString("manage");
                    // A missing "manage" extra makes status null. The exception that follows is
                    // swallowed by the empty catch, so the label stays as it was.
                    if (status.equals("disabled")) {
                        if (getSettings(AppInfoFragment.this).isOwner() || getSettings(AppInfoFragment.this).isRoot()) {
                            infoEnabled.setText(R.string.disabled);
                        } else {
                            infoEnabled.setText(getString(R.string.restricted));
                        }
                        infoEnabled.setTextColor(getContextOf(AppInfoFragment.this).getColor(
                                R.color.disabled));
                    } else if (status.equals("enabled")) {
                        infoEnabled.setText(R.string.enabled);
                        infoEnabled.setTextColor(getContextOf(AppInfoFragment.this).getColor(
                                R.color.enabled));

                    }
                }
            } catch (Exception ignored) {
            }
        }
    };

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if(installReceiver != null && getActivity() != null){
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // That is caught here so onDestroyView still completes.
                getActivity().unregisterReceiver(installReceiver);
            } catch (Exception e) {
                // The stack trace is printed rather than rethrown, so destroying the view
                // continues.
                e.printStackTrace();
            }
        }
    }
    /**
     * Starts a worker that collects deep links, the installer and the install and update times
     * into info, then posts updateViews to the UI thread. The four TextViews must come from the
     * current view.
     */
    public void loadInstallInfo(final String packageName, TextView txtFirstInstalled, TextView txtLastUpdated, TextView txtInstaller, TextView txtDeepLinks) {
        // Taken while attached, so the worker still has it if the user leaves meanwhile.
        final Activity activity = requireActivity();
        new Thread(){
            public void run() {
                try {
                    DeepLinkScanner scanner = new DeepLinkScanner();
                    // The deep links are stored before the package lookup, so a package that is no
                    // longer installed still gets its deep-link result.
                    setDeepLinks(scanner.getDeepLinks(activity,packageName));
                    // Flags of 0 are enough here, because the basic PackageInfo already carries
                    // firstInstallTime and lastUpdateTime.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                    // Android R (API 30) provides getInstallSourceInfo. On older versions the
                    // installer comes from getInstallerPackageName instead. Either call can give
                    // null, and info stores that null as it is.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        InstallSourceInfo installSourceInfo = context.getPackageManager().getInstallSourceInfo(packageInfo.packageName);
                        info.setInstaller(installSourceInfo.getInitiatingPackageName());
                    }else{
                        info.setInstaller(context.getPackageManager().getInstallerPackageName(packageInfo.packageName));
                    }
                    info.setAppInstall(packageInfo.firstInstallTime);
                    info.setAppUpdate(packageInfo.lastUpdateTime);

                }catch (PackageManager.NameNotFoundException e){
                    logger.logInfo("shieldx_appInfoFrag", "setTimeAndInstall: " + e);
                }
                activity.runOnUiThread(() -> updateViews(txtFirstInstalled, txtLastUpdated, txtInstaller, txtDeepLinks));
            }

            private void updateViews(TextView txtFirstInstalled, TextView txtLastUpdated, TextView txtInstaller, TextView txtDeepLinks) {
                // These read info after the worker has set the install and update times, because
                // runOnUiThread posts this call only after those writes.
                txtFirstInstalled.setText(infoHelper.formatDate(info.getAppInstall(), "MMMM dd, yyyy hh:mm"));
                txtLastUpdated.setText(infoHelper.formatDate(info.getAppUpdate(), "MMMM dd, yyyy hh:mm"));
                txtInstaller.setText(infoHelper.getInstallerName(info.getInstaller()));
                txtDeepLinks.setText(buildDeepLinksText());
            }
        }.start();
    }

    /**
     * Joins each link followed by a newline, so ["x", "y"] gives "x\ny\n". An empty list, a null
     * list (its NullPointerException is caught) or a non-String element (its ClassCastException is
     * caught) all give can_not_find.
     */
    public String buildDeepLinksText() {
        try {
            if (deepLinks.size() > 0) {
                StringBuilder links = new StringBuilder();

                for (String link : (List<String>) deepLinks) {
                    links.append(link);
                    links.append("\n");
                }
                return links.toString();
            }
        } catch (Exception e) {
            LogHelper.logDebug("shieldx_appInfoFrag", "getDeepLinks: " + e.toString());
        }
        return context.getString(R.string.can_not_find);
    }


    @Override
    public void onResponse(HttpResult response) {
        try {
            logger.logInfo("shieldx_appInfoFrag", "sendData Reply:" + response.decodeBody());
            // Handles only replies whose URL contains appInfo.php or appInfoNew.php. Other replies
            // are ignored.
            if (response.getUrl().contains("appInfo.php") || response.getUrl().contains("appInfoNew.php")) {
                JSONObject obj = infoHelper.parseJson(response.decodeBody());
                // Takes the first element of the "packages" array. A parse result of null fails
                // requireNonNull, and a missing or empty array makes the JSON call throw. Both
                // errors end up logged in the outer catch.
                JSONObject packs = Objects.requireNonNull(obj).getJSONArray("packages")
                        .getJSONObject(0);

                // An appName of "?-?" marks an app the server has no data for, and that case shows
                // can_not_find instead.
                if (!infoHelper.getJsonString(packs,"appName").equals("?-?")) {
                    final AppRecord record = new AppRecord();

                    record.setAppName(infoHelper.getJsonString(packs, "appName"));
                    record.setComName(infoHelper.getJsonString(packs, "comName"));
                    record.setDescription(infoHelper.getJsonString(packs, "desc"));
                    record.setDeveloper(infoHelper.getJsonString(packs, "dev"));

                    TextView infoDeveloper = rootView.findViewById(R.id.txtDeveloper);
                    TextView txtDescription = rootView.findViewById(R.id.txtDescription);
                    TextView infoAppName = rootView.findViewById(R.id.infoAppName);
                    setTextSafely(infoHelper.getJsonString(packs,"dev"), infoDeveloper);
                    setTextSafely(infoHelper.getJsonString(packs,"desc"), txtDescription);
                    setTextSafely(infoHelper.getJsonString(packs,"appName"), infoAppName);

                    // The manage and bloat flags go through parseBoolean, which takes the string
                    // that getJsonString returns.
                    record.setManage(infoHelper.parseBoolean(infoHelper.getJsonString(packs, "manage")));
                    record.setBloat(infoHelper.parseBoolean(infoHelper.getJsonString(packs, "bloat")));

                    new Thread() {
                        @Override
                        public void run() {
                            // Uses the application context, so the database is reached through a
                            // context that does not belong to this fragment's views. The insert
                            // runs on its own thread, away from this callback.
                            DatabaseProvider dbInstance = DatabaseProvider.getInstance(getContextOf(AppInfoFragment.this).getApplicationContext());
                            long insert = dbInstance.getDatabase().getAppRecordDao().insert(record);
                            // The long returned by insert is only logged.
                            getLogger(AppInfoFragment.this).logDebug("shieldx_appInfoFrag", "Insert: " + insert);
                        }
                    }.start();

                    // Copying the description into info makes any later populateFields call on
                    // this info skip the network request.
                    this.info.setDeveloper(record.getDeveloper());
                    this.info.setDescription(record.getDescription());
                    this.info.setManage(record.getManage());

                } else {
                    TextView infoDeveloper = rootView.findViewById(R.id.txtDeveloper);
                    TextView infoDescription = rootView.findViewById(R.id.txtDescription);
                    // Fragment.getString throws if the fragment is detached. The outer catch logs
                    // that case, and the views stay as they were.
                    setTextSafely(getString(R.string.can_not_find), infoDescription);
                    setTextSafely(getString(R.string.can_not_find), infoDeveloper);
                }

            }
        } catch (Exception e) {
            logger.logInfo("shieldx_appInfoFrag", "sendData: " + e);
        }
    }


    /**
     * These static accessors return private fields. The receiver and the worker threads above
     * reach the fragment's state through getRootView, getSettings, getContextOf and getLogger.
     */
    static ShieldLogger getLogger(AppInfoFragment appInfoFragment) {
        return appInfoFragment.logger;
    }
    static CommandActions getAppUtils(AppInfoFragment appInfoFragment) {
        return appInfoFragment.appUtils;
    }

    static View getRootView(AppInfoFragment appInfoFragment) {
        return appInfoFragment.rootView;
    }

    static AppInfo getInfo(AppInfoFragment appInfoFragment) {
        return appInfoFragment.info;
    }

    static Context getContextOf(AppInfoFragment appInfoFragment) {
        return appInfoFragment.context;
    }

    static AppPrefs getSettings(AppInfoFragment appInfoFragment) {
        return appInfoFragment.settings;
    }

    static ShieldUtils getInfoHelper(AppInfoFragment appInfoFragment) {
        return appInfoFragment.infoHelper;
    }

    /**
     * The arguments go through in the same order formatLastOpened expects: duration in
     * milliseconds, the text to extend, then the last-use time in epoch milliseconds.
     */
    static String formatLastOpenedFor(AppInfoFragment appInfoFragment, Long totalDuration, String lastOpened, Long lastOpenedDate) {
        return appInfoFragment.formatLastOpened(totalDuration, lastOpened, lastOpenedDate);
    }

    /**
     * Any reply goes to the given fragment's onResponse, because populateFields passes that
     * fragment to NetworkUtils as its callback.
     */
    static void populateFieldsFor(AppInfoFragment appInfoFragment, AppInfo info, TextView infoDeveloper, TextView infoDescription) {
        appInfoFragment.populateFields(info, infoDeveloper, infoDescription);
    }

    /**
     * This does the same thing as the worker-thread call in loadInstallInfo. A list set here is
     * replaced when that worker finishes.
     */
    static void setDeepLinksFor(AppInfoFragment appInfoFragment, List deepLinks) {
        appInfoFragment.setDeepLinks(deepLinks);
    }

}
