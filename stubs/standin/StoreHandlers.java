// Stands in for the game server's store part: it validates the store's purchases
// (validatePurchaseGoogleV2), grants what the Houston primary offer of the product sells (VIP time,
// coins, song packs), sells songs for coins by the secondary offers (virtualPurchase) and tells the
// app when its membership changes (updatePayedForExpiration). A purchase counts only when the store
// confirms it: here the billing stand-in of this process must own a purchase with its token, of
// that product, for this app.
package standin;

import com.android.vending.billing.IInAppBillingService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered by the GameServer's constructor. Its handlers run under the GameServer's lock.
 */
public class StoreHandlers {

	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;
	/** The app whose purchases this server grants. */
	private static final String APP_PACKAGE = "com.calranor.dance.JustDance";

	private final GameServer server;
	/** Tokens of one-time items already granted: each grants once. */
	private final Set<String> grantedTokens = new HashSet<String>();
	private final ScheduledExecutorService expiryTimer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "standin-store-expiry");
			t.setDaemon(true);
			return t;
		}
	});

	private StoreHandlers(GameServer server) {
		this.server = server;
	}

	public static void register(GameServer server) {
		final StoreHandlers store = new StoreHandlers(server);
		server.on("validatePurchaseGoogleV2", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				store.onValidatePurchase(client, message);
			}
		});
		server.on("virtualPurchase", new GameServer.Handler() {
			@Override
			public void handle(ClientConnection client, JSONObject message) throws JSONException {
				store.onVirtualPurchase(client, message);
			}
		});
	}

	/////////////////////////////////////////////////////////////////////////////
	// Real-money purchases

	private void onValidatePurchase(ClientConnection client, JSONObject message) throws JSONException {
		Player player = client.getPlayer();
		String productId = message.optString("productId");
		String token = message.optString("token");
		String reason = check(message, productId, token);
		JSONObject offer = reason == null ? primaryOffer(productId) : null;
		if (reason == null && offer == null) {
			reason = "unknownProduct";
		}
		if (reason != null) {
			server.log(player + ": purchase of " + productId + " invalid: " + reason);
			client.send(GameServer.message("purchaseInvalid").put("product", productId).put("err", reason));
			return;
		}
		long purchaseTime = new JSONObject(message.getString("receipt")).optLong("purchaseTime", server.now());
		boolean membership = grant(player, productId, offer, purchaseTime);
		if (!productId.contains("sub")) {
			grantedTokens.add(token);
		}

		JSONObject valid = GameServer.message("purchaseValid").put("product", productId);
		if (player.getExpiration() != null) {
			valid.put("expiration", player.getExpiration().longValue());
		}
		if (player.getRenewalDate() != null) {
			valid.put("renewalDate", player.getRenewalDate().longValue());
		}
		client.send(valid);
		if (membership) {
			// A player who paid for VIP time once counts as a payer (the free trial's audience).
			player.setPayedForGame(true);
			notifyMembership(player);
		}
	}

	/** Null when the store confirms the purchase the message describes, else why not. */
	private String check(JSONObject message, String productId, String token) throws JSONException {
		JSONObject receipt;
		try {
			receipt = new JSONObject(message.optString("receipt"));
		} catch (JSONException e) {
			return "badReceipt";
		}
		if (!token.equals(receipt.optString("purchaseToken")) || !productId.equals(receipt.optString("productId"))
				|| !message.optString("packageName").equals(receipt.optString("packageName"))) {
			return "receiptMismatch";
		}
		if (grantedTokens.contains(token)) {
			return "alreadyGranted";
		}
		String owned = IInAppBillingService.StandIn.ownedPurchase(token);
		if (owned == null) {
			return "notOwned";
		}
		JSONObject sold = new JSONObject(owned);
		if (!productId.equals(sold.optString("productId")) || !APP_PACKAGE.equals(sold.optString("packageName"))
				|| !APP_PACKAGE.equals(receipt.optString("packageName"))) {
			return "notOwned";
		}
		return null;
	}

	/** The primary offer selling this store product, or null. */
	private JSONObject primaryOffer(String productId) {
		JSONArray offers = server.getWebServer().getCatalog().primaryOffers();
		for (int i = 0; i < offers.length(); i++) {
			JSONObject item = offers.optJSONObject(i).optJSONObject("storeItem");
			if (item != null && productId.equalsIgnoreCase(item.optString("productId"))) {
				return offers.optJSONObject(i);
			}
		}
		return null;
	}

	/** Gives the player what the offer sells; true when the membership changed. */
	private boolean grant(Player player, String productId, JSONObject offer, long purchaseTime) throws JSONException {
		JSONArray songs = offer.optJSONArray("songs");
		if (songs != null && songs.length() > 0) {
			synchronized (player) {
				for (int i = 0; i < songs.length(); i++) {
					if (!player.getUnlockedSongs().contains(songs.getString(i))) {
						player.getUnlockedSongs().add(songs.getString(i));
					}
				}
			}
		}
		long coins = amountOf(offer.optJSONArray("virtualItems"), "coins");
		// The wallet history names every product bought, song packs too (the app reads ".bundle").
		if (coins > 0 || productId.contains("bundle")) {
			player.addToWallet(productId, coins);
		}
		long period = period(productId);
		if (period <= 0 || productId.contains("coins") || productId.contains("bundle")) {
			return false;
		}
		long now = server.now();
		if (productId.contains("sub")) {
			// The store still owns the subscription, so it renewed every period since it was bought.
			long renewal = purchaseTime + period;
			while (renewal <= now) {
				renewal += period;
			}
			Long current = player.getRenewalDate();
			player.setRenewalDate(current != null && current > renewal ? current : renewal);
		} else {
			Long current = player.getExpiration();
			long expiration = (current != null && current > now ? current : now) + period;
			player.setExpiration(expiration);
			scheduleExpiry(player, expiration);
		}
		return true;
	}

	/** The time a product id names: ".3.d", ".12.h", ".1.m", ".1.y"; 0 when it names none. */
	private static long period(String productId) {
		String[] parts = productId.split("\\.");
		for (int i = 0; i + 1 < parts.length; i++) {
			if (parts[i].matches("\\d+")) {
				long amount = Long.parseLong(parts[i]);
				String unit = parts[i + 1];
				if (unit.equals("h")) {
					return amount * HOUR;
				} else if (unit.equals("d")) {
					return amount * DAY;
				} else if (unit.equals("m")) {
					return amount * 30 * DAY;
				} else if (unit.equals("y")) {
					return amount * 365 * DAY;
				}
			}
		}
		return 0;
	}

	private static long amountOf(JSONArray items, String id) {
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if (item != null && id.equals(item.optString("id"))) {
				return item.optLong("amount");
			}
		}
		return 0;
	}

	/////////////////////////////////////////////////////////////////////////////
	// Membership

	/**
	 * Sends updatePayedForExpiration {expiration, renewalDate} to the player's connection: each date
	 * while it lies ahead, else 0 (the app leaves trial mode only for a date above 0).
	 */
	public static void notifyMembership(Player player) {
		long now = System.currentTimeMillis();
		Long expiration = player.getExpiration();
		Long renewal = player.getRenewalDate();
		try {
			JSONObject update = GameServer.message("updatePayedForExpiration");
			update.put("expiration", expiration != null && expiration > now ? expiration.longValue() : 0);
			update.put("renewalDate", renewal != null && renewal > now ? renewal.longValue() : 0);
			player.send(update);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** At the end of a time pass the app is told, unless the pass was extended meanwhile. */
	private void scheduleExpiry(final Player player, final long expiration) {
		long delay = Math.max(0, expiration - server.now()) + 1;
		expiryTimer.schedule(new Runnable() {
			@Override
			public void run() {
				synchronized (server) {
					Long current = player.getExpiration();
					if (current != null && current == expiration) {
						notifyMembership(player);
					}
				}
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/////////////////////////////////////////////////////////////////////////////
	// Songs for coins

	/**
	 * virtualPurchase {trade}: the secondary offer of that trade id unlocks its song for its price
	 * in coins. The answer is virtualPurchase {trade, song, balance}, with err when nothing was sold.
	 */
	private void onVirtualPurchase(ClientConnection client, JSONObject message) throws JSONException {
		Player player = client.getPlayer();
		String trade = message.optString("trade");
		JSONObject answer = GameServer.message("virtualPurchase").put("trade", trade);
		JSONObject offer = secondaryOffer(trade);
		String err = null;
		if (offer == null) {
			err = "unknownTrade";
		} else {
			String song = offer.getString("song");
			long price = amountOf(offer.optJSONArray("forVirtualItems"), "coins");
			answer.put("song", song);
			synchronized (player) {
				if (player.getUnlockedSongs().contains(song)) {
					err = "alreadyUnlocked";
				} else if (price <= 0) {
					err = "notForSale";
				} else if (player.getWalletBalance() < price) {
					err = "notEnoughCoins";
				} else {
					player.addToWallet("trade." + trade, -price);
					player.getUnlockedSongs().add(song);
				}
			}
		}
		if (err != null) {
			answer.put("err", err);
		}
		answer.put("balance", player.getWalletBalance());
		client.send(answer);
	}

	private JSONObject secondaryOffer(String trade) {
		JSONArray offers = server.getWebServer().getCatalog().secondaryOffers();
		for (int i = 0; i < offers.length(); i++) {
			JSONObject offer = offers.optJSONObject(i);
			if (offer != null && offer.optString("tradeId").equals(trade)) {
				return offer;
			}
		}
		return null;
	}
}
