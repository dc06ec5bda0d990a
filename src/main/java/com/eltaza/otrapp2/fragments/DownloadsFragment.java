/*
 * Hosts three tabs (FTP list, downloading and downloaded) in a ViewPager driven by a TabLayout,
 * and forwards its own lifecycle calls to the three child fragments. On resume it checks the
 * clipboard for a recording URL, looks the program up in the guide database, offers a download via
 * a Snackbar, and then selects the downloading tab if downloads exist or the downloaded tab
 * otherwise. Tab changes call show2 and hide on the ScrollHeader tabs.
 */
package com.eltaza.otrapp2.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.eltaza.otrapp2.R;
import com.eltaza.otrapp2.adapters.TabPagerAdapter;
import com.eltaza.otrapp2.database.epg.EpgDatabase;
import com.eltaza.otrapp2.pojo.EpgEntry;
import com.eltaza.otrapp2.services.DownloadManager2;
import com.eltaza.otrapp2.util.AppUtils;
import com.eltaza.otrapp2.views.ScrollHeader;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;

public class DownloadsFragment extends Fragment {

    private List<ScrollHeader> tabs = null;

    private ViewPager pager = null;
    private TabLayout tabLayout = null;
    private LinearLayout contentLayout = null;

    private FtpFragment ftpListFragment = null;
    private DownloadingFragment downloadingFragment = null;
    private DownloadedFragment downloadedFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Children are created once per instance, with their labels set before onCreateView reads
        // them through getLabel.
        if (ftpListFragment == null) {
            ftpListFragment =
                    (FtpFragment) Fragment.instantiate(getContext(), FtpFragment.class.getName());
            ftpListFragment.title = getString(R.string.ftp_list);
        }
        if (downloadingFragment == null) {
            downloadingFragment =
                    (DownloadingFragment) Fragment.instantiate(getContext(), DownloadingFragment.class.getName());
            downloadingFragment.title = getString(R.string.downloading);
        }
        if (downloadedFragment == null) {
            downloadedFragment =
                    (DownloadedFragment) Fragment.instantiate(getContext(), DownloadedFragment.class.getName());
            downloadedFragment.title = getString(R.string.downloaded);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View root = inflater.inflate(R.layout.fragment_download_manager, container, false);

        contentLayout = ((LinearLayout) root.findViewById(R.id.download_manager_content));
        pager = (ViewPager) root.findViewById(R.id.pager);
        tabLayout = (TabLayout) root.findViewById(R.id.tab_layout);

        // The order ftp, downloading, downloaded sets the indices 0, 1 and 2 that onResume selects
        // by.
        tabs = new Vector<>();

        tabs.add(ftpListFragment);
        tabs.add(downloadingFragment);
        tabs.add(downloadedFragment);

        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getChildFragmentManager(), tabs);

        if (pager != null) {
            pager.setAdapter(tabPagerAdapter);
            // A limit of 3 keeps all three pages in memory, so switching tabs does not destroy a
            // child's view.
            pager.setOffscreenPageLimit(3);
        }

        for (ScrollHeader tab : tabs) {
            tabLayout.addTab(tabLayout.newTab().setText(tab.getLabel()).setTag(tab));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                final int position = tab.getPosition();
                pager.setCurrentItem(position);
                // An active tab is shown at once; one without an activity or context gets 1000 ms
                // before show2 runs.
                int delay = 1000;
                if (tabs.get(position).isActive()) {
                    delay = 0;
                }
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tabs.get(position).show2();
                    }
                }, delay);
            }

            @Override
            public void onTabUnselected(final TabLayout.Tab tab) {
                tabs.get(tab.getPosition()).hide();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls the children's lifecycle methods directly, in addition to any calls the child
        // fragment manager makes to them.
        if (ftpListFragment != null) {
            ftpListFragment.onResume();
        }
        if (downloadingFragment != null) {
            downloadingFragment.onResume();
        }
        if (downloadedFragment != null) {
            downloadedFragment.onResume();
        }
        // Check clipboard for URL
        String url = AppUtils.getClipboardUrl(getContext());
        if (!TextUtils.isEmpty(url)) {
            final Uri uri = Uri.parse(url);
            AppUtils.onStart();
            new StringBuilder("uri=").append(uri.toString());
            AppUtils.onStart();
            // Captures two-digit year, month, day, hour and minute, then the station name up to
            // the next underscore and a run of digits; the dots are regex wildcards, so any single
            // character separates the date parts.
            Pattern p = Pattern.compile("(\\d{2}).(\\d{2}).(\\d{2})_(\\d{2})-(\\d{2})_([^_]+)_(\\d+)_TVOON_DE");
            Matcher m = p.matcher(uri.toString());
            if (m.find()) {
                // The two-digit year is joined as text to the current century, so century 20 and
                // "07" give "2007" and parse as 2007, keeping the leading zero.
                int century = DateTime.now().getYear() / 100;
                DateTime dateTime =
                        new DateTime(Integer.parseInt(century + m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)));
                // Group 6 is used as the station for the database lookup; the trailing digits in
                // group 7 are not read.
                String station = m.group(6);
                new StringBuilder("DateTime=").append(dateTime.toString("yyyy-MM-dd HH:mm"));
                AppUtils.onStart();
                // Search for this program in database
                final EpgEntry epgEntry = EpgDatabase.getProgramAt(getContext(), dateTime, station);
                if (epgEntry != null) {
                    Snackbar snackbar = Snackbar.make(contentLayout,
                            getString(R.string.clipboard_found, (epgEntry.epgId != 0 ? epgEntry.title : uri.getLastPathSegment())),
                            Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.download, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The entry is given the URL's file name and full URL and stored as
                            // JSON under "tempdlserialized", so it survives while the folder
                            // picker is open.
                            epgEntry.markDownloadFailed();
                            epgEntry.filename = uri.getLastPathSegment();
                            epgEntry.methodUrl = uri.toString();
                            AppUtils.saveStringPreference(getContext(), "tempdlserialized", epgEntry.toJson());

                            // Let the user pick a target directory
                            if (Build.VERSION.SDK_INT >= 21) {
                                try {
                                    // Request code 10102 identifies this folder pick when its
                                    // result comes back.
                                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 10102);
                                } catch (ActivityNotFoundException e) {
                                    getContext();
                                    AppUtils.postMessageWithDuration(getContext().getString(R.string.error_x, e.getMessage()), Snackbar.LENGTH_SHORT);
                                    return;
                                }
                            }
                        }
                    });
                    snackbar.show();
                }
            }
        }

        // Runs on every resume, after the clipboard check: index 1 (downloading) if any download
        // exists, else index 2 (downloaded); select fires onTabSelected, which also moves the
        // pager and calls show2.
        if (DownloadManager2.getInstance(getContext()).getDownloads().size() > 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            if (tab != null) tab.select();
            tabLayout.setScrollPosition(1, 0f, true);
            pager.setCurrentItem(1);
        } else {
            TabLayout.Tab tab = tabLayout.getTabAt(2);
            if (tab != null) tab.select();
            tabLayout.setScrollPosition(2, 0f, true);
            pager.setCurrentItem(2);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (ftpListFragment != null) {
            ftpListFragment.onPause();
        }
        if (downloadingFragment != null) {
            downloadingFragment.onPause();
        }
        if (downloadedFragment != null) {
            downloadedFragment.onPause();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach comes before onCreate in the fragment lifecycle, so on the first attach the
        // children do not exist yet and nothing is forwarded.
        if (ftpListFragment != null) {
            ftpListFragment.onAttach(context);
        }
        if (downloadingFragment != null) {
            downloadingFragment.onAttach(context);
        }
        if (downloadedFragment != null) {
            downloadedFragment.onAttach(context);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The DownloadingFragment forwarded here nulls its child fragment manager by reflection in
        // its own onDetach.
        if (ftpListFragment != null) {
            ftpListFragment.onDetach();
        }
        if (downloadingFragment != null) {
            downloadingFragment.onDetach();
        }
        if (downloadedFragment != null) {
            downloadedFragment.onDetach();
        }
    }
}
