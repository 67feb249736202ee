/*
 * Supplies the eight pages of the per-package detail view, each a fragment built with the shared
 * config, with titles from PAGE_TITLES. setConfig must be called before the pager requests pages,
 * since getItem passes whatever config holds at that moment.
 */
package app.fragments;

import db.AppInfo;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.ralrabex.shield.R;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private AppInfo config;
    /**
     * Index n titles the page getItem returns for position n, so this order and the switch below
     * must change together.
     */
    private static final int[] PAGE_TITLES = new int[] {
            R.string.title_app_info,
            R.string.title_app_action,
            R.string.title_app_activity,
            R.string.title_app_service,
            R.string.title_app_receiver,
            R.string.title_app_provider,
            R.string.title_app_permission,
            R.string.title_app_signing
    };

    private final Context context;

    public MainPagerAdapter(Context context, FragmentManager fm) {

        // Only the current page is moved to RESUMED and the others stop at STARTED, which limits
        // lifecycle-bound menus such as the activities search to the visible page.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    public void setConfig(AppInfo passedConfig) { config = passedConfig; }

    @Override
    public int getCount() {
        return PAGE_TITLES.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 and any value outside 1 to 7 fall through to the info page.
        switch (position) {
            case 1:
                return new ActionFragment(config);
            case 2:
                return new ActivitiesFragment(config);
            case 3:
                return new ServiceListFragment(config);
            case 4:
                return new ReceiverListFragment(config);
            case 5:
                return new AppProviderFragment(config);
            case 6:
                return new AppPermissionFragment(config);
            case 7:
                return new SigningFragment(config);
        }
        return new AppInfoFragment(config);
    }
    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0 to 7 throw ArrayIndexOutOfBoundsException.
        return context.getResources().getString(PAGE_TITLES[position]);
    }
}
