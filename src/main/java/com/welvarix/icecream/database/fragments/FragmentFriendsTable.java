/*
 * Hosts a stack of friend-list fragments, each showing the current user's friends as rows of three
 * photos split into birthday sections. The activity adds the first FriendsList, then replaces it
 * with a new numbered one on each button press, keeping the count across recreation. Each fragment
 * looks up the user through the stored id, sorts the friends by month and day, and rotates the
 * list so the next birthdays come first. It then buckets the friends by today's date before
 * inflating their views, removing any section that stays empty.
 */
package com.welvarix.icecream.database.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brinevo.gbglass.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.welvarix.icecream.FriendActivity;
import com.welvarix.icecream.IceCreamApp;
import com.welvarix.icecream.InitApplication;
import com.welvarix.icecream.database.CustomPreferenceManager;
import com.welvarix.icecream.model.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentFriendsTable extends SherlockFragmentActivity {
    public static String TAG = "NewsList";
    /**
     * Counts fragments pushed so far, starting at 1 for the initial one; it is saved under "level"
     * and restored in onCreate.
     */
    int mStackLevel = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_stack);

        Button button = (Button)findViewById(R.id.new_fragment);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addFragmentToStack();
            }
        });

        // Only a fresh start adds the first fragment; after recreation the fragment manager
        // restores the existing ones, and adding again would stack a second copy.
        if (savedInstanceState == null) {
            // Do first time initialization -- add initial fragment.
            Fragment newFragment = FriendsList.newInstance(mStackLevel);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.simple_fragment, newFragment).commit();
        } else {
            mStackLevel = savedInstanceState.getInt("level");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("level", mStackLevel);
    }

    /**
     * The level is raised before the fragment is built so each new FriendsList gets the next
     * number; addToBackStack lets Back return to the previous one.
     */
    void addFragmentToStack() {
        mStackLevel++;


        Fragment newFragment = FriendsList.newInstance(mStackLevel);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.simple_fragment, newFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Shows the current user's friends grouped by upcoming birthday:
     * today, this month, next month and later on.
     */
    public static class FriendsList extends SherlockFragment {

        /**
         * Months are 1-based (January is 1); getCurrentDates fills these before setBirthdayArrays
         * reads them.
         */
        private int nextMonth;
        private int todayDate;
        private int todayMonth;

        /**
         * upcomingBds holds all friends in upcoming-first order; the four lists below split it by
         * section, and friends with month 0 land in none of them.
         */
        private List<User> upcomingBds;
        private List<User> todayBds;
        private List<User> thisMonthBds;
        private List<User> nextMonthBds;
        private List<User> laterOnBds;

        private LinearLayout todayLayout;
        private LinearLayout thisMonthLayout;
        private LinearLayout nextMonthLayout;
        private LinearLayout laterOnLayout;

        User currentUser;
        Context context;

        private IceCreamApp iceCreamApp;

        int mNum;

        /**
         * Create a new instance of FriendsList, providing "num"
         * as an argument.
         */
        static FriendsList newInstance(int num) {
            FriendsList f = new FriendsList();

            // Supply num input as an argument.
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        /**
         * When creating, retrieve this instance's number from its arguments.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
        }

        /**
         * Loads the current user's friends and lays them out in the
         * birthday sections, dropping the sections that stay empty.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            iceCreamApp = (IceCreamApp) getActivity().getApplicationContext();
            // Runs the application's one-time initialization when it has not happened yet, before
            // the current user is looked up.
            if(!iceCreamApp.isInit()){
                InitApplication initApplication = new InitApplication();
                initApplication.init(iceCreamApp,getActivity().getApplicationContext());
            }

            CustomPreferenceManager pref = new CustomPreferenceManager(getSherlockActivity());
            // The id comes from CustomPreferenceManager, which returns an empty string if none was
            // saved.
            currentUser = User.getCurrentUser(iceCreamApp , pref.getCurrentUserId());

            currentUser.loadFriends(iceCreamApp);

            View v = inflater.inflate(R.layout.fragment_friends_table, container,
                                        false);

            LinearLayout parentLayout = (LinearLayout)v.findViewById(R.id.parent_layout);

            todayLayout = (LinearLayout)v.findViewById(R.id.today_layout1);
            thisMonthLayout = (LinearLayout)v.findViewById(R.id.this_month_layout1);
            nextMonthLayout = (LinearLayout)v.findViewById(R.id.next_month_layout1);
            laterOnLayout = (LinearLayout)v.findViewById(R.id.later_on_layout1);


            getCurrentDates();
            // Sorting by day and then by month relies on Collections.sort being stable, so the
            // list ends ordered by month then day: (5,3),(2,7),(5,1) as (month, day) becomes
            // (5,1),(5,3),(2,7), then (2,7),(5,1),(5,3). This reorders the user's friend list in
            // place, with month 0 first.
            Collections.sort(currentUser.getFriends(), new DaysComparator());
            Collections.sort(currentUser.getFriends(), new MonthsComparator());
            // The lists are rebuilt on each onCreateView, so a recreated view does not repeat
            // friends.
            todayBds = new ArrayList<User>();
            thisMonthBds = new ArrayList<User>();
            nextMonthBds = new ArrayList<User>();
            laterOnBds = new ArrayList<User>();
            upcomingBds = new ArrayList<User>();

            getFriendsWithUpcomingBds();

            // Reads upcomingBds and the dates set by getCurrentDates, so it must follow both
            // calls.
            setBirthdayArrays();

            // renderFriends and showFriend use this context, so they may only run after this
            // assignment.
            context = getActivity();


            // Only sections that hold friends stay in the view.
            if(todayBds.size() == 0){
               parentLayout.removeView(todayLayout);
            }
            if(thisMonthBds.size() == 0)
                parentLayout.removeView(thisMonthLayout);
            if(nextMonthBds.size() == 0)
                parentLayout.removeView(nextMonthLayout);
            if(laterOnBds.size() == 0)
                parentLayout.removeView(laterOnLayout);

            renderFriends();

            return v;
        }

        /**
         * For each section a new horizontal row is inflated at indexes 0, 3, 6 and so on, and each
         * friend joins the current row, so 7 friends give rows of 3, 3 and 1. The later-on section
         * is capped at 15 friends, which is five rows.
         */
        public void renderFriends(){
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout hrLinearView = null;

            for(int i = 0 ; i < todayBds.size() ; i++){

                if(i % 3 == 0){
                    hrLinearView =  (LinearLayout)
                            vi.inflate(R.layout.partial_friends_line, null).findViewById(R.id.hr_views);
                    todayLayout.addView(hrLinearView);
                }
                showFriend(todayBds.get(i) , hrLinearView);
            }

            hrLinearView = null;
            for(int i = 0 ; i < thisMonthBds.size() ; i++){
                if(i % 3 == 0){
                    hrLinearView =  (LinearLayout)
                            vi.inflate(R.layout.partial_friends_line, null).findViewById(R.id.hr_views);
                    thisMonthLayout.addView(hrLinearView);
                }
                showFriend(thisMonthBds.get(i) , hrLinearView);
            }
            for(int i = 0 ; i < nextMonthBds.size() ; i++){
                if(i % 3 == 0){
                    hrLinearView =  (LinearLayout)
                            vi.inflate(R.layout.partial_friends_line, null).findViewById(R.id.hr_views);
                    nextMonthLayout.addView(hrLinearView);
                }
                showFriend(nextMonthBds.get(i) , hrLinearView);
            }
            for(int i = 0 ; i < laterOnBds.size() && i < 15 ; i++){
                if(i % 3 == 0){
                    hrLinearView =  (LinearLayout)
                            vi.inflate(R.layout.partial_friends_line, null).findViewById(R.id.hr_views);
                    laterOnLayout.addView(hrLinearView);
                }
                showFriend(laterOnBds.get(i) , hrLinearView);
            }
        }

        public void showFriend(final User friend , LinearLayout parentView){

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View friendView = vi.inflate(R.layout.partial_friend, null);
            TextView name=(TextView)friendView.findViewById(R.id.name);
            ImageView picture=(ImageView)friendView.findViewById(R.id.picture);

            // Photos are drawn with corners rounded by 100 pixels and cached both in memory and on
            // disc.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .displayer(new RoundedBitmapDisplayer(100))
                    .cacheInMemory()
                    .cacheOnDisc()
                    .build();

            ImageLoader imageLoader = ImageLoader.getInstance();
            imageLoader.displayImage( friend.getImageUrl(), picture ,options);

            // Only the first space-separated word of the name is shown.
            String[] full_name = friend.getName().split(" ");

            friendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(FriendsList.this.getSherlockActivity() , FriendActivity.class);
                    // The whole User object is handed to FriendActivity as the "friend" extra.
                    i.putExtra("friend" , friend);
                    startActivity(i);
                }
            });

            name.setText(full_name[0]);
            // renderFriends guarantees a row here, because it inflates one at the first index of
            // every section.
            parentView.addView(friendView);
        }

        /**
         * Reads today's day and month once; for June, nextMonth is 6 % 12 + 1 = 7.
         */
        public void getCurrentDates(){

            Calendar c = Calendar.getInstance();

            todayDate = c.get(Calendar.DAY_OF_MONTH);
            todayMonth = c.get(Calendar.MONTH) + 1; //jan is 0

            // The month after today's; December is followed by January.
            nextMonth = todayMonth % 12 + 1;
        }

        /**
         * Puts each friend into the first matching section: today's exact date, the rest of this
         * month, next month, or any other known month. On 10 March, (3,10) goes to today, (3,2)
         * and (3,25) to this month, which therefore includes days already past, (4,4) to next
         * month and (1,1) to later on.
         */
        public void setBirthdayArrays(){

            for(int i = 0 ; i < upcomingBds.size() ; i++){

                if(upcomingBds.get(i).getDateOfBirth() == todayDate && upcomingBds.get(i).getMonthOfBirth() == todayMonth){
                    todayBds.add(upcomingBds.get(i));
                }else if(upcomingBds.get(i).getMonthOfBirth() == todayMonth){
                    thisMonthBds.add(upcomingBds.get(i));
                }else if(upcomingBds.get(i).getMonthOfBirth() == nextMonth){
                    nextMonthBds.add(upcomingBds.get(i));
                }else if(upcomingBds.get(i).getMonthOfBirth() != 0){
                    laterOnBds.add(upcomingBds.get(i));
                }

            }
        }

        /**
         * Needs the friend list sorted by month then day. The scan finds the last dated birthday
         * on or before today and the last undated one. The output is everything after both, then
         * the dated ones up to today, then the undated ones. On 10 March,
         * (0,0),(1,5),(3,10),(4,2),(7,1) gives zeroIndex 0 and currentBdIndex 2, so the result is
         * (4,2),(7,1),(1,5),(3,10),(0,0).
         */
        public void getFriendsWithUpcomingBds(){

            // find the last friend whose birthday is not after the current date,
            // then reorder the sorted list so the upcoming birthdays come first
            Time today = new Time(Time.getCurrentTimezone());
            today.setToNow();

            int currentBdIndex = -1;
            int zeroIndex = -1;

            int currentD = today.monthDay;
            int currentM = today.month + 1;
            for(int i=0 ; i< currentUser.getFriends().size(); i++){

                // A zero month or day marks an unknown birthday; it is kept out of the date
                // comparison and only its index is remembered.
                if(currentUser.getFriends().get(i).getMonthOfBirth() == 0 || currentUser.getFriends().get(i).getDateOfBirth() == 0){
                    zeroIndex = i;
                    continue;
                }
                // In the sorted list, the first birthday after today ends the scan; a birthday on
                // today's date counts as passed, so it joins the wrapped-around part.
                if(currentUser.getFriends().get(i).getMonthOfBirth() > currentM
                        || (currentUser.getFriends().get(i).getMonthOfBirth() == currentM && currentUser.getFriends().get(i).getDateOfBirth() > currentD)){
                    break;
                }
                currentBdIndex = i;
            }

            // Birthdays after today come first, ending with December.
            for(int i = Math.max(currentBdIndex, zeroIndex) + 1 ; i < currentUser.getFriends().size(); i++){
                upcomingBds.add(currentUser.getFriends().get(i));
            }

            // Then the birthdays from January up to today wrap around.
            for(int i = zeroIndex + 1 ; i <= currentBdIndex && i < currentUser.getFriends().size() ; i++){
                upcomingBds.add(currentUser.getFriends().get(i));
            }

            // Undated friends go last.
            for(int i = 0 ; i<= zeroIndex && i < currentUser.getFriends().size(); i++){
                upcomingBds.add(currentUser.getFriends().get(i));
            }
        }

        /**
         * Binds friends to list rows that show the full name and the birthday text.
         */
        private class ApplicationAdapter extends ArrayAdapter<User> {

            private List<User> friends;
            Context context;
            public ApplicationAdapter(Context context,int textViewResourceId, List<User> todayBds) {
                super(context, textViewResourceId, todayBds);
                this.friends = todayBds;
                this.context = context;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = convertView;

                // A row is inflated only when none is given for reuse; a reused row is rebound
                // below.
                if (v == null) {

                    LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.friends_list_view_item, null);

                }

                User friend = friends.get(position);

                TextView nameTxt=(TextView)v.findViewById(R.id.nameTxt);
                TextView birthdayTxt=(TextView)v.findViewById(R.id.birthdayTxt);

                nameTxt.setText(friend.getName());
                birthdayTxt.setText(friend.getBirthday());

                TextView spaceText=(TextView)v.findViewById(R.id.spaceText);
                spaceText.setBackgroundColor(Color.parseColor("#C0C0C0"));

                return v;
            }

            private int count(){
                return 5;
            }

        }

        /**
         * Orders by day of month, ascending; it runs before MonthsComparator, so days settle ties
         * within a month.
         */
        public class DaysComparator implements Comparator<User>{
            public int compare(User user1, User user2) {

                return   user1.getDateOfBirth() - user2.getDateOfBirth();
            }
        }
        /**
         * Orders by month ascending, so month 0 sorts ahead of January.
         */
        public class MonthsComparator implements Comparator<User>{

            public int compare(User user1, User user2) {
                return user1.getMonthOfBirth() - user2.getMonthOfBirth() ;
            }
        }
    }
}
