/*
 * Lists installed apps grouped by group id as expandable cards. Each card header shows the group
 * name and the group's share of appsCount as a percentage. reloadCardGroups copies the groups from
 * the application database into cardGroups, and rebuildCards turns that map into cards, binds them
 * to the list and sets up swipe-to-refresh. A refresh runs a ScanTask whose onResult reloads and
 * rebuilds on SUCCESS. Returning from an uninstall removes the app from the database and rebuilds
 * the same way.
 */
package com.talvivo.gloantivirus;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.systweak.androidantimalware.AppHelper;
import com.systweak.androidantimalware.AppInfo;
import com.systweak.androidantimalware.AppListCardContent;
import com.systweak.androidantimalware.BaseFragment;
import com.systweak.androidantimalware.Card;
import com.systweak.androidantimalware.CardAdapter;
import com.systweak.androidantimalware.Constants;
import com.systweak.androidantimalware.CrashHandler;
import com.systweak.androidantimalware.FeedbackListener;
import com.systweak.androidantimalware.PrivacyHeaderCard;
import com.systweak.androidantimalware.ScanTask;
import com.systweak.androidantimalware.ScanThread;

import it.gmariotti.cardslib.library.view.CardListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PrivacyFragment extends BaseFragment implements FeedbackListener {
    private CardListView appCardList;
    /**
     * Denominator for the group percentages. It is read from the APPS_COUNT argument in onCreate
     * and replaced by the loaded list size after a successful refresh.
     */
    int appsCount = 0;
    String filterText = "";

    /**
     * Keyed by group id, and a TreeMap, so rebuildCards emits cards in ascending group-id order.
     * reloadCardGroups clears and refills this same instance.
     */
    TreeMap<Integer, List<AppInfo>> cardGroups = new TreeMap<>();

    private SwipeRefreshLayout refreshLayout;

    /**
     * group_id must already be a key in cardGroups, because the expand area lists exactly that
     * group's apps.
     */
    private Card createAppCard(final int group_id, String title, String subTitle) {
        Card card = new Card(getActivity());

        final PrivacyHeaderCard headerCard = new PrivacyHeaderCard(getActivity(), title, subTitle);
        headerCard.setTitle(title);
        headerCard.setButtonExpandVisible(true);

        card.addCardHeader(headerCard);

        // The card gets the list object held in cardGroups, not the per-iteration copy that
        // rebuildCards clears.
        card.addCardExpand(new AppListCardContent(getActivity(), cardGroups.get(group_id)));

        card.setShadow(false);

        // Tapping the card toggles its expanded state
        card.setOnClickListener(new Card.CardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                // Collapsing shows the header's expand button again; expanding leaves the button
                // as it is.
                if (card.isExpanded()) {
                    card.doCollapse();
                    headerCard.setButtonExpandVisible(true);
                } else
                    card.doExpand();
            }
        });

        card.setOnCollapseListener(new Card.CardCollapseListener() {
            @Override
            public void onCollapse(Card card) {

            }
        });

        card.setOnExpandListener(new Card.CardExpandListener() {
            @Override
            public void onExpand(Card card) {

            }
        });

        return card;
    }

    /**
     * Filled from the stored APPSINFO object when a refresh starts, then handed to ScanTask;
     * onLoadResult uses its size as the new appsCount.
     */
    List<AppInfo> appInfos = null;
    /**
     * Intermediate progress is ignored here; only the final status delivered through onResult
     * changes the screen.
     */
    @Override
    public void onScanProgress(int percent, Drawable drawable) { }

    /**
     * Only SUCCESS recounts, reloads and rebuilds, then re-enables the list and stops the spinner.
     * Any other status leaves the list disabled and the spinner running.
     */
    public void onLoadResult(ScanThread.ScanStatus result) {
        switch (result) {
            case SUCCESS:
                appsCount = appInfos.size();
                reloadCardGroups();
                rebuildCards();
                appCardList.setEnabled(true);
                refreshLayout.setRefreshing(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResult(Object result) {
        // The result must be a ScanThread.ScanStatus; any other type throws ClassCastException
        // here.
        onLoadResult((ScanThread.ScanStatus) result);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        AppHelper.writeLog("onActivityCreated of Privacy Fragment=========");

        // Cards are built here rather than in onCreateView because rebuildCards looks up its views
        // through getActivity().
        rebuildCards();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an uninstall result carrying data acts. The package named in the APPNAME extra
        // leaves the database, so its group card shrinks or disappears on rebuild.
        if(requestCode==AppListCardContent.REQUEST_UNINSTALL && data!=null){

            String packName = data.getStringExtra(Constants.ExtraKey.APPNAME.name());
            AppHelper.writeLog("OnActivityResult of Privacy Fragment=========");
            UILApplication.getInstance().database.removeApp(packName);
            reloadCardGroups();
            rebuildCards();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getActivity(), getClass()));
        // getArguments() must be non-null here. Bundle.getInt yields 0 when APPS_COUNT is absent.
        appsCount = getArguments().getInt(Constants.ExtraKey.APPS_COUNT.name());

        // Loading groups in onCreate means cardGroups is populated before onActivityCreated first
        // calls rebuildCards.
        reloadCardGroups();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup fragmentView = (ViewGroup) inflater.inflate(R.layout.activity_privacy, container, false);
        ButterKnife.bind(this, fragmentView);
        return fragmentView;
    }

    void reloadCardGroups() {
        cardGroups.clear();
        int[] groupIds = UILApplication.getInstance().database.getGroupIds();
        for (int i = 0; i < groupIds.length; i++) {
            cardGroups.put(groupIds[i], UILApplication.getInstance().database.getAppsByGroup(groupIds[i]));
        }
    }

    void rebuildCards() {
        List<Card> cards = new ArrayList<>();
        for(Map.Entry<Integer, List<AppInfo>> entry : cardGroups.entrySet()) {
            AppHelper.writeLog(entry.getKey() + " = " + entry.getValue());
            // Works on a copy, so the clear in the finally block never empties the list stored in
            // cardGroups or shown by a card.
            List<AppInfo> appInfoList = new ArrayList<>(entry.getValue());
            try {
                // Skips empty groups and groups whose first app has no group name, because that
                // first app's name is the card title.
                if(appInfoList.size()==0)
                    continue;
                if(TextUtils.isEmpty(appInfoList.get(0).groupName))
                    continue;
                // The integer percentage is floored, then raised to at least 1. For example, 3 of
                // 250 apps gives 300/250 = 1, and 1 of 250 gives 0, shown as 1%.
                int per = appInfoList.size() * 100 / appsCount;
                if (per < 1) {
                    per = 1;
                }
                cards.add(createAppCard(entry.getKey(), appInfoList.get(0).groupName, per + "%"));
            } finally {
                appInfoList.clear();
            }
        }
        // Views are found through the activity, so the cards are bound only while the fragment is
        // attached; otherwise they are built and dropped.
        if(isAdded() && getActivity()!=null) {
            appCardList = (CardListView) getActivity().findViewById(R.id.carddemo_list_expand);
            CardAdapter allCardAdapter = new CardAdapter(getActivity(), cards);
            refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.activity_main_swipe_refresh_layout);
            // Registered again on every rebuild, replacing the previous listener on the same
            // layout.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    try {
                        // The list stays disabled until onLoadResult sees SUCCESS. If loading the
                        // stored app list throws, the list is enabled again and the spinner stops.
                        appCardList.setEnabled(false);
                        appInfos = (List<AppInfo>) AppHelper.loadObject(getActivity(), Constants.PrefKey.APPSINFO.name());
                        new ScanTask(getActivity(), PrivacyFragment.this, appInfos).execute();
                    } catch (IOException | ClassNotFoundException e) {
                        e.printStackTrace();
                        appCardList.setEnabled(true);
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
            // The adapter is set only when the list view exists in the activity's current layout.
            if (appCardList != null) {
                appCardList.setAdapter(allCardAdapter);
            }
        }
    }
}
