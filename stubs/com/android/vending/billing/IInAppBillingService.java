// Stand-in for the store app's in-app billing service, com.android.vending.billing.IInAppBillingService
// (an AIDL interface the store serves through a bound service, billing API version 3; no registry
// serves it). Here: the interface with the calls the app makes, its Stub, and StandIn, a store in this
// process that answers UNPAID: it lists every product asked for, with a plausible price made from its
// id, but owns no purchase (getPurchases lists nothing) and never completes a purchase (getBuyIntent
// answers BILLING_UNAVAILABLE, with no BUY_INTENT). Only a test's own call (StandIn.addOwnedPurchase)
// makes it own something.
//
// The app reaches it by binding the intent "com.android.vending.billing.InAppBillingService.BIND"
// (package com.android.vending). Under Robolectric a test or the launcher registers the stand-in's
// binder for that intent:
//   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
//       IInAppBillingService.StandIn.bindIntent(), IInAppBillingService.StandIn.COMPONENT,
//       IInAppBillingService.StandIn.binder());
// Stub.asInterface turns that binder back into the store; any other binder (or none) gives null, which
// the app treats as "billing unavailable".
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

	/** 0 when the API version and item type ("inapp" or "subs") are supported. */
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** skusBundle holds ITEM_ID_LIST; the answer RESPONSE_CODE and DETAILS_LIST (one JSON per SKU). */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** RESPONSE_CODE and, when it is 0, BUY_INTENT (a PendingIntent of the store's purchase screen). */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST. */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	/** 0 when the one-time item with this token was owned and is now consumed. */
	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The store behind the binder, or null when the binder is not one of this process's stores. */
		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	/** The store stand-in (see the top of the file). Thread-safe: the app calls it from worker threads. */
	final class StandIn extends Stub {

		public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
		public static final String STORE_PACKAGE = "com.android.vending";
		public static final ComponentName COMPONENT = new ComponentName(STORE_PACKAGE, "com.android.vending.billing.InAppBillingService");

		public static final int RESULT_OK = 0;
		public static final int RESULT_BILLING_UNAVAILABLE = 3;
		public static final int RESULT_DEVELOPER_ERROR = 5;
		public static final int RESULT_ITEM_NOT_OWNED = 8;

		private static final StandIn INSTANCE = new StandIn();

		/** Owned purchases by token: {type, purchase JSON}. Filled only by addOwnedPurchase. */
		private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
		private static int orderCounter = 0;

		private StandIn() {
		}

		public static IBinder binder() {
			return INSTANCE;
		}

		/** The intent the app binds, as a test registers it with Robolectric. */
		public static Intent bindIntent() {
			Intent intent = new Intent(BIND_ACTION);
			intent.setPackage(STORE_PACKAGE);
			return intent;
		}

		/**
		 * For tests only: makes the store own a purchase of sku for packageName, as if the user had
		 * paid. Returns its purchase token. A "sub" in the id makes it a subscription, as the app
		 * reads ids.
		 */
		public static synchronized String addOwnedPurchase(String packageName, String sku) {
			orderCounter++;
			String token = "standin-token-" + orderCounter + "-" + sku;
			JSONObject o = new JSONObject();
			try {
				o.put("orderId", "STANDIN." + String.format(Locale.US, "%04d", orderCounter));
				o.put("packageName", packageName);
				o.put("productId", sku);
				o.put("purchaseTime", System.currentTimeMillis());
				o.put("purchaseState", 0);
				o.put("developerPayload", "");
				o.put("purchaseToken", token);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			owned.put(token, new String[] { typeOf(sku), o.toString() });
			return token;
		}

		/** For tests and the stand-in game server: true while a purchase with this token is owned. */
		public static synchronized boolean ownsPurchase(String purchaseToken) {
			return owned.containsKey(purchaseToken);
		}

		/** For the stand-in game server: the owned purchase (its JSON) with this token, or null. */
		public static synchronized String ownedPurchase(String purchaseToken) {
			String[] purchase = owned.get(purchaseToken);
			return purchase == null ? null : purchase[1];
		}

		/** For tests: forgets every owned purchase (back to unpaid). */
		public static synchronized void reset() {
			owned.clear();
		}

		private static String typeOf(String sku) {
			return sku.contains("sub") ? "subs" : "inapp";
		}

		private static boolean knownType(String type) {
			return "inapp".equals(type) || "subs".equals(type);
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && knownType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle answer = new Bundle();
			ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
			if (!knownType(type) || skus == null) {
				answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
				return answer;
			}
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skus) {
				if (typeOf(sku).equals(type)) {
					details.add(skuJson(sku, type));
				}
			}
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putStringArrayList("DETAILS_LIST", details);
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			// No payment can be taken here: the purchase screen is never offered.
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return answer;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (StandIn.class) {
				for (Map.Entry<String, String[]> entry : owned.entrySet()) {
					String[] purchase = entry.getValue();
					if (purchase[0].equals(type)) {
						try {
							JSONObject o = new JSONObject(purchase[1]);
							if (!o.getString("packageName").equals(packageName)) {
								continue;
							}
							skus.add(o.getString("productId"));
						} catch (JSONException e) {
							continue;
						}
						data.add(purchase[1]);
						// The stand-in has no signing key; the signature only names its origin.
						signatures.add("standin:" + entry.getKey());
					}
				}
			}
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", RESULT_OK);
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (StandIn.class) {
				String[] purchase = owned.get(purchaseToken);
				if (purchase == null || !purchase[0].equals("inapp")) {
					return RESULT_ITEM_NOT_OWNED;
				}
				owned.remove(purchaseToken);
				return RESULT_OK;
			}
		}

		/**
		 * Price of a product made from its id: the number and unit it names (".30.d", ".12.h",
		 * ".500.coins"), in US dollars.
		 */
		private static String skuJson(String sku, String type) {
			String[] parts = sku.split("\\.");
			int amount = 1;
			String unit = "";
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].matches("\\d+")) {
					amount = Integer.parseInt(parts[i]);
					unit = i + 1 < parts.length ? parts[i + 1] : "";
					break;
				}
			}
			int cents;
			String title;
			if (sku.contains("coins")) {
				cents = Math.max(99, amount - 1);
				title = amount + " coins";
			} else if (sku.contains("trial")) {
				// What the subscription costs once the free days are over.
				cents = 499;
				title = "VIP, " + amount + " days free";
			} else if (sku.contains("bundle")) {
				cents = 999;
				title = "Song pack";
			} else if (unit.equals("h")) {
				cents = 99;
				title = "VIP pass, " + amount + " hours";
			} else if (unit.equals("d")) {
				cents = amount <= 1 ? 99 : amount <= 7 ? 199 : 499;
				title = "VIP pass, " + amount + " days";
			} else if (unit.equals("m")) {
				cents = 499 * amount - (amount > 1 ? 100 : 0);
				title = "VIP pass, " + amount + (amount == 1 ? " month" : " months");
			} else if (unit.equals("y")) {
				cents = 3999;
				title = "VIP pass, 1 year";
			} else {
				cents = 199;
				title = sku;
			}
			JSONObject o = new JSONObject();
			try {
				o.put("productId", sku);
				o.put("type", type);
				o.put("price", String.format(Locale.US, "$%d.%02d", cents / 100, cents % 100));
				o.put("price_amount_micros", cents * 10000L);
				o.put("price_currency_code", "USD");
				o.put("title", title);
				o.put("description", title);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return o.toString();
		}
	}
}
