/*
 * Shows a list of items from a JSON feed in an activity that hosts one list fragment. The activity
 * reads a data model and title from its launching intent, sets the title, and adds the fragment
 * only on first creation. The fragment fills its list from the copy cached in the database under
 * the feed URL, then always starts a background download that stores a fresh copy. When nothing
 * was cached, the download's completion reloads the list from the database into the adapter.
 * Tapping a row opens a detail screen with that item's content and title.
 */
package com.welvarix.icecream.database.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brinevo.gbglass.R;
import com.welvarix.icecream.DefaultDetailView;
import com.welvarix.icecream.IceCreamApp;
import com.welvarix.icecream.InitApplication;
import com.welvarix.icecream.Variables;
import com.welvarix.icecream.model.BasicItem;
import com.welvarix.icecream.model.BasicItemList;
import com.welvarix.icecream.model.DataModel;
import com.welvarix.icecream.utils.Communication;

import java.util.List;

public class FragmentRss extends SherlockFragmentActivity {
    IceCreamApp iceCreamApp;
    public static String TAG = "RSSListView";
    private DataModel dataModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; this enables the spinner that
        // is hidden right away below and toggled by the download task.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.fragment_stack);
        setSupportProgressBarIndeterminateVisibility(false);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String title = "";
        // The launching intent must carry an extras bundle; a missing key leaves dataModel null
        // and the title empty.
        if (extras.containsKey("dataModel")) {
            dataModel = extras.getParcelable("dataModel");
        }
        if (extras.containsKey("title")) {
            title = extras.getString("title");
            setTitle(title);
        }
        Bundle args = new Bundle();
        // Arguments are filled only when a data model arrived; the fragment below builds its own
        // DataModel rather than reading them.
        if(dataModel!=null){
            args.putParcelable("dataModel", dataModel);
            args.putString("title", title);
        }

        // On recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            ActivityFragment newFragment = ActivityFragment.newInstance(1);
            newFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.simple_fragment, newFragment).commit();
        }


        // Guarded by isInit, so setup runs only when the application has not yet been initialised.
        iceCreamApp = (IceCreamApp) getApplicationContext();
        if (!iceCreamApp.isInit()) {
            InitApplication initApplication = new InitApplication();
            initApplication.init(iceCreamApp, getBaseContext());
        }
    }


    /**
     * Holds the list and drives the load; updateView and status are set here or in the background
     * and read by the download task's completion on the UI thread.
     */
    public static class ActivityFragment extends SherlockFragment {
        int mNum;
        private ListView list;
        private ApplicationAdapter appAdapter;
        BasicItemList rssItemList;
        /**
         * Set in doInBackground when the download succeeded and read in onPostExecute, which
         * AsyncTask runs after the background work ends.
         */
        private boolean status;
        /**
         * True only when the database had no cached copy at view creation, so the list must be
         * refilled after the download.
         */
        private boolean updateView;
        private DataModel dataModel;
        IceCreamApp iceCreamApp;

        static ActivityFragment newInstance(int num) {
            ActivityFragment f = new ActivityFragment();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        /**
         * When creating, retrieve this instance's number from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Without an arguments bundle the number defaults to 1.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.activity_list_view, container, false);

            iceCreamApp = (IceCreamApp) getSherlockActivity().getApplicationContext();
            if (!iceCreamApp.isInit()) {
                InitApplication initApplication = new InitApplication();
                initApplication.init(iceCreamApp, getActivity().getBaseContext());
            }

            // setDataUrl also sets the id to the MD5 of the URL, the key both the cache lookup and
            // the save use.
            dataModel = new DataModel();
            dataModel.setDataUrl(Variables.BLOG_JSON);

            list = (ListView) v.findViewById(R.id.list);


            rssItemList = new BasicItemList();
            // Nothing cached yet: refresh the list once the download finishes
            if(!rssItemList.getItem(dataModel.getDataUrl(),
                    iceCreamApp.getDbAdapter())) {
                updateView = true;
                initalizingDownloadProcess();
            }else{
                initalizingDownloadProcess();
            }

            // The adapter wraps the same List object rssItemList holds, so later clear and add
            // calls change it. The row layout passed here is not what getView inflates.
            appAdapter = new ApplicationAdapter(getSherlockActivity(), R.layout.list_item_title_icon_desc, rssItemList.getItems());
            list.setAdapter(appAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Intent intent = new Intent(getSherlockActivity(),
                            DefaultDetailView.class);
                    // Position indexes rssItemList, which onPostExecute swaps for the reloaded
                    // list after refilling the adapter in the same order.
                    intent.putExtra("content", rssItemList.getItems().get(position).getContent());
                    intent.putExtra("title", rssItemList.getItems().get(position).getTitle());
                    getSherlockActivity().startActivity(intent);
                }
            });


            return v;
        }

        public void initalizingDownloadProcess() {
            InitializingDownloadTask initializingDownloadTask = new InitializingDownloadTask();
            initializingDownloadTask.execute();
        }

        private class ApplicationAdapter extends ArrayAdapter<BasicItem> {

            List<BasicItem> items;

            public ApplicationAdapter(Context context,
                                      int textViewResourceId, List<BasicItem> items) {
                super(context, textViewResourceId, items);
                this.items = items;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;

                // Reuses a recycled row when one is given; otherwise inflates a new row with no
                // parent.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getSherlockActivity().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.list_item_title, null);
                }
                BasicItem item = items.get(position);


                TextView title = (TextView) v.findViewById(R.id.title);
                title.setText(item.getTitle());

                // Rows of either parity get background alpha 220 out of 255.
                if (position % 2 == 0) {
                    v.getBackground().setAlpha(220);
                } else {
                    v.getBackground().setAlpha(220);
                }
                return v;
            }

        }

        private class InitializingDownloadTask extends AsyncTask {

            @Override
            protected void onPreExecute() {
                // The fragment may be detached while the task runs, so each use of the activity is
                // checked for null.
                if(getSherlockActivity()!=null)
                    getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected Object doInBackground(Object... params) {
                Communication communicate = new Communication();
                // Runs off the UI thread; dataModel is the fragment's own, holding the feed URL.
                DataModel itemDataModel = communicate.downloadDataModel(dataModel.getDataUrl());
                if (itemDataModel.isStatus()) {
                    itemDataModel.setViewType("list");
                    itemDataModel.setDataType("link");
                    // Setting the URL also recomputes the id as its MD5, so the saved row matches
                    // the key getItem looks up.
                    itemDataModel.setDataUrl(dataModel.getDataUrl());
                    itemDataModel.saveItem(iceCreamApp.getDbAdapter());
                    status = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                if(getSherlockActivity()!=null)
                    getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
                // After a failed download nothing changes, and a list already shown from the cache
                // is left as is.
                if (status) {
                    if (updateView) {
                        BasicItemList newList = new BasicItemList();
                        // Reads back the row just saved instead of using the downloaded object, so
                        // the list shows exactly what the cache holds.
                        if (newList.getItem(dataModel.getDataUrl(),
                                iceCreamApp.getDbAdapter())) {
                            appAdapter.notifyDataSetChanged();
                            appAdapter.clear();
                            for (int i = 0; i < newList.getItems().size(); i++)
                                appAdapter.add(newList.getItems().get(i));
                            if(getSherlockActivity()!=null)
                                getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
                            appAdapter.notifyDataSetChanged();
                            rssItemList = newList;
                        }
                    }
                }
            }

        }
    }

}
