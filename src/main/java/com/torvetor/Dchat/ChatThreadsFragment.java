package com.torvetor.Dchat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvetor.Controllers.GlobalConstants;
import com.torvetor.Dashboard;
import com.torvetor.R;

/**
 * The chat tab of Dashboard: one row per chat mate, newest thread first. The threads are reloaded
 * from the server on resume and then every CHAT_THREAD_REFRESH_TIME_INTERVAL while resumed.
 * Tapping a row opens the chat with that user.
 */
public class ChatThreadsFragment extends Fragment {

    private ChatThreadListViewAdapter mAdapter;
    private TextView mEmptyText;
    private final Handler mHandler = new Handler();

    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            TorvetorChatServices.getInstance(getActivity()).refreshData(
                    new TorvetorChatServices.TorvetorChatServicesCallback() {
                        @Override
                        public void onResponse(String responseString) {
                            // The reply can come after the fragment has left its activity.
                            if (isAdded()) {
                                showThreads();
                            }
                        }

                        @Override
                        public void onErrorResponse(String errorString) {
                        }
                    });
            mHandler.postDelayed(this, Dashboard.CHAT_THREAD_REFRESH_TIME_INTERVAL);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_threads, container, false);
        mEmptyText = (TextView) rootView.findViewById(R.id.chat_threads_empty);
        ListView listView = (ListView) rootView.findViewById(R.id.chat_threads_list);

        mAdapter = new ChatThreadListViewAdapter(getActivity());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter keeps its rows in mChatThreadsList, not in ArrayAdapter's own list.
                ChatThread chatThread = mAdapter.mChatThreadsList.get(position);
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra(GlobalConstants.CHAT_USER_ID_PARAM_KEY, chatThread.user.getId());
                startActivity(intent);
            }
        });
        showThreads();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler.post(mRefreshRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mRefreshRunnable);
    }

    /**
     * Shows the threads the chat service holds now, or the empty note when it holds none.
     */
    private void showThreads() {
        mAdapter.refreshList();
        mEmptyText.setVisibility(TorvetorChatServices.getInstance(getActivity()).hasChatData() ? View.GONE : View.VISIBLE);
    }
}
