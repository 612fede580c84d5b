/*
 * Hosts the app's main screen: a toolbar with a left navigation drawer, a right-hand drawer for
 * notifications, friends and chat, a main content container and a footer container, each filled by
 * swapping fragments. Shared data comes from the KolData singleton. Listeners registered in
 * onResume push user info, notification and friend counts, the request-queue size and chat room
 * changes into cached fields and toolbar indicators, and onPause removes them again. The back
 * stack decides whether the toolbar shows the drawer icon or an up arrow. The activity also
 * implements the team, dialog and notification callbacks that fragments call to open teams, manage
 * friendships, start chats and launch the game.
 */
package ca.rennevan.kickofflegends;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ca.rennevan.kickofflegends.adapters.FriendAdapter;
import ca.rennevan.kickofflegends.adapters.NotificationAdapter;
import ca.rennevan.kickofflegends.custom_views.AvatarView;
import ca.rennevan.kickofflegends.custom_views.ImageWithIndicatorView;
import ca.rennevan.kickofflegends.fragments.bases.KolBaseFragment;
import ca.rennevan.kickofflegends.fragments.components.ChatRoomsMainFragment;
import ca.rennevan.kickofflegends.fragments.components.FriendListFragment;
import ca.rennevan.kickofflegends.fragments.components.MainFooterFragment;
import ca.rennevan.kickofflegends.fragments.components.NotificationListFragment;
import ca.rennevan.kickofflegends.fragments.dialogs.HasPointsAlert;
import ca.rennevan.kickofflegends.fragments.dialogs.PayrollAlert;
import ca.rennevan.kickofflegends.fragments.dialogs.RefillGames;
import ca.rennevan.kickofflegends.fragments.dialogs.TeamDialog;
import ca.rennevan.kickofflegends.fragments.maincontents.AchievementsObjectivesRewardsFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.DashboardFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.HelpFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.LeaguesFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.MarketFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.MyMatchListFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.NewsFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.PlayerPagerFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.RankingFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.SettingsFragment;
import ca.rennevan.kickofflegends.fragments.maincontents.TeamFragment;
import ca.rennevan.kickofflegends.interfaces.TeamActionInterface;
import ca.rennevan.kickofflegends.models.KolData;
import ca.rennevan.kickofflegends.models.KolNotification;
import ca.rennevan.kickofflegends.models.Team;
import ca.rennevan.kickofflegends.tools.ChatMgr;
import ca.rennevan.kickofflegends.tools.DataMgr;
import ca.rennevan.kickofflegends.tools.HttpRequestHelper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.api.GoogleApiClient;
import com.joanzapata.iconify.widget.IconTextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The single activity behind the main screen; it is the callback target for TeamActionInterface,
 * TeamDialog and NotificationAdapter, so fragments and dialogs route navigation and friendship
 * actions back through it.
 */
public class KolMainActivity extends KolBaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, FragmentManager.OnBackStackChangedListener, TeamActionInterface, TeamDialog.Listener, NotificationAdapter.Listener {

    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    private IconTextView mRequestProgress;
    /**
     * Last known size of the HTTP request queue, kept so onCreateOptionsMenu can apply it if the
     * queue reported before the menu's spinner view existed.
     */
    private int requestInProgressCount;
    private HttpRequestHelper.ListenerHandler requestInProgressNotificationListener;
    private ImageWithIndicatorView notificationActionView;
    private ImageWithIndicatorView friendActionView;
    private ImageWithIndicatorView chatRoomActionView;
    /**
     * Notification and friend counts are cached for the same reason: data listeners can fire
     * before the toolbar action views are inflated.
     */
    private int notificationCount;
    private int friendCount;
    private double myPayroll;
    protected CallbackManager facebookCallbackManager;

    /**
     * The fragment most recently placed by initFragment; onBackPressed checks it and
     * onActivityResult forwards results to it. Back-stack transactions such as editSettings or
     * showTeam(int) do not update it.
     */
    private Fragment mainFragment;

    // shared app data
    protected KolData kolData;

    /**
     * myTeamId and myUserId stay at -1 until updateMyInfo receives the user's data, and the click
     * handlers test these values before opening the right drawer.
     */
    private int myTeamId;
    private int myUserId;
    private boolean iAmAdmin;

    /**
     * Holds the data listeners added in onResume so that onPause can drop them all with one reset.
     */
    protected DataMgr.ListenerSet dataListeners;

    // App Indexing API client
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ends the activity before any field is set if the user is not logged in, so nothing below
        // runs in that case.
        if(!ensureLoggedIn()) {
            finish();
            return;
        }
        kolData = KolData.get();
        dataListeners = new DataMgr.ListenerSet();
        notificationCount = 0;
        friendCount = 0;
        myTeamId = -1;
        myUserId = -1;
        iAmAdmin = false;

        // Window features have to be requested before setContentView, so the no-title and
        // fullscreen flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_kol_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The drawer toggle is built here, before the lines below attach its click listener to it.
        initDrawer(toolbar);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // When syncState turns the drawer indicator off, the toolbar's navigation button works as
        // an up button and is routed through the same back logic as the hardware back key.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Each back-stack push or pop calls onBackStackChanged, which resyncs the toggle and flips
        // the toolbar between drawer icon and up arrow.
        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Starts at the dashboard as the root content, with no back-stack entry.
        initFragment(DashboardFragment.newInstance());
        initFooterFragment(MainFooterFragment.newInstance());

        // The App Indexing client is only built here; onStart connects it and onStop disconnects
        // it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Creates the drawer toggle and overrides syncState so the toggle's look and the drawer lock
     * both follow the fragment back stack.
     */
    private void initDrawer(Toolbar toolbar) {
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            /**
             * Shows the up button and locks the drawer while the back stack is not empty,
             * otherwise shows the drawer indicator and unlocks the drawer.
             */
            @Override
            public void syncState() {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    setDrawerIndicatorEnabled(false);
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setHomeButtonEnabled(true);

                } else {
                    setDrawerIndicatorEnabled(true);
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    ActionBar actionBar = getSupportActionBar();
                    actionBar.setDisplayHomeAsUpEnabled(false);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setHomeButtonEnabled(false);
                }
                // The superclass call comes after the indicator is enabled or disabled, so it
                // redraws the icon for the new state.
                super.syncState();
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                return super.onOptionsItemSelected(item);
            }
        };
        mDrawer.addDrawerListener(mDrawerToggle);
        // The first sync runs before any back-stack entry exists, so the drawer starts unlocked
        // with the hamburger icon.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.kol_main, menu);
        // Looks up the spinner inside the communication indicator's action view and at once
        // applies the cached queue size, which may have arrived before the menu existed.
        mRequestProgress = (IconTextView) MenuItemCompat.getActionView(menu.findItem(R.id.communicationIndicator)).findViewById(R.id.progressBar2);
        updateRequestsInProgress(requestInProgressCount);

        MenuItem notificationMenuItem = menu.findItem(R.id.notificationIndicator);
        notificationActionView = (ImageWithIndicatorView) MenuItemCompat.getActionView(notificationMenuItem);
        // A custom action view takes its own clicks, so each indicator forwards them to
        // onOptionsItemSelected with its menu item; the item id then picks the handler.
        notificationActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(notificationMenuItem);
            }
        });
        updateNotificationsIndicator(notificationCount);


        MenuItem friendsMenuItem = menu.findItem(R.id.friendIndicator);
        friendActionView = (ImageWithIndicatorView) MenuItemCompat.getActionView(friendsMenuItem);
        friendActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(friendsMenuItem);
            }
        });
        updateFriendsIndicator(friendCount);
        MenuItem chatMenuItem = menu.findItem(R.id.chatRoomsIndicator);
        chatRoomActionView = (ImageWithIndicatorView) MenuItemCompat.getActionView(chatMenuItem);
        // The chat count is read straight from the chat manager, not from a cached field, so it is
        // current whenever the menu is built.
        updateChatIndicator();
        chatRoomActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(chatMenuItem);
            }
        });
        updateFriendsIndicator(friendCount);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ensureLoggedIn();

        // Each addListener result goes into dataListeners so onPause can remove every
        // registration; the callbacks refresh cached user ids, the drawer header and the indicator
        // counts.
        dataListeners.add(kolData.me.addListener(new DataMgr.OnChanged<KolData.Me>() {
            @Override
            public void onDataChanged(KolData.Me result) {
                updateMyInfo(result);
            }
        }));

        dataListeners.add(kolData.myNotifications.addListener(new DataMgr.OnChanged<ArrayList<KolNotification>>() {
            @Override
            public void onDataChanged(ArrayList<KolNotification> result) {
                updateNotificationsIndicator(result.size());
            }
        }));

        dataListeners.add(kolData.myFriendships.addListener(new DataMgr.OnChanged<KolData.FriendshipInfo>() {
            @Override
            public void onDataChanged(KolData.FriendshipInfo result) {
                updateFriendsIndicator(result.getCountOfConnectedFriends());
            }
        }));

        // Keeps this handle separately because the request-queue listener is removed through its
        // own reset, not through dataListeners.
        requestInProgressNotificationListener = kolData.addRequestInProgressNotificationListener(new HttpRequestHelper.RequestInProgressNotificationListener() {
            @Override
            public void onQueueSizeChanged(int queueSize) {
                updateRequestsInProgress(queueSize);
            }
        });
        // When the chat manager reports a room change, the right drawer is replaced with that
        // room's chat fragment and opened, and the unread count is refreshed.
        chatListener = new ChatMgr.Listener() {
            @Override
            public void onRoomChanged(ChatMgr.Room room) {
                ChatRoomsMainFragment chatRoomsMainFragment = ChatRoomsMainFragment.newInstance(myUserId, iAmAdmin, room.getRoomId());
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.rightDrawer, chatRoomsMainFragment);
                fragmentTransaction.commit();
                // openDrawer gets the right drawer's view, so the call picks that drawer and not
                // the navigation drawer on the start side.
                mDrawer.openDrawer(findViewById(R.id.rightDrawer));
                updateChatIndicator();
            }

            @Override
            public void onRoomDeleted(ChatMgr.Room room) {
            }
        };
        kolData.chatMgr.addListener(chatListener);
        // Messages that came while this screen was paused are counted on return.
        updateChatIndicator();
    }

    @Override
    protected void onPause() {
        // Removes each listener registered in onResume, so no callback reaches the views while the
        // activity is paused; the next onResume registers them again.
        dataListeners.reset();
        requestInProgressNotificationListener.reset();
        kolData.chatMgr.removeListener(chatListener);
        // Cleared so the next onResume always registers a fresh chat listener.
        chatListener = null;
        super.onPause();

    }

    @Override
    public void onBackStackChanged() {
        mDrawerToggle.syncState();
    }

    /**
     * Back is handled in priority order. An open navigation drawer is closed first. Next, a
     * non-empty back stack is popped. With an empty stack the activity exits only from the
     * dashboard; any other root screen sends the user to the dashboard first. For example, Leagues
     * picked from the drawer takes two back presses to leave: one to the dashboard, one to exit.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            int eCount = getSupportFragmentManager().getBackStackEntryCount();
            if (eCount > 0) {
                super.onBackPressed();
            } else {
                // mainFragment is only set by initFragment, so this tests the last root screen,
                // not a fragment pushed onto the back stack.
                if (mainFragment != null && mainFragment instanceof DashboardFragment) {
                    super.onBackPressed();
                } else
                    initFragment(DashboardFragment.newInstance());

            }


        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    /**
     * Whenever a configuration change occurs, this method is called. If there's any configuration
     * related changes the mDrawerToggle needs to know about it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    /**
     * Uses reflection to call setOptionalIconsVisible(true) on the support MenuBuilder so icons
     * show in the overflow menu. It only runs for the action bar feature and when the menu class
     * has that simple name. A missing method is only logged; any other reflective failure is
     * rethrown as a RuntimeException.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        if (featureId == AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);

                } catch (NoSuchMethodException e) {
                    Log.e("KOL", "onMenuOpened", e);

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance at the click; home reaches the switch below only
        // when the toggle does not consume it, for example while it shows the up arrow.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle action bar item clicks here.

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.newsBt:
                initFragment(NewsFragment.newInstance());
                return true;
            case R.id.facebookPageBt:
                // The external page and store entries hand off to any app that can view a web URI;
                // this activity stays underneath.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/kickofflegends")));
                return true;
            case R.id.playStoreBt:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ca.rennevan.kickofflegends")));
                return true;
            case R.id.helpBt:
                showHelp();
                return true;
            case R.id.notificationIndicator:
                onNotificationClick();
                return true;
            case R.id.friendIndicator:
                onFriendClick();
                return true;
            case R.id.chatRoomsIndicator:
                onChatClick();
                return true;
            case R.id.logoutBt:
                disconnect();
                return true;
            case R.id.settingsBt:
                editSettings();
                return true;



        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the main container with the chosen screen through initFragment, so drawer picks
     * replace the root without a back-stack entry. The drawer closes afterwards for every id,
     * unknown ones included.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        switch (id) {
            case R.id.dashboardBt:
                initFragment(DashboardFragment.newInstance());
                break;
            case R.id.previousBt:
                // Fragments get the cached myTeamId, which is still -1 if the user data has not
                // arrived yet.
                initFragment(MyMatchListFragment.newInstance(myTeamId));
                break;
            case R.id.teamBt:
                initFragment(TeamFragment.newInstance(myTeamId,myUserId));
                break;
            case R.id.leagueBt:
                initFragment(LeaguesFragment.newInstance(myTeamId));
                break;
            case R.id.marketBt:
                initFragment(MarketFragment.newInstance(myTeamId));
                break;

            // The invite item opens the Facebook game request dialog and does not change the main
            // content.
            case R.id.inviteBt:
                showFacebookInvites();
                break;

            case R.id.achievementsBt:
                initFragment(AchievementsObjectivesRewardsFragment.newInstance(myTeamId));
                break;
            case R.id.rankingBt:
                initFragment(RankingFragment.newInstance());
                break;
            default:
                break;
        }


        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Opens the notification list in the right drawer, but only once the team id is known; before
     * that the click does nothing.
     */
    void onNotificationClick() {
        if (myTeamId != -1) {
            NotificationListFragment notificationListFragment = NotificationListFragment.newInstance(myTeamId);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.rightDrawer, notificationListFragment);
            fragmentTransaction.commit();
            mDrawer.openDrawer(findViewById(R.id.rightDrawer));
        }
    }

    void onFriendClick() {
        KolMainActivity listener = this;
        // Picking a friend in the list opens a TeamDialog whose listener is this activity, so its
        // actions come back to the TeamDialog.Listener methods below.
        FriendListFragment friendListFragment = FriendListFragment.newInstance(new FriendAdapter.Listener() {
            @Override
            public void onFriendSelected(Team item) {
                // The dialog is shown with the framework fragment manager, not the support one
                // used for the drawer and content fragments.
                TeamDialog.newInstance(item,listener).show(getFragmentManager(), "TeamDialog");
            }
        });
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.rightDrawer, friendListFragment);
        fragmentTransaction.commit();
        mDrawer.openDrawer(findViewById(R.id.rightDrawer));
    }

    /**
     * Opens the chat room list only once a positive user id is known, using the cached admin flag.
     */
    void onChatClick() {
        if (myUserId > 0) {
            ChatRoomsMainFragment chatRoomsMainFragment = ChatRoomsMainFragment.newInstance(myUserId,iAmAdmin);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.rightDrawer, chatRoomsMainFragment);
            fragmentTransaction.commit();
            mDrawer.openDrawer(findViewById(R.id.rightDrawer));
        }
    }

    /**
     * Replaces the main content without a back-stack entry and records the fragment in
     * mainFragment, which back handling and result forwarding rely on.
     */
    public void initFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_fragment_container, fragment);
        fragmentTransaction.commit();
        mainFragment = fragment;
    }

    /**
     * The fragment on screen gets the first chance to show its own intro; the general help screen
     * opens only when it is not a KolBaseFragment or its viewIntro returns false.
     */
    private void showHelp() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (!(currentFragment instanceof KolBaseFragment) || !((KolBaseFragment) currentFragment).viewIntro())
            initFragment(HelpFragment.newInstance());
    }

    /**
     * Footer changes never go onto the back stack, so back does not undo them.
     */
    public void initFooterFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.footer_fragment, fragment);
        fragmentTransaction.commit();
    }

    public void setupDefaultFooter() {
        initFooterFragment(MainFooterFragment.newInstance());
    }

    public void setupCustomFooter(Fragment fragment) {
        initFooterFragment(fragment);
    }

    @Override
    public void teamActions(Team item) {
        showTeam(item.Teamid);
    }

    /**
     * Closes the right drawer, which hosts the notification list.
     */
    @Override
    public void closeNotifications() {
        mDrawer.closeDrawer(findViewById(R.id.rightDrawer));
    }

    /**
     * Unlike initFragment, settings are pushed onto the back stack, so back returns to the
     * previous screen and the toolbar shows the up arrow meanwhile.
     */
    public void editSettings() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_fragment_container, SettingsFragment.newInstance());
        fragmentTransaction.addToBackStack("MainFragment");
        fragmentTransaction.commit();
    }

    /**
     * Logging out is delegated entirely to the application object.
     */
    public void disconnect() {
        ((KolApplication) getApplication()).disconnect();

    }

    /**
     * Each friendship action forwards to KolData and then sends a tracker event carrying the
     * friend's user id.
     */
    @Override
    public void friendshipIgnore(Integer userId, int notificationId) {
        kolData.friendshipIgnore(userId, notificationId);
        getAppTracker().sendAction("FriendAction","IgnoreFriendship","FriendId",userId);
    }

    @Override
    public void friendshipRequest(Integer userId) {
        kolData.friendshipRequest(userId, null);
        getAppTracker().sendAction("FriendAction","RequestFriendship","FriendId",userId);
    }

    @Override
    public void friendshipAccept(final Integer userId, int notificationId, boolean playNowWith) {
        // Only when playNowWith is set is a completion callback passed; it then starts the game
        // flow with challenge parameters for the new friend, including the pre-game warnings in
        // toggleGameScene.
        KolData.OnFriendshipCallCompletedInterface onCompleted = playNowWith?new KolData.OnFriendshipCallCompletedInterface() {
            @Override
            public void OnFriendshipCallCompleted() {
                toggleGameScene(GameScene.buildChallengeParams(userId));
            }
        } :null;

        kolData.friendshipAccept(userId, notificationId, onCompleted);
        getAppTracker().sendAction("FriendAction","AcceptFriendship","FriendId",userId);
    }

    @Override
    public void friendshipDelete(Integer userId) {
        kolData.friendshipDelete(userId, null);
        getAppTracker().sendAction("FriendAction","DeleteFriendship","FriendId",userId);
    }

    /**
     * Shows the player pager for one player. The one-element arrays carry that player's id and its
     * selection flag.
     */
    @Override
    public void togglePlayer(int position, final int playerId, boolean isSelected) {
        final int [] playerIds = new int [1];
        final boolean [] values = new boolean[1];
        playerIds[0] = playerId;
        values[0] = isSelected;

        FragmentManager fragmentManager = getSupportFragmentManager();

        // popBackStack(null, 0) removes only the top entry, and the pager is then pushed as a new
        // entry. With three entries the depth stays three; with an empty stack it becomes one.
        fragmentManager.popBackStack(null,0);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_fragment_container, PlayerPagerFragment.newInstance(myTeamId, position,"",playerIds,0,values,"Offer"));
        fragmentTransaction.addToBackStack("TeamFragment");
        fragmentTransaction.commit();
    }
    /**
     * Shows another team on the back stack, passing the user's own team and user ids with the
     * viewed team id, so back returns to the previous screen.
     */
    @Override
    public void showTeam(int teamId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_fragment_container, TeamFragment.newInstance(myTeamId,myUserId, teamId));
        fragmentTransaction.addToBackStack("TeamFragment");
        fragmentTransaction.commit();
    }

    @Override
    public void startChat(int userId) {
        openChat(userId);
    }

    @Override
    public void showTeam() {
        // My own team, with no viewed team, and the screen becomes the root without a back stack
        // entry.
        initFragment(TeamFragment.newInstance(myTeamId,myUserId));
    }

    @Override
    public void showLeagues() {
        initFragment(LeaguesFragment.newInstance(myTeamId));
    }

    @Override
    public void deleteNotification(int notificationId) {
        kolData.deleteNotification(notificationId);
    }

    /**
     * Caches the ids, admin flag and payroll that the navigation handlers and toggleGameScene read
     * later, then refreshes the drawer header.
     */
    private void updateMyInfo(KolData.Me result) {
        myTeamId = result.getMyTeamId();
        myUserId = result.getMyUserId();
        iAmAdmin = result.iAmAdmin();
        myPayroll = result.getPayroll();
        updateDrawerHeader(result);
    }

    private void updateDrawerHeader(KolData.Me me) {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // The name and avatar views live in the navigation view's first header view, not in the
        // activity layout.
        View navHeader = navigationView.getHeaderView(0);
        ((AvatarView)navHeader.findViewById(R.id.user_avatar)).setAvatarUri(me.getMyAvatar());
        ((TextView)navHeader.findViewById(R.id.team_name)).setText(me.getMyTeamName());
        ((TextView)navHeader.findViewById(R.id.user_name)).setText(me.getMyName());
    }

    /**
     * Always stores the queue size. Once the spinner exists, a non-zero size shows the spinner and
     * hides the navigation view, and zero does the reverse; for example 2 shows the spinner, and a
     * later 0 brings the navigation back. Before the menu is inflated only the count is stored.
     */
    private void updateRequestsInProgress(int queueSize) {
        requestInProgressCount = queueSize;
        if(mRequestProgress !=null) {
            mRequestProgress.setVisibility(requestInProgressCount == 0 ? View.GONE : View.VISIBLE);
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setVisibility(requestInProgressCount == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the count even when no view exists yet, so onCreateOptionsMenu can apply it later.
     */
    private void updateNotificationsIndicator(int count) {
        notificationCount = count;
        if(notificationActionView !=null)
            notificationActionView.setCount(notificationCount);

    }

    private void updateFriendsIndicator(int count) {
        friendCount = count;
        if(friendActionView !=null)
            friendActionView.setCount(friendCount);
    }

    private void updateChatIndicator() {
        if(chatRoomActionView !=null) {
            int cnt = kolData.chatMgr.getCntUnreadMessage();
            chatRoomActionView.setCount(cnt);
        }
    }

    //Buy and replenish matches
    public void replenishGames() {

        RefillGames refillGamesDialog = new RefillGames();
        refillGamesDialog.show(getFragmentManager(), "RefillGamesDialog");
        refillGamesDialog.setParent(new RefillGames.Listener() {
            @Override
            public void refillGames() {
                Log.i(LD,"Replenishment is coming");
                kolData.replenishGames();
            }
        });
    }

    //Warn about unspent training points or a high payroll before starting a game
    @Override
    public void toggleGameScene(final Bundle params) {
        // Unspent training points are checked first, so the payroll warning appears only when
        // there are none. Each warning dialog lets the user open their team screen or continue to
        // the game.
        if (kolData.playersNode.hasTrainingPoints()) {
            HasPointsAlert hasPointsAlertDialog = new HasPointsAlert();
            hasPointsAlertDialog.show(getFragmentManager(), "HasPointsAlert");
            hasPointsAlertDialog.setParent(new HasPointsAlert.Listener() {
                @Override
                public void navTeam() {
                    initFragment(TeamFragment.newInstance(myTeamId,myUserId));
                }

                @Override
                public void navGame() {
                    Intent intent = new Intent(KolMainActivity.this, GameScene.class);
                    if (params!= null)
                        intent.putExtras(params);
                    KolMainActivity.this.startActivity(intent);
                }
            });
        }else if (myPayroll> 50.0) {
            PayrollAlert payrollAlertDialog = new PayrollAlert();
            payrollAlertDialog.show(getFragmentManager(), "PayrollAlert");
            payrollAlertDialog.setParent(new PayrollAlert.Listener() {
                @Override
                public void navTeam() {
                    initFragment(TeamFragment.newInstance(myTeamId,myUserId));
                }

                @Override
                public void navGame() {
                    // Extras are copied only when params is non-null, so a plain game launch uses
                    // an intent with no extras.
                    Intent intent = new Intent(KolMainActivity.this, GameScene.class);
                    if(params!=null)
                        intent.putExtras(params);
                    KolMainActivity.this.startActivity(intent);
                }
            });
        }else {
            Intent intent = new Intent(KolMainActivity.this, GameScene.class);
            if(params!=null)
                intent.putExtras(params);
            startActivity(intent);
        }
    }

    /**
     * Set in onResume and cleared in onPause, so it is non-null only while the activity is
     * resumed.
     */
    private ChatMgr.Listener chatListener;
    /**
     * Created lazily on first invite. Until then onActivityResult has no Facebook callback manager
     * to forward to.
     */
    private CallbackManager getFacebookCallbackManager() {
        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
        }
        return facebookCallbackManager;
    }

    /**
     * Opens the Facebook game request dialog. On success, KolData stores the request id once for
     * each recipient; cancel and error do nothing.
     */
    public void showFacebookInvites() {
        GameRequestDialog requestDialog = new GameRequestDialog(this);
        GameRequestContent content = new GameRequestContent.Builder()
                .setTitle(getString(R.string.CONTROLLERS_INDEX_INVITE_TITLE))
                .setMessage(getString(R.string.CONTROLLERS_INDEX_INVITE_TEXT))
                .build();

        requestDialog.registerCallback(getFacebookCallbackManager(),
                new FacebookCallback<GameRequestDialog.Result>() {
                    public void onSuccess(GameRequestDialog.Result result) {
                        String id = result.getRequestId();
                        List<String> list = result.getRequestRecipients();
                        saveInvites(id,list);
                    }

                    private void saveInvites(String id, List<String> list) {
                        for (int i = 0; i < list.size() ; i++) {
                            kolData.saveFacebookInvite(id,list.get(i));
                        }
                    }

                    public void onCancel() {

                    }

                    public void onError(FacebookException error) {

                    }
                });

        requestDialog.show(this,content);
    }


    /**
     * Starts the Google app invite flow with request code 0; the result comes back through
     * onActivityResult like any other.
     */
    public void showGoogleInvites() {
        Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.CONTROLLERS_INDEX_INVITE_TITLE))
                .setMessage(getString(R.string.CONTROLLERS_INDEX_INVITE_TEXT))
                .setDeepLink(Uri.parse("https://play.google.com/store/apps/details?id=ca.rennevan.kickofflegends"))
                .setCustomImage(Uri.parse("https://www.game.example/static/images/logo/app.png"))
                .setCallToActionText(getString(R.string.CONTROLLERS_INDEX_INVITE_TITLE))
                .build();
        startActivityForResult(intent, 0);
    }


    /**
     * Results go to the Facebook callback manager if it exists, then to mainFragment, because
     * fragments in the main container do not get results for activities started here.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode,
                                 Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        CallbackManager callbackManager = facebookCallbackManager;
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, responseCode, data);
        if(mainFragment !=null)
            mainFragment.onActivityResult(requestCode, responseCode, data);
    }


    /**
     * Describes this page for the App Indexing API.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("KolMain Page")
                .setUrl(Uri.parse("http://host/path"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    /**
     * The indexing session is started after connecting and, in onStop, ended before disconnecting,
     * so each start has a matching end on the same client.
     */
    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }


    /**
     * Asks the chat manager to create a room with the given user, but only when both this user's
     * id and the target id are positive.
     */
    public void openChat(Integer userId ){
        if(myUserId>0 && userId>0)
            ChatMgr.createRoom(new int[]{userId});
    }
}
