/*
 * Shows one destination's page: title, flag, headline, description, a small image gallery, a menu
 * of sections, and a list of child destinations whose content packs can be downloaded, updated,
 * cancelled or removed. onStart binds three services and registers four local broadcast receivers.
 * Once all three binders are connected, an AsyncTask reads the destination, preview images, menu
 * items and children through the DAO binder, and its onPostExecute feeds the view builders.
 * Progress and completion broadcasts are routed by destination id to list rows kept in
 * destinationViews, or to mapMenuView, each carrying a ViewHolder as its tag. onStop cancels the
 * task and releases everything that onStart set up.
 */
package com.syrivan.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrivan.bo.Destination;
import com.syrivan.bo.Image;
import com.syrivan.misc.CrashlyticsTracker;
import com.syrivan.misc.ImageLoader;
import com.syrivan.misc.Utils;
import com.syrivan.service.DaoService;
import com.syrivan.service.DestinationLoaderService;
import com.syrivan.service.MapLoaderService;
import com.syrivan.ui.DropDownAnim;
import com.syrivan.ui.GalleryPagerAdapter;
import com.syrivan.ui.PageIndicator;
import com.syrivan.ui.SmallGallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.evsaria.syrivan.R;

public class DestinationInfoFragment extends Fragment {

	/**
	 * Kept INVISIBLE until a load that refreshes the texts has finished, so the page never shows
	 * empty views.
	 */
	private View contentView;
	private TextView textViewHeadline;
	private TextView textViewDescription;
	private TextView textViewName;
	private ImageView imageViewFlag;
	private SmallGallery smallGallery;
	private PageIndicator pageIndicator;
	private LinearLayout linearLayoutMenu;
	private LinearLayout linearLayoutDestinations;
	/**
	 * Written only in the task's onPostExecute. It can be a parent or grandparent of the requested
	 * destination when the requested one is not loaded.
	 */
	private Destination destination;
	/**
	 * Children returned by findDestinations for the current id. Null until the first load, which
	 * onPrepareOptionsMenu allows for.
	 */
	private List<Destination> destinations;
	/**
	 * Maps destination id to its list row, in the order the rows were added. Cleared and refilled
	 * on every list rebuild, and used by the loader broadcasts to find a row by id. The show-all
	 * row is stored under the id of Destination.SHOW_ALL.
	 */
	private Map<Integer, View> destinationViews;
	/**
	 * Taken from the arguments, -1 when there are none. After a load it may be replaced by the id
	 * of a loaded ancestor.
	 */
	private int destinationId;
	/**
	 * Written by the background task and read in onPostExecute.
	 */
	private List<Image> images;
	private DaoService.DaoBinder daoBinder;
	private DestinationLoaderService.DestinationLoaderBinder loaderBinder;
	private MapLoaderService.MapLoaderBinder mapLoaderBinder;
	private GalleryPagerAdapter pagerAdapter;
	private ImageLoader imageLoader;
	/**
	 * At most one load is kept; starting a new one cancels the previous one.
	 */
	private AsyncTask<Void, Void, Data> task;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Offline-map row of the section menu, or null when the menu has no such item. Reset on every
	 * menu rebuild.
	 */
	private View mapMenuView;
	/**
	 * Set by the show-all row and never reset for this fragment instance.
	 */
	private boolean showAll;
	/**
	 * Non-null while the removal of the page's own destination is awaited. Any completion
	 * broadcast, or updateView once the loader is idle, dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Row whose context menu was opened most recently. onContextItemSelected acts on it.
	 */
	private View selectedViewFromContextMenu;
	/**
	 * Ensures sendStat reports the destination at most once per fragment instance.
	 */
	private boolean statSended;
	/**
	 * Both items are created in onCreateOptionsMenu and are null before that. onPrepareOptionsMenu
	 * shows or hides them.
	 */
	private MenuItem loadAllMenuItem;
	private MenuItem removeMenuItem;
	
	/**
	 * Argument key for the destination id. If arguments exist but lack this key, getInt yields 0.
	 */
	public static final String DESTINATION_ID_ARG = "DESTINATION_ID_ARG";
	
	/**
	 * Field initializers, including menuListeners declared further down, run before this body, so
	 * every listener put here is already non-null. MAP gets no entry.
	 */
	public DestinationInfoFragment() {
		menuListeners.put(InternalMenuItem.OFFLINE_MAP, clickListenerOfflineMap);
		menuListeners.put(InternalMenuItem.POI, clickListenerPoi);
		menuListeners.put(InternalMenuItem.GALLERY, clickListenerGallery);
		menuListeners.put(InternalMenuItem.EVENTS, clickListenerEvents);
		menuListeners.put(InternalMenuItem.INFO, clickListenerInfo);
		menuListeners.put(InternalMenuItem.MEGAFON, clickListenerMegafon);
		menuListeners.put(InternalMenuItem.ROUTES, clickListenerRoutes);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments the id is -1. The first load calls findDestination with it.
		destinationId = (args != null) ? args.getInt(DESTINATION_ID_ARG) : -1;
		setHasOptionsMenu(true);
		// Insertion order follows the order of the rows on screen.
		destinationViews = new LinkedHashMap<Integer, View>();
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.destination_info_fragment, null);
		// The font is loaded from assets on every view creation and applied only to the headline
		// and the name.
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "philosopher.otf");
		textViewHeadline = (TextView) view.findViewById(R.id.headline);
		textViewHeadline.setTypeface(typeface);
		textViewDescription = (TextView) view.findViewById(R.id.description);
		textViewName = (TextView) view.findViewById(R.id.name);
		textViewName.setTypeface(typeface);
		imageViewFlag = (ImageView) view.findViewById(R.id.flag_image_h);
		smallGallery = (SmallGallery) view.findViewById(R.id.gallery);
		pageIndicator = (PageIndicator) view.findViewById(R.id.page_indicator);
		linearLayoutMenu = (LinearLayout) view.findViewById(R.id.menu_list);
		linearLayoutDestinations = (LinearLayout) view.findViewById(R.id.destinations_list);
		contentView = view.findViewById(R.id.content);
		// The pager adapter starts without images; updateGallery supplies them after each load.
		pagerAdapter = new GalleryPagerAdapter(getActivity(), false);
		smallGallery.setAdapter(pagerAdapter);
		pageIndicator.setPager(smallGallery);
		smallGallery.setPageMarginDrawable(R.color.black);
		// INVISIBLE rather than GONE, so the layout keeps its space until updateView reveals it.
		contentView.setVisibility(View.INVISIBLE);
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * The image loader is created here because onStop releases it. Each service connection calls
	 * updateView(), and that call does nothing until the last of the three binders is connected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		imageLoader = new ImageLoader(getActivity(), false);
		pagerAdapter.setImageLoader(imageLoader);
		Intent intent = new Intent(getActivity(), DaoService.class);
		getActivity().bindService(intent, daoConnection, Context.BIND_AUTO_CREATE);
		intent = new Intent(getActivity(), DestinationLoaderService.class);
		getActivity().bindService(intent, loaderConnection, Context.BIND_AUTO_CREATE);
		intent = new Intent(getActivity(), MapLoaderService.class);
		getActivity().bindService(intent, mapLoaderConnection, Context.BIND_AUTO_CREATE);
		// Receivers are active only between onStart and onStop. Broadcasts sent while the fragment
		// is stopped are lost, which updateView() compensates for when a removal was pending.
		localBroadcastManager.registerReceiver(broadcastReceiverProgress, new IntentFilter("DEST_LOADER_PROGRESS_ACTION"));
		localBroadcastManager.registerReceiver(broadcastReceiverComplete, new IntentFilter("DEST_LOADER_COMPLETE_ACTION"));
		localBroadcastManager.registerReceiver(broadcastReceiverMapProgress, new IntentFilter("MAP_LOADER_PROGRESS_ACTION"));
		localBroadcastManager.registerReceiver(broadcastReceiverMapComplete, new IntentFilter("MAP_LOADER_COMPLETE_ACTION"));
		CrashlyticsTracker.onStartSession();
	}

	/**
	 * The order of the steps matters. The task is cancelled first so its onPostExecute cannot run
	 * against released views. The gallery is emptied while the image loader still exists, and then
	 * the loader is released.
	 */
	@Override
	public void onStop() {
		cancelTask();
		updateGallery(null);
		imageLoader.release();
		imageLoader = null;
		localBroadcastManager.unregisterReceiver(broadcastReceiverProgress);
		localBroadcastManager.unregisterReceiver(broadcastReceiverComplete);
		localBroadcastManager.unregisterReceiver(broadcastReceiverMapProgress);
		localBroadcastManager.unregisterReceiver(broadcastReceiverMapComplete);
		// Unbinding does not call onServiceDisconnected, so the binder fields keep their values
		// until onStart connects again.
		getActivity().unbindService(daoConnection);
		getActivity().unbindService(loaderConnection);
		getActivity().unbindService(mapLoaderConnection);
		super.onStop();
		CrashlyticsTracker.onStopSession();
	}
	
	/**
	 * Missing extras read as 0. The destination id is compared with the page's own id in
	 * doMapProgress.
	 */
	private BroadcastReceiver broadcastReceiverMapProgress = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int percent = intent.getIntExtra("MAP_LOADER_PERCENT_EXTRA", 0);
			int bytesCurrent = intent.getIntExtra("MAP_LOADER_BYTES_CURRENT_EXTRA", 0);
			int bytesTotal = intent.getIntExtra("MAP_LOADER_BYTES_TOTAL_EXTRA", 0);
			int destinationId = intent.getIntExtra("MAP_LOADER_DESTINATION_ID_EXTRA", 0);
			doMapProgress(percent, bytesCurrent, bytesTotal, destinationId);
		}
	};
	
	/**
	 * Only the page's own destination has a map row, so broadcasts for other ids are ignored. Each
	 * visibility change is guarded, so repeated broadcasts switch the row into the downloading
	 * state only once. For example, percent 0 shows the preparing text with an empty percent,
	 * while 42 shows "42%" and the byte counts formatted by Utils.
	 */
	private void doMapProgress(int percent, int bytesCurrent, int bytesTotal, int destinationId) {
		if (this.destinationId == destinationId) {
			if (mapMenuView != null) {
				ViewHolder holder = (ViewHolder) mapMenuView.getTag();
				if (holder.progress.getVisibility() != View.VISIBLE) {
					holder.progress.setVisibility(View.VISIBLE);
				}
				if (holder.cellNextButton.getVisibility() != View.GONE) {
					holder.cellNextButton.setVisibility(View.GONE);
				}
				if (holder.progressBar.getVisibility() != View.VISIBLE) {
					holder.progressBar.setVisibility(View.VISIBLE);
				}
				if (holder.downloadButton.getVisibility() != View.GONE) {
					holder.downloadButton.setVisibility(View.GONE);
				}
				if (holder.cancelButton.getVisibility() != View.VISIBLE) {
					holder.cancelButton.setVisibility(View.VISIBLE);
				}
				holder.progressBar.setProgress(percent);
				if (percent == 0) {
					holder.progressPercentTextView.setText("");
					holder.progressTextView.setText(R.string.preparing);
				} else {
					holder.progressPercentTextView.setText(percent + "%");
					holder.progressTextView.setText(Utils.formatTextForBytes(bytesCurrent, bytesTotal));	
				}
			}
		}
	}
	
	private BroadcastReceiver broadcastReceiverProgress = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("DEST_LOADER_STEP_EXTRA", 0);
			int percent = intent.getIntExtra("DEST_LOADER_PERCENT_EXTRA", 0);
			int bytesCurrent = intent.getIntExtra("DEST_LOADER_BYTES_CURRENT_EXTRA", 0);
			int bytesTotal = intent.getIntExtra("DEST_LOADER_BYTES_TOTAL_EXTRA", 0);
			int destinationId = intent.getIntExtra("DEST_LOADER_DESTINATION_ID_EXTRA", 0);
			doProgress(type, percent, bytesCurrent, bytesTotal, destinationId);
		}
	};
	
	/**
	 * The row is looked up by id, so a broadcast for a destination that is not listed, or is
	 * hidden behind show-all, is ignored. The row is put into the downloading state on the first
	 * broadcast. For example, type 1 with percent 30 shows "30%" and the installing text instead
	 * of byte counts.
	 */
	private void doProgress(int type, int percent, int bytesCurrent, int bytesTotal, int destinationId) {
		View view = destinationViews.get(destinationId);
		if (view != null) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder.progress.getVisibility() != View.VISIBLE) {
				holder.progress.setVisibility(View.VISIBLE);
			}
			if (holder.cellNextButton.getVisibility() != View.GONE) {
				holder.cellNextButton.setVisibility(View.GONE);
			}
			if (holder.progressBar.getVisibility() != View.VISIBLE) {
				holder.progressBar.setVisibility(View.VISIBLE);
			}
			if (holder.downloadButton.getVisibility() != View.GONE) {
				holder.downloadButton.setVisibility(View.GONE);
			}
			if (holder.cancelButton.getVisibility() != View.VISIBLE) {
				holder.cancelButton.setVisibility(View.VISIBLE);
			}
			holder.progressBar.setProgress(percent);
			if (percent == 0) {
				holder.progressPercentTextView.setText("");
				holder.progressTextView.setText(R.string.preparing);
			} else {
				holder.progressPercentTextView.setText(percent + "%");
				// step 0 is the download, other steps are the installation
				if (type == 0) {
					holder.progressTextView.setText(Utils.formatTextForBytes(bytesCurrent, bytesTotal));	
				} else {
					holder.progressTextView.setText(R.string.installing);	
				}
			}
		}
	}
	
	/**
	 * Missing booleans read as false, so a broadcast without flags is handled as a failure that
	 * was not cancelled.
	 */
	private BroadcastReceiver broadcastReceiverMapComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int destinationId = intent.getIntExtra("MAP_LOADER_DESTINATION_ID_EXTRA", 0);
			boolean success = intent.getBooleanExtra("MAP_LOADER_SUCCESS_EXTRA", false);
			boolean cancelled = intent.getBooleanExtra("MAP_LOADER_CANCELLED_EXTRA", false);
			doMapLoadComplete(destinationId, success, cancelled);
		}
	};
	
	/**
	 * The removed flag is forwarded so that doLoadComplete can tell a removal apart from a
	 * finished download.
	 */
	private BroadcastReceiver broadcastReceiverComplete = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int destinationId = intent.getIntExtra("DEST_LOADER_DESTINATION_ID_EXTRA", 0);
			boolean success = intent.getBooleanExtra("DEST_LOADER_SUCCESS_EXTRA", false);
			boolean cancelled = intent.getBooleanExtra("DEST_LOADER_CANCELLED_EXTRA", false);
			boolean removed = intent.getBooleanExtra("DEST_LOADER_REMOVED_EXTRA", false);
			doLoadComplete(destinationId, success, cancelled, removed);
		}
	};
	
	/**
	 * Any completion closes the removal dialog, even one for another destination. If the page's
	 * own destination was removed, a child page finishes its activity and a root page reloads
	 * everything. Otherwise only the matching row changes state.
	 */
	private void doLoadComplete(int destinationId, boolean success, boolean cancelled, boolean removed) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// The destination field is used here, so this branch expects a load to have completed
		// already.
		if (removed && this.destinationId == destinationId) {
			if (destination.getParent() != null) {
				getActivity().finish();
			} else {
				updateView(true, true, true, true);
			}
		} else {
			// A null view means the destination has no row on screen; only the dialog was handled
			// then.
			View view = destinationViews.get(destinationId);
			if (view != null) {
				if (success) {
					// The current destination finished loading. It is read anew, its texts, gallery
					// and menu are refreshed, and its "about" row is dropped from the list because it
					// is no longer pending.
					boolean isCurrentDestination = this.destinationId == destinationId;
					if (isCurrentDestination) {
						updateView(true, isCurrentDestination, isCurrentDestination, false);
						removeRootDestination(view);
					}
				}
				// Only a successful load of another destination makes the row open that
				// destination. The page's own row and failed or removed rows lose their click
				// listener and clickability.
				if (success && this.destinationId != destinationId && !removed) {
					view.setOnClickListener(destinationOnClickListener);
				} else {
					view.setOnClickListener(null);
					view.setClickable(false);
				}
				
				// There are three outcomes. Removed returns the row to the download state and
				// drops its context menu. A failure that was not cancelled shows the error text
				// and keeps the progress area open. Success or cancellation collapses the progress
				// area.
				ViewHolder holder = (ViewHolder) view.getTag();
				if (removed) {
					holder.destination.setLoaded(false);
					holder.destination.setNeedToUpdate(false);
					holder.cellNextButton.setVisibility(View.GONE);
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.cancelButton.setVisibility(View.GONE);
					unregisterForContextMenu(view);
					toggleProgress(holder.progress, false);
				} else if (!success && !cancelled) {
					holder.cellNextButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.GONE);
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.progressTextView.setText(R.string.load_complete_error);
					holder.progressPercentTextView.setText("");
					holder.progressBar.setProgress(0);
				} else {
					// A successful row is marked loaded and gets the remove context menu.
					if (success) {
						holder.destination.setLoaded(true);
						holder.destination.setNeedToUpdate(false);
						registerForContextMenu(view);
					}
					// The next arrow appears only for another destination that loaded
					// successfully. The page's own row shows neither an arrow nor a download
					// button after success.
					holder.cellNextButton.setVisibility(success && this.destinationId != destinationId ? View.VISIBLE : View.GONE);
					holder.downloadButton.setVisibility(success ? View.GONE : View.VISIBLE);
					holder.cancelButton.setVisibility(View.GONE);
					toggleProgress(holder.progress, false);
				}
			}
		}
	}
	
	/**
	 * Mirrors doLoadComplete for the map row, but has no removal case. On success the row opens
	 * the offline map; on failure the progress area stays open with the error text.
	 */
	private void doMapLoadComplete(int destinationId, boolean success, boolean cancelled) {
		if (this.destinationId == destinationId) {
			if (mapMenuView != null) {
				if (success) {
					mapMenuView.setOnClickListener(menuListeners.get(InternalMenuItem.OFFLINE_MAP));
				}
				ViewHolder holder = (ViewHolder) mapMenuView.getTag();
				// A cancelled load falls through to the else branch with success false, so the
				// download button returns and the progress collapses.
				if (!success && !cancelled) {
					holder.cancelButton.setVisibility(View.GONE);
					holder.downloadButton.setVisibility(View.VISIBLE);
					holder.progressTextView.setText(R.string.load_complete_error);
					holder.progressPercentTextView.setText("");
					holder.progressBar.setProgress(0);
				} else {
					if (success) {
						holder.destination.setMapLoaded(true);
						holder.destination.setMapNeedToUpdate(false);
					}
					holder.cellNextButton.setVisibility(success ? View.VISIBLE : View.GONE);
					holder.downloadButton.setVisibility(success ? View.GONE : View.VISIBLE);
					holder.cancelButton.setVisibility(View.GONE);
					toggleProgress(holder.progress, false);
				}
			}
		}
	}
	
	/**
	 * Shared by all rows of loaded child destinations; the row's ViewHolder tells which one was
	 * clicked.
	 */
	private View.OnClickListener destinationOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doClickOnDestination(v);
		}
	};
	
	/**
	 * Rebuilds the list from the children already loaded and does not start a new background load.
	 */
	private View.OnClickListener showAllOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showAll = true;
			updateDestinations();
		}
	};
	
	/**
	 * Each connected callback stores its binder and tries to start the first load.
	 */
	private ServiceConnection daoConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			daoBinder = null;
		};
		public void onServiceConnected(ComponentName name, IBinder service) {
			daoBinder = (DaoService.DaoBinder) service;
			updateView();
		};
	};
	
	private ServiceConnection loaderConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			loaderBinder = null;
		};
		public void onServiceConnected(ComponentName name, IBinder service) {
			loaderBinder = (DestinationLoaderService.DestinationLoaderBinder) service;
			updateView();
		};
	};
	
	private ServiceConnection mapLoaderConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mapLoaderBinder = null;
		};
		public void onServiceConnected(ComponentName name, IBinder service) {
			mapLoaderBinder = (MapLoaderService.MapLoaderBinder) service;
			updateView();
		};
	};
	
	/**
	 * Each service connection calls this, so the first load starts only once the last of the three
	 * binders is connected. The worker uses all three. A removal that ended while the fragment was
	 * stopped, its result unheard, is completed here.
	 */
	public void updateView() {
		if (daoBinder != null && loaderBinder != null && mapLoaderBinder != null) {
			updateView(true, true, true, true);
			// A dialog that is still shown while the loader no longer reports this id means the
			// removal finished unheard.
			if (progressDialog != null && !loaderBinder.isLoading(destinationId)) {
				// The id is handled as removed: the dialog closes, a child page finishes, and a
				// root page starts a full reload that cancels the one just started above.
				doLoadComplete(destinationId, false, false, true);
			}
		}
	}
	
	/**
	 * A cancelled AsyncTask does not run onPostExecute, so results of a superseded load never
	 * reach the views.
	 */
	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}
	
	/**
	 * Each flag selects a part to reload in the background and then redraw. The destination is
	 * re-read whenever texts or the list are requested, or when none is held yet.
	 */
	private void updateView(final boolean updateTexts, final boolean updateGallery, final boolean updateMenu, final boolean updateDestinations) {
		cancelTask();
		// The new task replaces any running one, so only the latest request updates the page.
		task = new AsyncTask<Void, Void, Data>() {
			// The task's own copies, taken on the main thread and handed back after the load.
			private Destination destination = DestinationInfoFragment.this.destination;
			private int destinationId = DestinationInfoFragment.this.destinationId;
			
			@Override
			protected Data doInBackground(Void... params) {
				Data data = new Data();
				// На данном этапе необходим объект направления
				if (destination == null || updateDestinations || updateTexts) {
					// A child that is not loaded is replaced by its parent, and that parent by its
					// own parent if it is also a child that is not loaded. This covers at most two
					// levels. For example, a request for 7, a child of 3, itself a child of 1,
					// with 7 and 3 unloaded, ends with destination 1 and destinationId 1.
					destination = daoBinder.findDestination(destinationId);
					if (destination.getParent() != null && !destination.isLoaded()) {
						destination = destination.getParent();
						destinationId = destination.getId();
						if (destination.getParent() != null && !destination.isLoaded()) {
							destination = destination.getParent();
							destinationId = destination.getId();
						}
					}
				}
				if (updateGallery) {
					// Only five images are fetched for the small preview gallery.
					images = daoBinder.findImagesForDestination(destinationId, 5);
				}
				// Root destinations offer gallery, info, POI and events, in that order and only
				// where the data exists. Children offer the offline map only when they have POI
				// and a map URL, then gallery and POI. Routes come last in both cases. For
				// example, a child with POI but no map URL shows only gallery (if present), POI
				// and routes.
				if (updateMenu) {
					List<InternalMenuItem> menuItems = new ArrayList<InternalMenuItem>();
					boolean isRootDestination = destination.getParent() == null;
					if (isRootDestination) {
						if (daoBinder.hasGallery(destinationId)) {
							menuItems.add(InternalMenuItem.GALLERY);
						}
						if (daoBinder.hasInfo(destinationId)) {
							menuItems.add(InternalMenuItem.INFO);
						}
						if (daoBinder.hasPoi(destinationId)) {
							menuItems.add(InternalMenuItem.POI);
						}
						if (daoBinder.hasEvents(destinationId)) {
							menuItems.add(InternalMenuItem.EVENTS);
						}
					} else {
						boolean poi = daoBinder.hasPoi(destinationId);
						if (poi && Utils.hasText(destination.getMapUrl())) {
							menuItems.add(InternalMenuItem.OFFLINE_MAP);
						}
						if (daoBinder.hasGallery(destinationId)) {
							menuItems.add(InternalMenuItem.GALLERY);
						}
						if (poi) {
							menuItems.add(InternalMenuItem.POI);
						}
					}
					if (daoBinder.hasRoutes(destinationId)) {
						menuItems.add(InternalMenuItem.ROUTES);
					}
					data.menuItems = menuItems;
				}
				if (updateDestinations) {
					// Written straight into the fragment field from the worker thread and read
					// after onPostExecute.
					destinations = daoBinder.findDestinations(destinationId);
				}
				return data;
			}
			
			@Override
			protected void onPostExecute(Data result) {
				// The possibly replaced destination and id are published on the main thread before
				// any view is rebuilt.
				DestinationInfoFragment.this.destination = destination;
				DestinationInfoFragment.this.destinationId = destinationId;
				updateView(result, updateTexts, updateGallery, updateMenu, updateDestinations);
			}
		}.execute();
	}
	
	/**
	 * Redraws only the parts that were reloaded. data.menuItems is set only when updateMenu was
	 * true, and it is read only in that case.
	 */
	private void updateView(Data data, boolean updateTexts, boolean updateGallery, boolean updateMenu, boolean updateDestinations) {
		if (updateTexts) {
			updateTexts();
		}
		if (updateGallery) {
			updateGallery(images);
		}
		if (updateMenu) {
			updateMenu(data.menuItems);
		}
		if (updateDestinations) {
			updateDestinations();
		}
		// The content is revealed after the first load that includes the texts.
		if (updateTexts) {
			contentView.setVisibility(View.VISIBLE);
		}
		// onPrepareOptionsMenu ignores its argument and works on the stored menu items, so null is
		// accepted. It recomputes which options are visible.
		onPrepareOptionsMenu(null);
	}
	
	/**
	 * A null or empty list hides the gallery. onStop passes null to empty it.
	 */
	private void updateGallery(List<Image> images) {
		smallGallery.setVisibility(images == null || images.size() == 0 ? View.GONE : View.VISIBLE);
		pagerAdapter.setImages(images);
		pageIndicator.update();
	}
	
	private void updateTexts() {
		// The title is set without the fade-in animation.
		updateTitle(destination.getTitle(), false);
		// The flag always comes from the root destination's folder, even on a child page.
		updateFlag(destination.getRoot().getFolderName());
		if (Utils.hasText(destination.getHeadline())) {
			textViewHeadline.setText(destination.getHeadline());
			if (textViewHeadline.getVisibility() != View.VISIBLE) {
				textViewHeadline.setVisibility(View.VISIBLE);	
			}
		} else {
			textViewHeadline.setVisibility(View.GONE);
		}
		if (Utils.hasText(destination.getDescription())) {
			textViewDescription.setVisibility(View.VISIBLE);
			// The description is rendered as HTML by Utils.
			Utils.processHtml(textViewDescription, destination.getDescription());
		} else {
			textViewDescription.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Skipped while stopped, when imageLoader is null. The path is the image folder of the root
	 * plus "/flag_horizontal".
	 */
	private void updateFlag(String root) {
		if (imageLoader != null) {
			String imageFolder = Utils.getImagePath(getActivity(), root);
			imageLoader.load(imageFolder + "/flag_horizontal", imageViewFlag);
		}
	}
	
	/**
	 * The fade-in runs only when requested; updateTexts passes false.
	 */
	private void updateTitle(String text, boolean animation) {
		textViewName.setText(text);
		if (animation) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
			textViewName.startAnimation(anim);	
		}
	}
	
	/**
	 * An empty list only hides the container. Otherwise every row is rebuilt, with a background
	 * chosen by position and a divider between rows. With three items the backgrounds are first,
	 * middle and last, and dividers follow rows 0 and 1.
	 */
	private void updateMenu(List<InternalMenuItem> items) {
		mapMenuView = null;
		if (items.size() == 0) {
			linearLayoutMenu.setVisibility(View.GONE);
		} else {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			linearLayoutMenu.removeAllViews();
			// The divider height is truncated to whole pixels.
			final float ds = getResources().getDimension(R.dimen.divider_size);
			for (int i = 0; i < items.size(); i++) {
				InternalMenuItem item = items.get(i);
				View menuItemView;
				// Ordinary sections use the plain row layout and only open their section. The
				// offline map uses the destination row layout with a ViewHolder, so map broadcasts
				// can drive its progress.
				if (!InternalMenuItem.OFFLINE_MAP.equals(item)) {
					menuItemView = inflater.inflate(R.layout.menu_item, null);
					menuItemView.setOnClickListener(menuListeners.get(item));
				} else {
					menuItemView = inflater.inflate(R.layout.destination_menu_item, null);
					mapMenuView = menuItemView;
					final ViewHolder holder = new ViewHolder();
					menuItemView.setTag(holder);
					holder.destination = destination;
					holder.progress = menuItemView.findViewById(R.id.progress);
					holder.progressBar = (ProgressBar) menuItemView.findViewById(R.id.progress_bar);
					holder.progressPercentTextView = (TextView) menuItemView.findViewById(R.id.progress_percent_text_view);
					holder.progressTextView = (TextView) menuItemView.findViewById(R.id.progress_text_view);
					holder.downloadButton = (ViewGroup) menuItemView.findViewById(R.id.download_button);
					holder.cellNextButton = menuItemView.findViewById(R.id.cell_next);
					holder.cancelButton = menuItemView.findViewById(R.id.cancel_button);
					final View finalView = menuItemView;
					holder.cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							doCancelMapLoadingConfirm(finalView);
						}
					});
					// Without a downloaded map and without a pending update, the row offers a
					// download and is not clickable. Otherwise it opens the offline map and shows
					// the next arrow.
					if (!destination.isMapLoaded() && !destination.isMapNeedToUpdate()) {
						holder.cellNextButton.setVisibility(View.GONE);
						holder.downloadButton.setVisibility(View.VISIBLE);
						final View downloadMapView = menuItemView;
						holder.downloadButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								doLoadMapWithConfirm(downloadMapView);
							}
						});
					} else {
						holder.cellNextButton.setVisibility(View.VISIBLE);
						holder.downloadButton.setVisibility(View.GONE);
						menuItemView.setOnClickListener(menuListeners.get(item));
					}
				}
				menuItemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				ImageView imageIcon = (ImageView) menuItemView.findViewById(R.id.image);
				imageIcon.setVisibility(View.VISIBLE);
				imageIcon.setImageResource(item.image);
				TextView textView = (TextView) menuItemView.findViewById(R.id.text);
				textView.setText(item.text);
				// A single item gets the single background, which takes precedence over first and
				// last.
				if (items.size() == 1) {
					menuItemView.setBackgroundResource(R.drawable.menu_selector_single);
				} else if (i == 0) {
					menuItemView.setBackgroundResource(R.drawable.menu_selector_first);
				} else if (i == items.size() - 1) {
					menuItemView.setBackgroundResource(R.drawable.menu_selector_last);
				} else {
					menuItemView.setBackgroundResource(R.drawable.menu_selector_middle);
				}
				linearLayoutMenu.addView(menuItemView);
				// No divider follows the last row.
				if (i != items.size() - 1) {
					View divider = new View(getActivity());
					divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ds));
					divider.setBackgroundResource(R.drawable.list_divider);
					linearLayoutMenu.addView(divider);	
				}
			}
			linearLayoutMenu.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * updateDestinations puts the "about" row first, so after it is removed, the divider that
	 * followed it is at index 0 and is removed as well. The new top row then gets the first
	 * background, or the single background when it is the only child left.
	 */
	private void removeRootDestination(View view) {
		linearLayoutDestinations.removeView(view);
		if (linearLayoutDestinations.getChildCount() > 0) {
			linearLayoutDestinations.removeViewAt(0);
			View first = linearLayoutDestinations.getChildAt(0);
			if (linearLayoutDestinations.getChildCount() > 1) {
				first.setBackgroundResource(R.drawable.menu_selector_first);	
			} else {
				first.setBackgroundResource(R.drawable.menu_selector_single);
			}
		}
	}
	
	/**
	 * Builds the row order. The page's own root destination comes first when it is unloaded or
	 * outdated, then loaded or loading children, then the rest. When show-all is off, at least one
	 * child is loaded and there are two or more children, unloaded children that are not loading
	 * are hidden behind a show-all row. For example, children A(unloaded), B(loaded), C(loading),
	 * D(unloaded) give B, C, show-all; expanded, they give B, C, A, D.
	 */
	private void updateDestinations() {
		List<Destination> result = new ArrayList<Destination>();
		// Only a root page lists itself, as the "about" row; a child page never does.
		if (destination.getParent() == null && (!destination.isLoaded() || destination.isNeedToUpdate())) {
			result.add(destination);
		}
		// Queried once per child, so both passes below see the same loading state.
		Set<Integer> destinationIdsLoading = new HashSet<Integer>();
		for (Destination d : destinations) {
			if (loaderBinder.isLoading(d.getId())) {
				destinationIdsLoading.add(d.getId());
			}
		}
		boolean hasLoaded = false;
		for (Destination d : destinations) {
			if (d.isLoaded()) {
				hasLoaded = true;
				break;
			}
		}
		// With fewer than two children, or none loaded, the list is always fully expanded.
		if (showAll || !hasLoaded || destinations.size() < 2) {
			for (Destination d : destinations) {
				if (d.isLoaded() || destinationIdsLoading.contains(d.getId())) {
					result.add(d);
				}
			}
			for (Destination d : destinations) {
				if (!d.isLoaded() && !destinationIdsLoading.contains(d.getId())) {
					result.add(d);
				}
			}
		} else {
			// The show-all row is added only when some child was actually hidden.
			boolean hasNotLoaded = false;
			for (Destination d : destinations) {
				if (d.isLoaded() || destinationIdsLoading.contains(d.getId())) {
					result.add(d);
				} else {
					hasNotLoaded = true;
				}
			}
			if (hasNotLoaded) {
				result.add(Destination.SHOW_ALL);
			}
		}
		updateDestinations(result);
	}
	
	/**
	 * Rebuilds every row and the id map from scratch, so earlier row views and their holders are
	 * discarded.
	 */
	private void updateDestinations(List<Destination> items) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		linearLayoutDestinations.removeAllViews();
		destinationViews.clear();
		final float ds = getResources().getDimension(R.dimen.divider_size);
		for (int i = 0; i < items.size(); i++) {
			final Destination d = items.get(i);
			final View menuItemView = inflater.inflate(R.layout.destination_menu_item, null);
			final ViewHolder holder = new ViewHolder();
			menuItemView.setTag(holder);
			holder.destination = d;
			// The row's view id is the destination id.
			menuItemView.setId(d.getId());
			menuItemView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			TextView textView = (TextView) menuItemView.findViewById(R.id.text);
			// The page's own destination gets the "about" label instead of its title.
			if (d.getId() == destinationId) {
				textView.setText(R.string.about_country);
			} else if (d == Destination.SHOW_ALL) {
				textView.setText(R.string.show_all);
			} else {
				textView.setText(d.getTitle());	
			}
			if (items.size() == 1) {
				menuItemView.setBackgroundResource(R.drawable.menu_selector_single);
			} else if (i == 0) {
				menuItemView.setBackgroundResource(R.drawable.menu_selector_first);
			} else if (i == items.size() - 1) {
				menuItemView.setBackgroundResource(R.drawable.menu_selector_last);
			} else {
				menuItemView.setBackgroundResource(R.drawable.menu_selector_middle);
			}
			// Rows start non-clickable. setOnClickListener makes a view clickable again, so only
			// rows that get a listener below respond to taps.
			menuItemView.setClickable(false);
			// The show-all row has no progress views, so its holder keeps only the destination.
			if (d != Destination.SHOW_ALL) {
				holder.progress = menuItemView.findViewById(R.id.progress);
				holder.progressBar = (ProgressBar) menuItemView.findViewById(R.id.progress_bar);
				holder.progressPercentTextView = (TextView) menuItemView.findViewById(R.id.progress_percent_text_view);
				holder.progressTextView = (TextView) menuItemView.findViewById(R.id.progress_text_view);
				holder.downloadButton = (ViewGroup) menuItemView.findViewById(R.id.download_button);
				holder.cellNextButton = menuItemView.findViewById(R.id.cell_next);
				holder.cancelButton = menuItemView.findViewById(R.id.cancel_button);
				// The update button shares this handler, so an update goes through the same
				// download path.
				holder.downloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doLoadDestinationWithConfirm(menuItemView);
					}
				});
				holder.cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doCancelLoadingConfirm(d.getId());
					}
				});
				// A destination already queued or loading shows the waiting text and a cancel
				// button until its first progress broadcast arrives.
				if (loaderBinder.isLoading(d.getId())) {
					holder.progressPercentTextView.setText("");
					holder.progressTextView.setText(R.string.waiting);
					holder.downloadButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.VISIBLE);
					holder.progress.setVisibility(View.VISIBLE);
				} else {
					if (d.isLoaded()) {
						if (d.isNeedToUpdate()) {
							// The download button is expected to hold an ImageView as its first
							// child, whose icon switches between update and download.
							holder.downloadButton.setVisibility(View.VISIBLE);
							((ImageView) holder.downloadButton.getChildAt(0)).setImageResource(R.drawable.btn_update_selector);
						} else {
							holder.cellNextButton.setVisibility(View.VISIBLE);
						}
						// The page's own row is never clickable and has no context menu, even when
						// it is loaded.
						if (d.getId() != destinationId) {
							menuItemView.setOnClickListener(destinationOnClickListener);
							registerForContextMenu(menuItemView);
						}
					} else {
						holder.downloadButton.setVisibility(View.VISIBLE);
						((ImageView) holder.downloadButton.getChildAt(0)).setImageResource(R.drawable.btn_download_selector);
					}
				}
			} else {
				menuItemView.setOnClickListener(showAllOnClickListener);
			}
			linearLayoutDestinations.addView(menuItemView);
			// Stored before the divider is added; dividers are not in the map.
			destinationViews.put(d.getId(), menuItemView);
			if (i != items.size() - 1) {
				View divider = new View(getActivity());
				divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) ds));
				divider.setBackgroundResource(R.drawable.list_divider);
				linearLayoutDestinations.addView(divider);	
			}
		}
	}
	
	/**
	 * Opens a new page for the clicked row's destination instead of reusing this fragment.
	 */
	private void doClickOnDestination(View view) {
		Intent intent = new Intent(getActivity(), DestinationInfoActivity.class);
		intent.putExtra("DESTINATION_ID_EXTRA", ((ViewHolder) view.getTag()).destination.getId());
		getActivity().startActivity(intent);
	}
	
	/**
	 * Switches the row to the queued state at once, before any broadcast arrives. A root
	 * destination passes a null parent title.
	 */
	private void doLoadDestination(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		toggleProgress(holder.progress, true);
		holder.progressBar.setProgress(0);
		holder.progressPercentTextView.setText("");
		holder.progressTextView.setText(R.string.in_queue);
		holder.downloadButton.setVisibility(View.GONE);
		holder.cellNextButton.setVisibility(View.GONE);
		holder.cancelButton.setVisibility(View.VISIBLE);
		holder.cancelButton.setEnabled(true);
		String parentTitle = holder.destination.getParent() == null ? null : holder.destination.getParent().getTitle();
		loaderBinder.loadDestination(holder.destination.getId(), holder.destination.getTitle(), parentTitle);
	}
	
	/**
	 * Removes the page's own destination behind a modal dialog that cannot be cancelled. The
	 * completion broadcast, or updateView after a restart, closes it.
	 */
	private void doRemoveDestination() {
		Utils.confirmForRemoveDestination(getActivity(), destination.getTitle(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				progressDialog = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.removing));
				progressDialog.setCancelable(false);
				loaderBinder.removeDestination(destinationId);
			}	
		});
	}
	
	/**
	 * The children list and the current destination are read when the dialog is confirmed, not
	 * when it opens.
	 */
	private void doLoadAll() {
		Utils.confirmForLoadAllDestination(getActivity(), destination.getTitle(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Unloaded children are queued first, grouped under the current destination's
				// title, then the current destination if it is not loaded, as a single download.
				List<Integer> destinationIds = new ArrayList<Integer>();
				List<String> destinationTitles = new ArrayList<String>();
				for (Destination destination : destinations) {
					if (!destination.isLoaded()) {
						destinationIds.add(destination.getId());
						destinationTitles.add(destination.getTitle());
					}
				}
				loaderBinder.loadDestinations(destinationIds, destinationTitles, DestinationInfoFragment.this.destination.getTitle());
				Destination current = DestinationInfoFragment.this.destination;
				if (!current.isLoaded()) {
					loaderBinder.loadDestination(current.getId(), current.getTitle(), current.getParent() == null ? null : current.getParent().getTitle());
				}
			}	
		});
	}
	
	/**
	 * Removes a child's pack from its context menu. The progress bar is hidden and all buttons are
	 * removed, so only the removing text is shown until the completion broadcast restores the row.
	 */
	private void doRemoveDestination(final View view) {
		final ViewHolder holder = (ViewHolder) view.getTag();
		Utils.confirmForRemoveDestination(getActivity(), holder.destination.getTitle(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				toggleProgress(holder.progress, true);
				holder.progressBar.setVisibility(View.GONE);
				holder.progressPercentTextView.setText("");
				holder.progressTextView.setText(R.string.removing);
				holder.downloadButton.setVisibility(View.GONE);
				holder.cellNextButton.setVisibility(View.GONE);
				holder.cancelButton.setVisibility(View.GONE);
				loaderBinder.removeDestination(holder.destination.getId());
			}
		});
	}
	
	/**
	 * Same queued state as doLoadDestination, but the map loader takes no parent title.
	 */
	private void doLoadMap(View view) {
		ViewHolder holder = (ViewHolder) view.getTag();
		toggleProgress(holder.progress, true);
		holder.progressBar.setProgress(0);
		holder.progressPercentTextView.setText("");
		holder.progressTextView.setText(R.string.in_queue);
		holder.downloadButton.setVisibility(View.GONE);
		holder.cellNextButton.setVisibility(View.GONE);
		holder.cancelButton.setVisibility(View.VISIBLE);
		holder.cancelButton.setEnabled(true);
		mapLoaderBinder.loadMap(holder.destination.getId(), holder.destination.getTitle());
	}
	
	/**
	 * A null negative listener only dismisses the dialog, so the download continues.
	 */
	private void doCancelMapLoadingConfirm(final View view) {
		new AlertDialog.Builder(getActivity())
		.setMessage(R.string.cancel_download_warning)
		.setCancelable(true)
		.setPositiveButton(R.string.cancel_download, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				doCancelMapLoading(view);
			}
		})
		.setNegativeButton(R.string.continue_download, null)
		.create()
		.show();
	}
	
	/**
	 * The map row exists only for the page's own destination, so the page id is cancelled. The
	 * cancelling text stays until the completion broadcast arrives.
	 */
	private void doCancelMapLoading(View view) {
		mapLoaderBinder.cancelLoadMap(destinationId);
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.progressTextView.setText(R.string.cancelling);
	}
	
	/**
	 * The id is captured when the row is built, so the confirmation cancels that row's
	 * destination.
	 */
	private void doCancelLoadingConfirm(final int destinationId) {
		new AlertDialog.Builder(getActivity())
		.setMessage(R.string.cancel_download_warning)
		.setCancelable(true)
		.setPositiveButton(R.string.cancel_download, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				doCancelLoading(destinationId);
			}
		})
		.setNegativeButton(R.string.continue_download, null)
		.create()
		.show();
	}
	
	private void doCancelLoading(int destinationId) {
		loaderBinder.cancelLoadDestination(destinationId);
		// The row may have been replaced by a list rebuild since the click, hence the lookup by
		// id.
		View view = destinationViews.get(destinationId);
		if (view != null) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.progressTextView.setText(R.string.cancelling);
		}
	}
	
	/**
	 * Does nothing when the progress area is already in the requested state. Otherwise it runs a
	 * 400 ms DropDownAnim toward the progress-size dimension.
	 */
	private void toggleProgress(final View progress, final boolean show) {
		if ((show && progress.getVisibility() == View.VISIBLE) || (!show && progress.getVisibility() != View.VISIBLE)) {
			return;
		}
		final float ms = getResources().getDimension(R.dimen.destination_menu_progress_size);
		DropDownAnim a = new DropDownAnim(progress, (int) ms, show);
		a.setDuration(400);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (show) {
					// Showing starts from zero height and becomes visible only when the animation
					// starts.
					progress.getLayoutParams().height = 0;
					progress.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding sets GONE only after the animation ends, so the collapse stays visible.
				if (!show) {
					progress.setVisibility(View.GONE);
				}
			}
		});
		progress.startAnimation(a);
	}
	
	/**
	 * This and the listeners below read destinationId at click time, so they follow any switch to
	 * an ancestor made by a load.
	 */
	private View.OnClickListener clickListenerPoi = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), PoiActivity.class);
			intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
			getActivity().startActivity(intent);
		}
	};
	
	private View.OnClickListener clickListenerMap = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openMapWithConfirm();
		}
	};
	
	private View.OnClickListener clickListenerOfflineMap = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			openOfflineMap();
		}
	};
	
	private View.OnClickListener clickListenerEvents = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), EventsActivity.class);
			intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
			getActivity().startActivity(intent);
		}
	};
	
	/**
	 * Reads the full image list synchronously on click, not the five shown in the preview, and
	 * passes it as a parcelable list.
	 */
	private View.OnClickListener clickListenerGallery = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), GalleryActivity.class);
			List<Image> images = daoBinder.findImagesForDestination(destinationId);
			ArrayList<Image> listExtra = new ArrayList<Image>(images);
			intent.putParcelableArrayListExtra("IMAGES_EXTRA", listExtra);
			getActivity().startActivity(intent);
		}
	};
	
	private View.OnClickListener clickListenerInfo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), InfoActivity.class);
			intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
			getActivity().startActivity(intent);
		}
	};
	
	/**
	 * Opens its activity without a destination extra.
	 */
	private View.OnClickListener clickListenerMegafon = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), MegafonActivity.class);
			getActivity().startActivity(intent);
		}
	};
	
	private View.OnClickListener clickListenerRoutes = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), RoutesActivity.class);
			intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
			getActivity().startActivity(intent);
		}
	};
	
	/**
	 * Reached through openMapWithConfirm, after the internet confirmation.
	 */
	private void openMap() {
		Intent intent = new Intent(getActivity(), MapsActivity.class);
		intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
		getActivity().startActivity(intent);
	}
	
	/**
	 * Passes the current destination's map URL together with its id.
	 */
	private void openOfflineMap() {
		Intent intent = new Intent(getActivity(), OfflineMapActivity.class);
		intent.putExtra("DESTINATION_ID_EXTRA", destinationId);
		intent.putExtra("MAP_URL_EXTRA", destination.getMapUrl());
		getActivity().startActivity(intent);
	}
	
	/**
	 * This and the two methods below run their action only when the Utils.confirmForIntenet dialog
	 * calls the listener.
	 */
	private void openMapWithConfirm() {
		Utils.confirmForIntenet(getActivity(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				openMap();
			}
		});
	}
	
	private void doLoadDestinationWithConfirm(final View view) {
		Utils.confirmForIntenet(getActivity(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				doLoadDestination(view);
			}
		});
	}
	
	private void doLoadMapWithConfirm(final View view) {
		Utils.confirmForIntenet(getActivity(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				doLoadMap(view);
			}
		});
	}
	
	/**
	 * Tag of every destination row and of the offline-map row. For the show-all row, only
	 * destination is set.
	 */
	private class ViewHolder {
		Destination destination;
		View progress;
		ProgressBar progressBar;
		TextView progressPercentTextView;
		TextView progressTextView;
		ViewGroup downloadButton;
		View cellNextButton;
		View cancelButton;
	}
	
	/**
	 * Result of the background load; menuItems stays null unless a menu refresh was requested.
	 */
	private class Data {
		List<InternalMenuItem> menuItems;
	}
	
	/**
	 * Icon and label resource for each section; updateMenu reads both fields.
	 */
	private enum InternalMenuItem {
		OFFLINE_MAP(R.drawable.icon_offline_map_selector, R.string.offline_map),
		MAP(R.drawable.icon_map_selector, R.string.map),
		GALLERY(R.drawable.icon_gallery_selector, R.string.gallery),
		INFO(R.drawable.icon_info_selector, R.string.info),
		POI(R.drawable.icon_places_selector, R.string.poi),
		EVENTS(R.drawable.icon_events_selector, R.string.events),
		ROUTES(R.drawable.icon_routes_selector, R.string.routes),
		MEGAFON(R.drawable.icon_megafon_selector, R.string.eurotariff);
		
		private InternalMenuItem(int image, int text) {
			this.image = image;
			this.text = text;
		}
		
		private int image;
		private int text;
	}
	
	/**
	 * Null until the first load completes.
	 */
	public Destination getDestination() {
		return destination;
	}
	
	/**
	 * MAP has no entry, so a lookup for it returns null.
	 */
	private Map<InternalMenuItem, View.OnClickListener> menuListeners = new HashMap<InternalMenuItem, View.OnClickListener>();
	
	/**
	 * Registered only on loaded rows of other destinations. It offers a single remove item
	 * labelled with that destination's title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ViewHolder holder = (ViewHolder) v.getTag();
		menu.add(getActivity().getString(R.string.remove_pack, holder.destination.getTitle()));
		selectedViewFromContextMenu = v;
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * Any selected item means remove, since onCreateContextMenu adds only one.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		// Every page of the pager is offered the selection; only the page on screen, where the
		// menu was opened, acts on it.
		if (selectedViewFromContextMenu != null && getUserVisibleHint()) {
			doRemoveDestination(selectedViewFromContextMenu);
			result = true;
		}
		return result;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Each option does nothing until the loader binder and a destination are available.
		removeMenuItem = menu.add(getString(R.string.remove)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean result = false;
				if (loaderBinder != null && DestinationInfoFragment.this.destination != null) {
					doRemoveDestination();
					result = true;
				}
				return result;
			}
		});
		MenuItemCompat.setShowAsAction(removeMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
		loadAllMenuItem = menu.add(getString(R.string.load_all)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean result = false;
				if (loaderBinder != null && DestinationInfoFragment.this.destination != null) {
					doLoadAll();
					result = true;
				}
				return result;
			}
		});
		MenuItemCompat.setShowAsAction(loadAllMenuItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	}
	
	/**
	 * The menu argument is ignored. Load-all is shown when any child is unloaded. Remove is shown
	 * when the page's destination or any child is loaded. For example, an unloaded root with
	 * children [loaded, unloaded] shows both options.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		boolean hasNotLoaded = false;
		boolean hasLoaded = false;
		if (destinations != null) {
			for (Destination destination : destinations) {
				if (!destination.isLoaded()) {
					hasNotLoaded = true;
				}
				if (destination.isLoaded()) {
					hasLoaded |= true;
				}
			}
		}
		if (loadAllMenuItem != null) {
			loadAllMenuItem.setVisible(destination != null && hasNotLoaded);
		}
		if (removeMenuItem != null) {
			boolean canRemove = (destination != null && destination.isLoaded()) || hasLoaded;
			removeMenuItem.setVisible(canRemove);
		}
	}
	
	/**
	 * Does nothing until a destination is loaded. After the first report it never sends again for
	 * this instance.
	 */
	public void sendStat() {
		if (!statSended && destination != null) {
			CrashlyticsTracker.sendDestination(destination);
			statSended = true;
		}
	}
	
}
