/*
 * Shows the in-app store popup: a VIP list, a coins list and a song-pack bundle plate, filled from
 * billing SKU details that are matched against server store offers. onStart finds the views,
 * builds the adapters, selects the starting tab and registers this fragment with the billing
 * manager as its SKU-details and purchase handler before asking for inventory. The answer arrives
 * in onSkuDetailsRequestSucceeded, which sorts each SKU by its product-id pattern into a list or
 * onto the bundle button. Tapping an item calls initiatePurchase, and the outcome returns through
 * the purchase callbacks or through local broadcasts registered in onResume. Shared flags record
 * the outcome, the visited tabs and whether a restore started here, and onStop reports them to
 * analytics.
 */
package com.calranor.dance.JustDance.customviews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.MSVBaseActivity;
import com.calranor.dance.JustDance.R;
import com.calranor.dance.JustDance.customviews.shop.MSVJDPackAdapter;
import com.calranor.dance.JustDance.customviews.shop.MSVShopAdapter;
import com.calranor.dance.JustDance.customviews.shop.MSVShopItem;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.houston.MSVHoustonManager;
import com.calranor.dance.JustDance.houston.MSVHoustonPrimaryStoreOffer;
import com.calranor.dance.JustDance.houston.MSVHoustonStoreItem;
import com.calranor.dance.JustDance.houston.MSVHoustonVirtualItem;
import com.calranor.dance.JustDance.popups.MSVPopupFragment;
import com.calranor.dance.JustDance.purchase.IabResult;
import com.calranor.dance.JustDance.purchase.MSVInAppBillingManager;
import com.calranor.dance.JustDance.purchase.Purchase;
import com.calranor.dance.JustDance.purchase.SkuDetails;
import com.calranor.dance.JustDance.utility.FreeTrialManager;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVFlurryManager;
import com.calranor.dance.JustDance.utility.MSVOasis;
import com.calranor.dance.JustDance.utility.MSVPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class MSVShopDialog extends MSVPopupFragment implements MSVInAppBillingManager.MSVSkuDetailsHandler, MSVInAppBillingManager.MSVPurchaseRequestHandler {

	private TextView textBalance;

	private ListView vipListView;
	private ListView coinsListView;

	private MSVShopAdapter vipAdapter;
	private MSVShopAdapter coinsAdapter;

	private View vipView;
	private View jdView;
	private View coinsView;

	private MSVTintableButton restoreBtn;

	/**
	 * Holds the last inventory passed to onSkuDetailsRequestSucceeded. It is replaced as a whole
	 * on each answer, not merged.
	 */
	private List<SkuDetails> displayedProducts = new ArrayList<SkuDetails>();

	/**
	 * Set only by this dialog's restore button. It lets the purchase-success and restore-empty
	 * paths show restore messages only when the user started the restore here, and it is cleared
	 * after one message or in onStop.
	 */
	private boolean triggeredRestorePurchases = false;

	private MSVButtonLayout bundleButton;
	private AutoResizeOasisTextView bundlePrice;

	/**
	 * Guards the billing callbacks, which can arrive after onDestroyView. When it is true they
	 * leave the views alone; onStart clears it again.
	 */
	private boolean destroyed = false;

	/**
	 * Any value other than "COINS" opens the VIP tab, because setTab only tests for "COINS".
	 */
	private String startTab = "VIP";
	private View progressBar;

	private MSVTintableImageButton coinsButton;
	private MSVTintableImageButton vipButton;

	/**
	 * Pipe-joined tab names in visit order, sent to analytics on stop. For example, opening on
	 * VIP, then tapping COINS and VIP again, gives "VIP|COINS|VIP".
	 */
	private String tabsVisited = "";

	/**
	 * Index 0 comes from the coins container and index 1 from the VIP container; both hold views
	 * with the same ids, so one loop updates both tabs.
	 */
	private List<View> activeLayouts;
	private List<TextView> activeTimeTexts;

	private TextView songPackPurchaseTextView;
	private View songPackPurchaseLayout;
	private RecyclerView jdTrackList;
	LinearLayoutManager jdLayoutManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup aContainer, Bundle aSavedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_shop, aContainer, false);

		return view;
	}

	@Override
	public void onStart() {

		super.onStart();

		destroyed = false;

		View view = getView();

		vipView = view.findViewById(R.id.shop_vip_content);
		jdView = view.findViewById(R.id.shop_jd_content);
		coinsView = view.findViewById(R.id.shop_coins_content);

		jdView.setVisibility(View.GONE);
		coinsView.setVisibility(View.GONE);

		vipListView = (ListView) vipView.findViewById(R.id.shop_vip_content_list);
		coinsListView = (ListView) coinsView.findViewById(R.id.shop_coins_content_list);

		textBalance = (TextView) coinsView.findViewById(R.id.shop_balance);

		bundleButton = (MSVButtonLayout) jdView.findViewById(R.id.shop_jd_plate_top);
		// The bundle plate stays disabled until a ".bundle" SKU arrives, and
		// createClickListenerToBundle then enables it and sets its price.
		bundleButton.disableScaleAnimation();
		bundleButton.setShowEnabledState(true);
		bundleButton.setEnabled(false);

		bundlePrice = (AutoResizeOasisTextView) jdView.findViewById(R.id.shop_jd_price);

		jdTrackList = (RecyclerView) jdView.findViewById(R.id.shop_jd_track_list);
		jdLayoutManager = new LinearLayoutManager(getActivity());
		jdTrackList.setLayoutManager(jdLayoutManager);
		jdTrackList.setAdapter(new MSVJDPackAdapter());

		TextView jdTitle = (TextView) jdView.findViewById(R.id.shop_jd_unlock_title);
		MSVOasis oasis = MSVOasis.getInstance();
		// Puts the pack adapter's song count in place of "[number]" in the localized title.
		jdTitle.setText(oasis.getStringAndReplace("Phone_Store_VIP_JD2016_NewTracks", "[number]", String.valueOf(MSVJDPackAdapter.getSongCount())));

		vipAdapter = new MSVShopAdapter(vipListView.getContext());
		coinsAdapter = new MSVShopAdapter(coinsListView.getContext());

		vipListView.setAdapter(vipAdapter);
		coinsListView.setAdapter(coinsAdapter);

		// Must run before updateContainerVisibility, which loops over activeLayouts and
		// activeTimeTexts and uses the song-pack views set here.
		initActiveStateView();

		createTabButtons();
		// Resets the visit trail, so the setTab call below records the start tab as the first
		// entry of this visit.
		tabsVisited = "";
		setTab(startTab);

		progressBar = view.findViewById(R.id.dialog_time_pass_progress);

		MSVPlayerState.getInstance();
		updateContainerVisibility();

		restoreBtn = (MSVTintableButton) view.findViewById(R.id.shop_restore_button);
		restoreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aArg0) {
				triggeredRestorePurchases = true;
				MSVInAppBillingManager.getInstance(getActivity()).restorePurchases();
			}
		});

		MSVInAppBillingManager billingManager = MSVInAppBillingManager.getInstance(getActivity());
		// The handlers are set before refreshInventory so that the inventory answer and any later
		// purchase results reach this fragment.
		billingManager.setSkuDetailsHandler(this);
		billingManager.setPurchaseRequestHandler(this);

		if (billingManager.isSetupDone()) {
			billingManager.refreshInventory();
		}
		else {
			// When setup is not done, inventory is not requested here; any result other than -1
			// from the billing-support check shows the unavailable dialog instead.
			int error = billingManager.getHelper().isBillingSupported();
			if (error != -1) {
				showShopUnavailableDialog();
			}
		}

		// The spinner stays visible until onSkuDetailsRequestSucceeded hides it; the failure path
		// leaves it shown behind the alert.
		progressBar.setVisibility(View.VISIBLE);
	}

	private void initActiveStateView() {

		activeLayouts = new ArrayList<>(2);
		activeTimeTexts = new ArrayList<>(2);

		activeLayouts.add(coinsView.findViewById(R.id.shop_vip_active_layout));
		activeLayouts.add(vipView.findViewById(R.id.shop_vip_active_layout));

		activeTimeTexts.add((TextView )coinsView.findViewById(R.id.shop_vip_active_time));
		activeTimeTexts.add((TextView )vipView.findViewById(R.id.shop_vip_active_time));

		songPackPurchaseLayout = jdView.findViewById(R.id.shop_jd_plate_top_purchased);
		songPackPurchaseTextView = (TextView)jdView.findViewById(R.id.shop_jd_plate_top_purchased_title);

		for (View v : activeLayouts) {
			v.setVisibility(View.GONE);
		}
		songPackPurchaseLayout.setVisibility(View.GONE);
	}

	public void setStartTab(String aStartTab) {
		startTab = aStartTab;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateContainerVisibility();

		// Clears the outcome flags on each resume, so the result that onStop reports covers only
		// this visible period.
		purchaseSucceeded = false;
		purchaseFailed = false;

		MSVPlayerState player = MSVPlayerState.getInstance();
		textBalance.setText(Long.toString(player.getWalletBalance()));

		MSVFlurryManager.getInstance().screenShown("Buy_VIP_Store");

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
		// Registered here and unregistered in onStop. "kNotifMembershipStatusUpdated" is also sent
		// by onPurchaseValid, so a validated purchase refreshes this screen through
		// onMembershipStatusUpdated.
		localBroadcastManager.registerReceiver(onPurchaseValid, new IntentFilter("purchaseValid"));
		localBroadcastManager.registerReceiver(onRestoreRequestEmpty, new IntentFilter("kNotifRestoreRequestEmpty"));
		localBroadcastManager.registerReceiver(onMembershipStatusUpdated, new IntentFilter("kNotifMembershipStatusUpdated"));
	}

	@Override
	public void onStop() {
		super.onStop();
		triggeredRestorePurchases = false;
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
		localBroadcastManager.unregisterReceiver(onPurchaseValid);
		localBroadcastManager.unregisterReceiver(onMembershipStatusUpdated);
		localBroadcastManager.unregisterReceiver(onRestoreRequestEmpty);
		// Detaches the adapter and layout manager and drops the list, so the RecyclerView holds
		// nothing of this fragment after it stops.
		if (jdTrackList != null) {
			jdTrackList.setAdapter(null);
			jdTrackList.setLayoutManager(null);
			jdTrackList = null;
			jdLayoutManager = null;
		}
		String result;
		// Success takes precedence over failure: a failed attempt followed by a successful one
		// reports "Purchase", and no attempt at all reports "Abandon".
		if (purchaseSucceeded) {
			result = "Purchase";
		}
		else if (purchaseFailed) {
			result = "Fail";
		}
		else {
			result = "Abandon";
		}
		Log.d("tabsvisited", tabsVisited);
		MSVFlurryManager.getInstance().leaveStore(result, tabsVisited);
		// Closes the shared progress dialog in case a purchase was still pending when the store
		// closed.
		MSVBaseActivity.getProgressDialog().dismiss();
	}

	private void createTabButtons() {
		View view = getView();

		vipButton = (MSVTintableImageButton) view.findViewById(R.id.shop_vip_tab);
		coinsButton = (MSVTintableImageButton) view.findViewById(R.id.shop_coins_tab);
		vipButton.disableScaleAnimation();
		coinsButton.disableScaleAnimation();

		// VIP is marked selected by default; onStart's setTab call then sets the real selection.
		vipButton.setSelected(true);
		vipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aArg0) {
				setTab("VIP");
			}
		});

		coinsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aArg0) {
				setTab("COINS");
			}
		});
	}

	private void setTab(String aTab) {
		// The first tab of a visit is added without a separator, and each later one adds a "|"
		// before its name.
		if (tabsVisited.isEmpty()) {
			tabsVisited += aTab;
		}
		else {
			tabsVisited += "|" + aTab;
		}
		if (aTab.equals("COINS")) {
			vipButton.setSelected(false);
			coinsButton.setSelected(true);
			vipView.setVisibility(View.GONE);
			coinsView.setVisibility(View.VISIBLE);
		}
		else {
			vipButton.setSelected(true);
			coinsButton.setSelected(false);
			vipView.setVisibility(View.VISIBLE);
			coinsView.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the shared progress dialog. It is dismissed by onPurchaseRequestSucceeded,
	 * onPurchaseRequestFailed, the purchase-valid broadcast or onStop. The offer goes with the SKU
	 * to the billing manager.
	 */
	private void initiatePurchase(SkuDetails item, MSVHoustonPrimaryStoreOffer aOffer) {
		String text = MSVOasis.getInstance().getStringFromId("Phone_Store_PuschaseInProgress");
		MSVBaseActivity.getProgressDialog().setMessage(text);
		MSVBaseActivity.getProgressDialog().show();
		MSVInAppBillingManager billingManager = MSVInAppBillingManager.getInstance(getActivity());
		billingManager.purchase(item.getSku(), getActivity(), aOffer);
	}

	/**
	 * A player counts as VIP when either an expiration or a renewal date is set, whatever that
	 * date's value.
	 */
	private boolean isVIP() {
		Date expiry = MSVPlayerState.getInstance().getTimeExpirationDate();
		Date renewal = MSVPlayerState.getInstance().getTimeRenewalDate();

		return expiry != null || renewal != null;
	}

	/**
	 * Switches both tabs between the active-membership panel and the purchase lists, then picks
	 * the song-pack plate state. It is called from onStart, onResume, after inventory loads, after
	 * a purchase and on membership broadcasts.
	 */
	private void updateContainerVisibility() {
		if (isVIP()) {
			for (View v : activeLayouts) {
				v.setVisibility(View.VISIBLE);
			}
			vipListView.setVisibility(View.GONE);
			coinsListView.setVisibility(View.GONE);

			String formattedDate = "";

			Date expiry = MSVPlayerState.getInstance().getTimeExpirationDate();
			Date renewal = MSVPlayerState.getInstance().getTimeRenewalDate();
			if (expiry != null) {
				SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
				formattedDate = dt.format(expiry);
			}
			// When both dates exist, the renewal date is formatted last and so is the one shown.
			// For example, expiry 2024-01-10 and renewal 2024-02-10 display "2024-02-10 00:00".
			if (renewal != null) {
				SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
				formattedDate = dt.format(renewal);
			}
			for (TextView tv : activeTimeTexts) {
				tv.setText(formattedDate);
			}
		}
		else {
			for (View v : activeLayouts) {
				v.setVisibility(View.GONE);
			}
			vipListView.setVisibility(View.VISIBLE);
			coinsListView.setVisibility(View.VISIBLE);
		}

		// Owning the song pack takes precedence over VIP: an owner sees "Purchased", a VIP without
		// the pack sees the second message, and only other players see the buy button.
		if (MSVPlayerState.getInstance().hasBoughtJD2016()) {
			bundleButton.setVisibility(View.GONE);
			songPackPurchaseLayout.setVisibility(View.VISIBLE );
			songPackPurchaseTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Store_Item_Purchased"));
		} else if (isVIP()) {
			bundleButton.setVisibility(View.GONE);
			songPackPurchaseLayout.setVisibility(View.VISIBLE );
			songPackPurchaseTextView.setText(MSVOasis.getInstance().getStringFromId("Phone_Store_Item_Purchased2"));
		} else {
			bundleButton.setVisibility(View.VISIBLE);
			songPackPurchaseLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		destroyed = true;
		// Drops the click listener and any open status dialog so that neither keeps a reference to
		// this fragment once its view is gone.
		restoreBtn.setOnClickListener(null);

		if (purchaseStatusDialog != null) {
			purchaseStatusDialog.setOnConfirmListener(null);
			purchaseStatusDialog.dismiss();
			purchaseStatusDialog = null;
		}

		progressBar = null;
	}

	@Override
	public void onSkuDetailsRequestSucceeded(List<SkuDetails> aInventory) {

		Log.i("BILLING", "onSkuDetailsRequestSucceeded: " + aInventory.size());

		if (!destroyed) {
			// The adapters are emptied before refilling, so a repeated inventory answer replaces
			// the lists instead of adding duplicates.
			displayedProducts = aInventory;

			vipAdapter.removeAll();
			coinsAdapter.removeAll();

			boolean isVIP = MSVPlayerState.getInstance().hasMembership();

			MSVInAppBillingManager iabManager = MSVInAppBillingManager.getInstance(getActivity());
			String priceTier = iabManager.getPriceTier();
			MSVHoustonManager houstonInstance = iabManager.getHoustonManager();
			List<MSVHoustonPrimaryStoreOffer> offers = houstonInstance.getPrimaryStoreOffersOffers();

			for (int i = 0; i < aInventory.size(); ++i) {

				SkuDetails entry = aInventory.get(i);
				// A SKU is shown only when a matching offer exists for the current price tier and
				// is not marked HIDDEN; otherwise it is skipped entirely.
				MSVHoustonPrimaryStoreOffer offer = getStoreOffer(offers, entry, priceTier);

				if (offer == null || offer.containsHiddenArg("HIDDEN")) {
					continue;
				}

				String productId = entry.getSku();
				Log.d("sku ID", productId);
				// Product ids are routed by substring, in this order: ".sub" for subscriptions,
				// ".coins" for coins, ".bundle" for the song pack, and anything else as a time
				// pass.
				if (productId.contains(".sub"))
				// VIP
				{
					// create view
					if (productId.contains(".30.d") && productId.contains(".7.d.trial") == false) {
                        // For an eligible player, the 30-day SKU is replaced by the first
                        // ".7.d.trial" SKU in the inventory, shown as a free-trial row. If no
                        // trial SKU exists, nothing is added for this entry.
                        if( FreeTrialManager.getInstance().isFreeTrialEnabled() && FreeTrialManager.getInstance().isPlayerFreeTrialEligible() )
                        {
                            // free trial is active, show the trial offer instead
							for( int a = 0; a < aInventory.size(); a++ )
							{
								SkuDetails findentry = aInventory.get(a);
								String findpartnumber = findentry.getSku();
								if( findpartnumber.contains(".7.d.trial") )
								{
									offer = getStoreOffer(offers, findentry, priceTier);
									MSVShopItem itemView = createFreeTrialSubscriptionView(isVIP, offer, findentry, findpartnumber, false);
									vipAdapter.addFreeTrialItem(itemView);
									break;
								}

							}
							continue;
						}
						else
						{
							// no free trial for this player, show the normal price
							MSVShopItem itemView = createSubscriptionView(isVIP, offer, entry, productId, false);
							vipAdapter.add(itemView);
						}
					}
					else if( productId.contains(".7.d.trial") == false ) {
						MSVShopItem itemView = createSubscriptionView(isVIP, offer, entry, productId, false);
						vipAdapter.add(itemView);
					}
				} else if (isCoins(productId)) { // COINS
					MSVShopItem itemView = createCoinsView(isVIP, offer, entry, productId);
					coinsAdapter.add(itemView);
				} else if (productId.contains(".bundle")) {
					createClickListenerToBundle(offer, entry);

				} else
				// timepass
				{
					// create view
					MSVShopItem itemView = createSubscriptionView(isVIP, offer, entry, productId, true);
					vipAdapter.add(itemView);
				}
			}
			// Only the coins list is sorted; the VIP rows keep the order in which they were added.
			coinsAdapter.sortList();
			vipListView.invalidateViews();
			coinsListView.invalidateViews();
			// Runs after the lists are filled because it may hide them again when the player
			// already has a membership.
			updateContainerVisibility();

			progressBar.setVisibility(View.GONE);
		}
	}

	private boolean isCoins(String productId) {
		return productId.contains(".coins");
	}

	/**
	 * Called for each ".bundle" SKU. A later bundle SKU overwrites the price and the click
	 * listener, so the last one in the inventory wins.
	 */
	private void createClickListenerToBundle(final MSVHoustonPrimaryStoreOffer aOffer, final SkuDetails entry) {
		bundleButton.setEnabled(true);
		bundlePrice.setText(entry.getPrice());

		bundleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Log.i("INAPP - VIP", entry.toString());
				initiatePurchase(entry, aOffer);
			}
		});
	}

	private MSVShopItem createCoinsView(boolean isVIP, final MSVHoustonPrimaryStoreOffer offer, final SkuDetails entry, String productId) {
		MSVShopItem view = new MSVShopItem(coinsListView.getContext());
		view.setTag(entry);

		HashMap<String, MSVHoustonVirtualItem> items = offer.getVirtualItems();
		// Uses the amount of the first virtual item that the map's iterator returns. An offer
		// without virtual items yields a row with no coin text and no click action.
		if (items != null && !items.isEmpty()) {
			Collection<MSVHoustonVirtualItem> values = items.values();
			if (values != null && !values.isEmpty()) {
				Iterator<MSVHoustonVirtualItem> iterator = values.iterator();
				final MSVHoustonVirtualItem uapsEntry = iterator.next();
				if (uapsEntry != null) {
					String amount = uapsEntry.getAmount();
					view.setCoins(amount, entry.getPrice());
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View aArg0) {
							Log.i("INAPP - Coins", entry.toString());

							initiatePurchase(entry, offer);
						}
					});
				}
			}
		}
		return view;
	}

	private MSVShopItem createSubscriptionView(boolean isVIP, final MSVHoustonPrimaryStoreOffer offer, final SkuDetails entry, String productId, boolean isTimepass) {
		MSVOasis oasis = MSVOasis.getInstance();
		// Time values come from the dot-separated product id. A time pass reads the last two
		// parts, so a SKU such as "a.pass.12.h" gives 12 hours. A subscription reads the third-
		// and second-to-last parts, so "a.sub.3.m.x" gives "Phone_Store_VIPMonths" with 3. Fewer
		// parts than that throw ArrayIndexOutOfBoundsException.
		String[] productNameComponents = productId.split("\\.");
		String timeAmount;
		String timeType;
		if (isTimepass) {
			timeAmount = productNameComponents[productNameComponents.length - 2];
			timeType = productNameComponents[productNameComponents.length - 1];
		}
		else {
			timeAmount = productNameComponents[productNameComponents.length - 3];
			timeType = productNameComponents[productNameComponents.length - 2];
		}

		String timeTag = "";
		// An unknown unit leaves the label empty. "y" ignores the amount and always uses the
		// single-year text.
		switch (timeType) {
			case "h":
				timeTag = String.format("%s %s", timeAmount, oasis.getStringFromId("Phone_Store_Hours"));
				break;
			case "d":
				timeTag = oasis.getStringAndReplace("Phone_Store_VIPDays", "[number]", timeAmount);
				break;
			case "m":
				if( timeAmount.equals("1") ) {
					timeTag = oasis.getStringAndReplace("Phone_Store_VIPMonth", "[number]", timeAmount);
				} else {
					timeTag = oasis.getStringAndReplace("Phone_Store_VIPMonths", "[number]", timeAmount);
				}
				break;
			case "y":
				timeTag = oasis.getStringFromId("Phone_Store_VIPYear");
				break;
		}

		MSVShopItem view = new MSVShopItem(vipListView.getContext());
		view.setTag(entry);
		view.setVIP(timeTag, entry.getPrice());
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View aArg0) {
				Log.i("INAPP - VIP", entry.toString());

				initiatePurchase(entry, offer);
			}
		});

		return view;
	}

	private MSVShopItem createFreeTrialSubscriptionView(boolean isVIP, final MSVHoustonPrimaryStoreOffer offer, final SkuDetails entry, String productId, boolean isTimepass) {
        MSVOasis oasis = MSVOasis.getInstance();
        String first_line_text = oasis.getStringFromId("Phone_7_Days_Free");

        MSVShopItem view = new MSVShopItem(vipListView.getContext());
        view.setTag(entry);
        // Splits the store's price string into its number and its symbol. For example, "€4,99"
        // gives "4,99" for "[%d]" and "€" for "[%currency]"; spaces are trimmed from both.
        String second_line_text = oasis.getStringAndReplace("Phone_Then_4.99", "[%d]", entry.getPrice().replaceAll("[^0-9.:,]","").trim());
        second_line_text = second_line_text.replace("[%currency]", entry.getPrice().replaceAll("[0-9.:,]","").trim());
        view.setFreeTrialVIP(first_line_text, second_line_text);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View aArg0) {
				Log.i("INAPP - VIP", entry.toString());

				initiatePurchase(entry, offer);
            }
        });

        return view;
    }

	/**
	 * Returns the first offer that matches the SKU's product id ignoring case, among offers that
	 * carry the price tier or the FREE_TRIAL argument. It returns null when the list is null or
	 * nothing matches.
	 */
	private MSVHoustonPrimaryStoreOffer getStoreOffer(List<MSVHoustonPrimaryStoreOffer> activeOffers, SkuDetails details, String priceTier) {
		if (activeOffers != null) {
			for (MSVHoustonPrimaryStoreOffer offer : activeOffers) {
				if (offer.containsPriceTier(priceTier) || offer.containsFreeTrialArg("FREE_TRIAL")) {

					MSVHoustonStoreItem storeItem = offer.getStoreItem();
					if (storeItem != null) {
						String houston = storeItem.getProductId();
						String iabId = details.getSku();

                        Log.d("freetrialidcheck", houston);
                        Log.d("freetrialidcheck", iabId);

						if (houston.equalsIgnoreCase(iabId)) {
							return offer;
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void onSkuDetailsRequestFailed(IabResult result) {
		Log.w("BILLING", "onSkuDetailsRequestFailed");
		// After onDestroyView no alert is shown, since the dialog would outlive its fragment.
		if (!destroyed) {

			showShopUnavailableDialog();
		}
	}

	private void showShopUnavailableDialog() {
		MSVOasis oasis = MSVOasis.getInstance();
		String text = oasis.getStringFromId("Phone_Store_PurchaseItemRequestFailed");
		String ok = oasis.getStringFromId("Pop_Up_Player_Kicked_Ok");
		// Shares purchaseStatusDialog with the failure alert; onDestroyView dismisses whichever
		// one is open.
		purchaseStatusDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);
		purchaseStatusDialog.setDialogText(text);
		purchaseStatusDialog.setConfirmText(ok);
		purchaseStatusDialog.show();
		purchaseStatusDialog.setOnConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View aArg0) {

				if (purchaseStatusDialog != null) {
					purchaseStatusDialog.setOnConfirmListener(null);
					purchaseStatusDialog.dismiss();
					purchaseStatusDialog = null;

					// Confirming also closes the activity's navigation popup while this fragment
					// still has a view, which leaves the unavailable store.
					if (!destroyed) {
						MSVBaseActivity activity = MSVBaseActivity.getActivity();
						DialogFragment navPopup = activity.getNavigationPopup();
						if (navPopup != null) {
							navPopup.dismiss();
						}
					}
				}
			}
		});
	}

	@Override
	public void onPurchaseRequestSucceeded(final Purchase aPurchase, boolean aRestoredFlag) {

		purchaseSucceeded = true;

		Log.i("BILLING", "onPurchaseRequestSucceeded");

		MSVProgressDialog progressDialog = MSVBaseActivity.getProgressDialog();
		progressDialog.dismiss();

		// Restore messages are shown only when the restore button here started the request;
		// aRestoredFlag chooses between the restored text and the plain purchase text. The dialog
		// is set not to be dismissed by the user and has a 1000 delay with no timeout event.
		if (triggeredRestorePurchases) {
			String text;
			if (aRestoredFlag) {
				text = MSVOasis.getInstance().getStringFromId("Phone_Store_Restore_Done");
			}
			else {
				text = MSVOasis.getInstance().getStringFromId("Phone_Store_PurchaseSuccessful");
			}

			progressDialog.setMessage(text);
			progressDialog.setProgressIndicatorEnabled(false);
			progressDialog.setTimeoutDelay(1000);
			progressDialog.setTimeoutEvent(null);
			progressDialog.setCanBeDismissed(false);
			progressDialog.show();

			triggeredRestorePurchases = false;
		}

		final MSVPlayerState player = MSVPlayerState.getInstance();
		// The balance is read before the dancer card refresh so that the callback can compute the
		// coins granted. For example, 100 before and 600 after gives a delta of 500, which is
		// added to "coins_earned_total" and reported.
		final long previousCoins = player.getWalletBalance();
		player.updateDancerCard(new MSVPlayerState.DancerCardUpdateCallback() {

			@Override
			public void onDancerCardUpdated(boolean aSuccess) {
				if (aSuccess) {
					if( isCoins( aPurchase.getSku() )) {
						long currentCoins = player.getWalletBalance();
						long deltaCoins = currentCoins - previousCoins;
						if (deltaCoins != 0) {
							MSVPreferences.getInstance().incrementLong("coins_earned_total", deltaCoins);
							MSVFlurryManager.getInstance().coinsChanged("Purchase", "NA", deltaCoins, currentCoins);
						}
					}
					else {
						// not coins: refresh the unlocked songs
						LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
						localBroadcastManager.sendBroadcast(new Intent("kNotifUnlockSongsUpdated") );
					}

					updateContainerVisibility();

					View view = getView();
					if (view != null) {
						// The balance text is posted to the view's queue and skipped when the view
						// is already gone.
						view.post(new Runnable() {

							@Override
							public void run() {
								textBalance.setText(Long.toString(player.getWalletBalance()));
							}
						});
					}
				}
			}
		});
	}

	private boolean purchaseSucceeded;
	private boolean purchaseFailed;
	private MSVAlertDialog purchaseStatusDialog;

	@Override
	public void onPurchaseRequestFailed(IabResult result) {
		purchaseFailed = true;
		// -1005: purchase cancelled by the user
		boolean cancelled = result.getResponse() == -1005;
		Log.w("BILLING", "onPurchaseRequestFailed, cancelledByUser: " + String.valueOf(cancelled));
		// The progress dialog is closed on every failure, but the alert is shown only when the
		// user did not cancel.
		MSVBaseActivity.getProgressDialog().dismiss();

		if (!cancelled) {
			MSVOasis oasis = MSVOasis.getInstance();
			String text = oasis.getStringFromId("Phone_Store_PurchaseFailed");
			String ok = oasis.getStringFromId("Pop_Up_Player_Kicked_Ok");
			purchaseStatusDialog = new MSVAlertDialog(MSVBaseActivity.getActivity(), false);
			purchaseStatusDialog.setDialogText(text);
			purchaseStatusDialog.setConfirmText(ok);
			purchaseStatusDialog.show();
			purchaseStatusDialog.setOnConfirmListener(new View.OnClickListener() {

				@Override
				public void onClick(View aArg0) {

					if (purchaseStatusDialog != null) {
						purchaseStatusDialog.setOnConfirmListener(null);
						purchaseStatusDialog.dismiss();
						purchaseStatusDialog = null;
					}
				}
			});
		}
	}

	private BroadcastReceiver onMembershipStatusUpdated = new BroadcastReceiver() {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			updateContainerVisibility();
		}
	};

	private BroadcastReceiver onRestoreRequestEmpty = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			MSVProgressDialog progressDialog = MSVBaseActivity.getProgressDialog();
			progressDialog.dismiss();

			// The "no previous purchases" message is shown only for a restore started from this
			// dialog; otherwise the progress dialog is just closed.
			if (triggeredRestorePurchases) {
				String text = MSVOasis.getInstance().getStringFromId("Phone_Store_NoPrev");
				progressDialog.setMessage(text);
				progressDialog.setProgressIndicatorEnabled(false);
				progressDialog.setTimeoutDelay(1000);
				progressDialog.setTimeoutEvent(null);
				progressDialog.show();

				triggeredRestorePurchases = false;
			}
		}
	};

	private BroadcastReceiver onPurchaseValid = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			MSVBaseActivity.getProgressDialog().dismiss();
			// A validated purchase counts as success for the store-exit report, even when no
			// purchase-success callback came first.
			purchaseSucceeded = true;

			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MSVBaseActivity.getActivity());
			Intent intentLobby = new Intent("kNotifMembershipStatusUpdated");
			localBroadcastManager.sendBroadcast(intentLobby);
		}
	};
}
