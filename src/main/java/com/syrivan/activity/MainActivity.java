/*
 * Hosts the app's main screen: a navigation drawer swaps list fragments into one content frame, an
 * optional banner loads under the menu, and a panel asks for missing runtime permissions. onCreate
 * builds the toolbar, drawer, banner and first fragment, then shows the permission panel if any
 * permission in SplashActivity.PERMISSIONS is missing. Drawer picks go through
 * onNavigationItemSelected to switchContent, which swaps the fragment, records it in
 * currentFragment and sets the toolbar title. The create* methods build each fragment once, wire
 * its listener to open a detail activity, and return the same instance on later calls. The back
 * key uses currentFragment to return to the destination list first.
 */
package com.syrivan.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.syrivan.misc.CrashlyticsTracker;
import com.syrivan.misc.Intents;
import com.syrivan.misc.Utils;
import com.syrivan.vote.DefaultVoteTool;
import com.syrivan.vote.VoteTool;

import java.util.List;

import ru.rambler.common.ad.AdData;
import ru.rambler.common.ad.AdHandler;
import ru.rambler.common.ad.AdView;
import ru.evsaria.syrivan.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * The fragment last passed to switchContent; onKeyDown compares it by identity with
     * destinationListFragment.
     */
    private Fragment currentFragment;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Stays null when the layout has no banner view, and is set back to null in onDestroy after
     * its bitmaps are recycled.
     */
    private AdHandler adHandler;
    /**
     * Cached fragment instances, filled lazily by the create* methods so each tab keeps one
     * fragment and its listener across drawer switches.
     */
    private DestinationListFragment destinationListFragment;
    private SearchFragment searchFragment;
    private FavoriteListFragment favoriteListFragment;
    private PoiListFragment poiListFragment;
    private PhasebookListFragment phasebookListFragment;
    private VoteTool voteTool;

    /**
     * The display width in pixels is appended directly to the end of this string, so on a
     * 1080-pixel-wide screen the last query parameter's value becomes 1080.
     */
    private static final String BANNER_URL = "http://ads.adfox.ru/171817/getCode?p1=bnqfb&p2=eyas&pfc=a&pfb=a&plp=a&pli=a&pop=a" +
            "&puid1=&puid2=&puid3=&puid4=&puid5=&puid6=&puid7=&puid8=&puid9=&puid10=&puid11=&puid12=&puid13=";

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, 0, 0);
        drawer.addDrawerListener(drawerToggle);
        // Synced here and again in onPostCreate, after any saved state is restored, so the drawer
        // icon matches the drawer's open state.
        drawerToggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Filled only to read widthPixels for the banner request URL.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        AdView adView = (AdView)findViewById(R.id.menu_banner);
        // A layout without the banner view skips the whole ad setup, leaving adHandler null;
        // onDestroy checks for that.
        if (adView != null) {
            adHandler =
                    new AdHandler(this, BANNER_URL + displaymetrics.widthPixels, true) {
                        @Override
                        public void onBannerShow(AdView adView, AdData adData) {
                            super.onBannerShow(adView, adData);
                            // The banner view is made visible only once a banner has actually been
                            // shown.
                            adView.setVisibility(View.VISIBLE);
                        }
                    };
            adView.setAdHandler(adHandler);
            adView.setContentScale(AdView.ContentScale.Fit);
            adView.setFullscreen(false);
            adView.startLoad();
        }

        // Passes false so the drawer is not told to close on first display; this also sets the
        // title for the destination list.
        switchContent(createDestinationListFragment(), false);

        voteTool = new DefaultVoteTool(this);
        // Only shows the panel; the screen stays usable behind it until the user taps the recheck
        // button.
        if (!hasPermissions(this, SplashActivity.PERMISSIONS)) {
            showPermissionView();
        }
    }

    /**
     * Shows the permission-denied panel and lets its button re-request every permission in
     * SplashActivity.PERMISSIONS through Dexter. Only when all are granted does it restart through
     * the splash activity and hide the panel; any denial leaves the panel visible so the user can
     * tap again.
     */
    protected void showPermissionView() {
        final View view = findViewById(R.id.permission_denied_frame);
        view.setVisibility(View.VISIBLE);
        view.findViewById(R.id.btn_permission_recheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dexter.withActivity(MainActivity.this)
                        .withPermissions(SplashActivity.PERMISSIONS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if(report.areAllPermissionsGranted()) {
                                    startSplash();
                                    view.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continuing the request shows the system permission dialog
                                // instead of stopping at the rationale step.
                                token.continuePermissionRequest();
                            }
                        })
                        .check();
            }
        });
    }

    /**
     * Returns false on the first permission that is not granted. It returns true without checking
     * when Utils.isMarshmallow() is false or either argument is null. For example, with three
     * permissions where only the second is denied, the loop stops at the second and returns false.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Utils.isMarshmallow() && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens the splash activity in a cleared task and finishes this activity, so the app starts
     * again now that permissions are granted. NO_HISTORY keeps the splash out of the back stack
     * once it is left.
     */
    private void startSplash() {
        Intent intent = new Intent(this, SplashSyrivanActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStopSession in onStop, so each visible period of this screen is one
        // tracked session.
        CrashlyticsTracker.onStartSession();
        // Runs on every start, not only on first creation, using the tool built in onCreate.
        voteTool.check(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        CrashlyticsTracker.onStopSession();
    }

    @Override
    protected void onDestroy() {
        // The vote tool is cleared and the banner bitmaps released before super.onDestroy.
        voteTool.clear();
        if (adHandler != null) {
            adHandler.recycleBitmaps();
            adHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Always returns true, so the tapped item is shown as selected. The settings and services
     * entries open other screens without closing the drawer or changing the content frame.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.menu_guide_button) {
            switchContent(createDestinationListFragment(), true);
            CrashlyticsTracker.sendMenuItemDestinationList();
        } else if (id == R.id.menu_poi_near_button) {
            switchContent(createPoiListFragment(), true);
        } else if (id == R.id.menu_fav_button) {
            switchContent(createFavoriteListFragment(), true);
        } else if (id == R.id.menu_phrasebook_button) {
            switchContent(createPhrasebookListFragment(), true);
        } else if (id == R.id.menu_search_button) {
            switchContent(createSearchFragment(), true);
        } else if (id == R.id.menu_settings_button) {
            Intent intent = new Intent(this, Preferences.class);
            startActivity(intent);
        } else if (id == R.id.menu_services_button) {
            // The external link opens only after the user confirms in the dialog from
            // Utils.confirmForIntenet.
            Utils.confirmForIntenet(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.aviasales.ru/?marker=13909")));
                }
            });
        }
        return true;
    }

    /**
     * Replaces the content frame with the given fragment and commits at once. showContent true
     * also closes the drawer. The title is then chosen by the fragment's class; the destination
     * list gets a fixed literal title, and a class not listed keeps the previous title.
     */
    private void switchContent(Fragment fragment, boolean showContent) {

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.commit();

        // Set right after commit so onKeyDown sees the new fragment even before the transaction
        // runs.
        currentFragment = fragment;

        if (showContent) {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);
        }

        if (currentFragment != null) {
            if (currentFragment instanceof DestinationListFragment) {
                getSupportActionBar().setTitle("Syrivan");
            } else if (currentFragment instanceof PoiListFragment) {
                getSupportActionBar().setTitle(R.string.poi_near);
            } else if (currentFragment instanceof FavoriteListFragment) {
                getSupportActionBar().setTitle(R.string.favorites);
            } else if (currentFragment instanceof SearchFragment) {
                getSupportActionBar().setTitle(R.string.search);
            } else if (currentFragment instanceof PhasebookListFragment) {
                getSupportActionBar().setTitle(R.string.phrasebook);
            } else if (currentFragment instanceof PhasebookCategoryListFragment) {
                getSupportActionBar().setTitle(R.string.phrasebook);
            } else if (currentFragment instanceof PhasebookItemListFragment) {
                getSupportActionBar().setTitle(R.string.phrasebook);
            } else if (currentFragment instanceof PhasebookItemFragment) {
                getSupportActionBar().setTitle(R.string.phrasebook);
            } else if (currentFragment instanceof PhasebookImageListFragment) {
                getSupportActionBar().setTitle(R.string.phrasebook);
            } else if (currentFragment instanceof PhasebookImageFragment) {
                getSupportActionBar().setTitle(R.string.phrasebook);
            }
        }
    }

    /**
     * Listeners are attached only on first creation; later calls return the same instance without
     * re-wiring.
     */
    private DestinationListFragment createDestinationListFragment() {
        if (destinationListFragment == null) {
            destinationListFragment = new DestinationListFragment();
            destinationListFragment.setOnInstallBannerClickListener(new DestinationListFragment.OnInstallBannerClickListener() {
                @Override
                public void onInstallClick() {
                    startActivity(Intents.createMarketIntent("https://redirect.appmetrica.yandex.com/serve/889973751171541127"));
                }
            });
            // Each destination pick opens DestinationInfoActivity with the id and the showAll flag
            // as extras.
            destinationListFragment.setOnDestinationChangedListener(new DestinationListFragment.OnDestinationChangedListener() {
                @Override
                public void onChanged(int destinationId, boolean showAll) {
                    Intent intent = new Intent(MainActivity.this, DestinationInfoActivity.class);
                    intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
                    intent.putExtra("SHOW_ALL_EXTRA", showAll);
                    startActivity(intent);
                }
            });
        }
        return destinationListFragment;
    }

    private PoiListFragment createPoiListFragment() {
        if (poiListFragment == null) {
            poiListFragment = new PoiListFragment();
            poiListFragment.setOnPoiChangedListener(new PoiListFragment.OnPoiChangedListener() {
                @Override
                public void onChanged(int poiId, int destinationId, boolean editorsChoice, Location location) {
                    Intent intent = new Intent(MainActivity.this, PoiInfoActivity.class);
                    intent.putExtra("POI_ID_EXTRA", poiId);
                    intent.putExtra("DESTINATION_ID_EXTRA", poiId);
                    intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
                    intent.putExtra("EDITORS_CHOICE_EXTRA", editorsChoice);
                    intent.putExtra("LOCATION_EXTRA", location);
                    startActivity(intent);
                }
            });
        }
        return poiListFragment;
    }

    private FavoriteListFragment createFavoriteListFragment() {
        if (favoriteListFragment == null) {
            favoriteListFragment = new FavoriteListFragment();
            favoriteListFragment.setOnFavoriteChangedListener(new FavoriteListFragment.OnFavoriteChangedListener() {
                @Override
                public void onChanged(int destinationId, int poiId) {
                    Intent intent = new Intent(MainActivity.this, PoiInfoActivity.class);
                    intent.putExtra("POI_ID_EXTRA", poiId);
                    intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
                    startActivity(intent);
                }
            });
        }
        return favoriteListFragment;
    }

    private SearchFragment createSearchFragment() {
        if (searchFragment == null) {
            searchFragment = new SearchFragment();
        }
        return searchFragment;
    }

    /**
     * Shared listener for the phrasebook list: a specific phrasebook opens PhrasebookActivity with
     * its id, while the images entry opens the same activity with no id extra.
     */
    private PhasebookListFragment.OnPhasebookChangedListener phrasebookChangedListener = new PhasebookListFragment.OnPhasebookChangedListener() {
        @Override
        public void onChanged(int phrasebookId) {
            Intent intent = new Intent(MainActivity.this, PhrasebookActivity.class);
            intent.putExtra("PHRASEBOOK_ID_EXTRA", phrasebookId);
            startActivity(intent);
        }

        @Override
        public void onChangedToImages() {
            Intent intent = new Intent(MainActivity.this, PhrasebookActivity.class);
            startActivity(intent);
        }
    };
    /**
     * loadData runs only when the fragment is first created, so switching back to this tab reuses
     * the data already loaded.
     */
    private PhasebookListFragment createPhrasebookListFragment() {
        if (phasebookListFragment == null) {
            phasebookListFragment = new PhasebookListFragment();
            phasebookListFragment.setOnChangedListener(phrasebookChangedListener);
            phasebookListFragment.loadData();
        }
        return phasebookListFragment;
    }

    /**
     * When any fragment other than the destination list is showing, back switches to the
     * destination list and the key is consumed by returning true. Only on the destination list, or
     * for other keys, does the default handling run. destinationListFragment is never null here
     * because onCreate always creates it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentFragment != destinationListFragment) {
                switchContent(destinationListFragment, true);
            } else {
                retValue = super.onKeyDown(keyCode, event);
            }
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy library so views inflated in this activity
        // pick up its configured fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
