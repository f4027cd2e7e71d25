/*
 * Fetches a list of feed items from a fixed JSON address and shows them in a RecyclerView.
 * onCreateView wires the list, a swipe-to-refresh that empties feedsList and calls loadData, and a
 * scroll listener that shows a back-to-top view near the end of the list. loadData posts through
 * WebService behind a blocking progress dialog. It turns each entry of the top-level "items" array
 * into a FeedItem appended to feedsList, then installs a new RecyclerAdapter over that list. One
 * instance is shared through a static field that getInstance fills and onDestroy clears.
 */
package io.zalvania.ZalvaniaPlatform.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.leo.simplearcloader.SimpleArcDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import io.zalvania.ZalvaniaPlatform.R;
import io.zalvania.ZalvaniaPlatform.adapter.RecyclerAdapter;
import io.zalvania.ZalvaniaPlatform.app_upgrade.AppUpgrade;
import io.zalvania.ZalvaniaPlatform.listener.RecyclerEndlessOnScrollListener;
import io.zalvania.ZalvaniaPlatform.model.FeedItem;
import io.zalvania.ZalvaniaPlatform.network.WebService;
import io.zalvania.ZalvaniaPlatform.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is use to fetch and list the feed stories.
 */
public class ArchiveFragment extends Fragment {
    private static final String TAG = "ArchiveFragment";
    /**
     * Holds the parsed items for the current load; loadData appends to it, so it must be replaced
     * by an empty list before each reload or earlier items would appear twice.
     */
    private List<FeedItem> feedsList;
    private RecyclerView mRecyclerView;
    private RecyclerAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FeedItem feedItem;
    private ProgressBar progressBar;
    private View imgTopScroll;
    private LinearLayoutManager linearLayoutManager;
    private static ArchiveFragment mArchiveFragment;

    /**
     * @return object of ArchiveFragment
     */
    public static ArchiveFragment getInstance(int position) {
        // The instance is static and lazy, so every call until it is destroyed returns the same
        // fragment, and the position argument is ignored.
        if (mArchiveFragment == null) {
            mArchiveFragment = new ArchiveFragment();
        }
        return mArchiveFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.page, container, false);
        // Kept as a field because both the back-to-top click handler and the scroll listener read
        // and drive it.
        linearLayoutManager = new LinearLayoutManager(getActivity());
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        imgTopScroll = rootView.findViewById(R.id.imgTopScroll);
        imgTopScroll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linearLayoutManager.smoothScrollToPosition(mRecyclerView, null, 0);
            }
        });

        feedsList = new ArrayList<>();
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is hidden at once, because the dialog that loadData opens
                // shows progress instead.
                mSwipeRefreshLayout.setRefreshing(false);
                // In this class the refresh gesture is the only caller of loadData; the fresh list
                // keeps new results from being appended to the previous ones.
                feedsList = new ArrayList<>();
                loadData();
            }
        });

        // onLoadMore is left empty, so reaching the end fetches no further page; only onScrolled
        // matters here, to toggle the back-to-top view.
        mRecyclerView.setOnScrollListener(new RecyclerEndlessOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = linearLayoutManager.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();
                // Shows the view once the last item is on screen. With first visible 8, 3 children
                // and 11 items, 8 + 3 = 11, so it appears; with first visible 2 the sum is 5 < 11,
                // so it is hidden. On an empty list the first position is -1, so -1 + 0 < 0 keeps
                // it hidden.
                if ((pastVisibleItems + visibleItemCount) >= totalItemCount) {
                    imgTopScroll.setVisibility(View.VISIBLE);
                } else {
                    imgTopScroll.setVisibility(View.GONE);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The next pager asks for a new fragment rather than this destroyed one.
        if (mArchiveFragment == this)
            mArchiveFragment = null;
    }

    /**
     * This method is use to load data.
     */
    public void loadData() {
        // The user cannot dismiss the dialog, so onSuccess and onFailure both dismiss it as their
        // first step.
        final SimpleArcDialog mDialog = new SimpleArcDialog(getActivity());
        mDialog.setConfiguration(Util.getArcConfiguration(getActivity()));
        mDialog.setCancelable(false);
        mDialog.show();
        RequestParams params = new RequestParams();
        WebService.post("http://static.example/json/feed.storytests.json", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                mDialog.dismiss();
                if (response != null)
                    Log.v(TAG, "onSuccess: " + new String(response));
                // Items are parsed only from a body that AppUpgrade does not claim as an upgrade
                // notice.
                if (response != null && !AppUpgrade.isAppUpgrade(getActivity(), new String(response))) {
                    try {
                        // The body must be an object with an "items" array at its top level; a
                        // body that is not an object, or one with no "items", throws JSONException
                        // and lands in the catch below.
                        JSONObject data = new JSONObject(new String(response));
                        int length = data.getJSONArray("items").length();
                        int counter = 0;
                        while (counter < length) {
                            // The array is looked up again on each pass; for items [a, b] the loop
                            // builds FeedItems for indexes 0 and 1 and stops when counter reaches
                            // the length 2.
                            JSONObject singleData = data.getJSONArray("items").getJSONObject(counter);
                            FeedItem feedItem = new FeedItem();
                            // optString gives an empty string for a missing key, while
                            // getJSONObject("data") throws: the whole batch is dropped and the
                            // error shown.
                            feedItem.set_id(singleData.optString("_id"));
                            feedItem.setType(singleData.optString("type"));
                            feedItem.setFormat(singleData.optString("format"));
                            feedItem.setOrganization(singleData.optString("organization"));
                            feedItem.setResidue(singleData.optString("residue"));
                            feedItem.setDate(singleData.optString("date"));
                            feedItem.setData(singleData.getJSONObject("data"));
                            feedsList.add(feedItem);
                            counter++;
                        }
                        // The adapter is built only after the whole array parses, so a batch that
                        // fails part way gets no new adapter.
                        adapter = new RecyclerAdapter(getActivity(), feedsList);
                        mRecyclerView.setAdapter(adapter);
                    } catch (JSONException e) {
                        // Items added before the failure stay in feedsList, but no adapter is set
                        // for this batch.
                        e.printStackTrace();
                        Util.showMessage(getActivity(), e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                mDialog.dismiss();
                // On failure only the dialog is closed and the error logged; the list and adapter
                // are left as they were, and the user is shown no message.
                Log.v(TAG, "onFailure");
                if (e != null)
                    e.printStackTrace();
            }
        });
    }
}
