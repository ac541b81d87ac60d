/*
 * Keeps the local player's profile as one shared instance; each setter saves the unique id, name
 * or avatar to preferences, and loadFromPreferences reads them back. Membership rests on a
 * time-pass expiration and a subscription renewal timestamp kept in preferences. Each counts only
 * while its date, corrected by the server offset, is not past, and a Timer broadcasts a status
 * update when the time pass ends. sendToServer pushes the dancer card or flags it as queued, while
 * updateDancerCard registers a one-shot receiver, requests the card, parses the reply and reports
 * to a callback.
 */
package com.calranor.mobilerio.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.mobilerio.MSVApplication;
import com.calranor.mobilerio.network.MSVFuncFactory;
import com.calranor.mobilerio.network.MSVGameConnection;
import com.calranor.mobilerio.network.MSVJSONEvent;
import com.calranor.mobilerio.network.MSVServerConnectionManager;
import com.calranor.mobilerio.utility.Log;
import com.calranor.mobilerio.utility.MSVLocalNotificationManager;
import com.calranor.mobilerio.utility.MSVPreferences;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVPlayerState extends MSVDancerCardProfile {

    public static int PLAYER_NAME_MAX_LENGTH = 20;
    private static MSVPlayerState instance;

    // Preferences keys
    private static final String PLAYER_FULFILLS_AGE_REQ = "rioPlayerFulfillsAgeReq";
    private static final String PLAYER_EXPIRATION_DATE = "rioExpirationDate";
    private static final String PLAYER_RENEWAL_DATE = "rioRenewalDate";
    private static final String UNIQUE_ID = "rioUniqueId";
    private static final String PLAYER_NAME = "rioPlayerName";
    private static final String PLAYER_AVATAR_NUMBER = "rioAvatarNumber";

    // Dancer card handling
    private boolean queueDancerCardUpdate;
    /**
     * Guards against overlapping card requests. It is set in updateDancerCard and cleared when the
     * reply arrives.
     */
    private boolean isUpdatingDancerCard = false;
    private DancerCardUpdateCallback dancerCardUpdateCallback;
    /**
     * Only when this is true does expiry also clear the stored rioIsVIP flag.
     */
    private boolean didCheckVIPStatus = false;

    private Timer expirationTimer;

    public void scheduleExpirationTimer() {
        // Any earlier timer is cancelled first, so at most one expiry task is pending.
        if (expirationTimer != null) {
            expirationTimer.cancel();
            expirationTimer = null;
        }

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                notifyExpirationUpdate();
            }
        };

        Date timeExpirationDate = getTimeExpirationDate();
        // No timer is set when there is no stored expiration or it has already passed. Timer runs
        // the task on its own background thread, not the main thread.
        if (timeExpirationDate != null) {
            expirationTimer = new Timer();
            expirationTimer.schedule(timerTask, timeExpirationDate);
        }
    }

    public void notifyExpirationUpdate() {
        // Cancelling from inside the task ends the one-shot timer's thread, and the field is
        // cleared so a later schedule starts fresh.
        if (expirationTimer != null) {
            expirationTimer.cancel();
            expirationTimer = null;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        broadcastManager.sendBroadcast(new Intent("kNotifMembershipStatusUpdated"));
        // The status broadcast goes out on every expiry, but rioIsVIP is cleared only after VIP
        // status was checked.
        if (didCheckVIPStatus)
        {
            MSVPreferences.getInstance().setBoolean("rioIsVIP", false);
        }
    }

    public static MSVPlayerState getInstance() {
        if (instance == null) {
            instance = new MSVPlayerState();
        }
        return instance;
    }

    public void loadFromPreferences() {
        uniqueId = MSVPreferences.getInstance().getString(UNIQUE_ID);
        playerName = MSVPreferences.getInstance().getString(PLAYER_NAME);

        try {
            // If the stored string does not parse, the exception is swallowed and avatarNumber
            // keeps its current value.
            avatarNumber = Integer.parseInt(MSVPreferences.getInstance().getString(PLAYER_AVATAR_NUMBER));
        } catch (NumberFormatException e) {

        }
    }

    @Override
    public void setUniqueId(String aUniqueId) {
        super.setUniqueId(aUniqueId);
        // Read before the store below, so it shows whether an id existed earlier.
        // "kNotifGotUniqueId" is sent only when an empty stored id is replaced by a non-empty one.
        boolean hadUniqueId = MSVPreferences.getInstance().getString(UNIQUE_ID).length() > 0;
        MSVPreferences.getInstance().setString(UNIQUE_ID, uniqueId);

        if (!hadUniqueId && aUniqueId != null && aUniqueId.length() > 0) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
            broadcastManager.sendBroadcast(new Intent("kNotifGotUniqueId"));
        }
    }

    @Override
    public void setPlayerName(String aPlayerName) {
        // The name is capped before it is kept in the profile and written to preferences, so both
        // hold the same value.
        super.setPlayerName(capPlayerName(aPlayerName));
        MSVPreferences.getInstance().setString(PLAYER_NAME, playerName);
    }

    public static boolean doesPlayerFulFillAgeRequirement() {
        return MSVPreferences.getInstance().getBoolean(PLAYER_FULFILLS_AGE_REQ);
    }

    public static void setPlayerFulfillsAgeRequirement(boolean ageReq) {
        MSVPreferences.getInstance().setBoolean(PLAYER_FULFILLS_AGE_REQ, ageReq);
    }

    public static String capPlayerName(String aPlayerName) {
        String capPlayerName = "";

        if (aPlayerName == null) {
            return capPlayerName;
        }

        capPlayerName = aPlayerName;
        // Over-long names are first cut at the first space (when that space is not at index 0),
        // then hard-cut to 20 characters. "Dancing Queen Superstar Extraordinaire" becomes
        // "Dancing", a 25-character name without spaces keeps its first 20, and null gives "".
        if (capPlayerName.length() > PLAYER_NAME_MAX_LENGTH) {
            int indexOfSpace = capPlayerName.indexOf(" ");
            if (indexOfSpace > 0) {
                capPlayerName = capPlayerName.substring(0, indexOfSpace);
            }
        }

        if (capPlayerName.length() > PLAYER_NAME_MAX_LENGTH) {
            capPlayerName = capPlayerName.substring(0, PLAYER_NAME_MAX_LENGTH);
        }

        return capPlayerName;
    }

    @Override
    public void setAvatarNumber(int anAvatarNumber) {
        super.setAvatarNumber(anAvatarNumber);
        MSVPreferences.getInstance().setString(PLAYER_AVATAR_NUMBER, String.valueOf(avatarNumber));
    }

    public void setTimeExpirationDate(long utcTimestamp) {
        // The timestamp is stored even when it is 0 or past. getTimeExpirationDate then returns
        // null for it, so only a still-valid date broadcasts and sets rioIsVIP true.
        MSVPreferences.getInstance().setString(PLAYER_EXPIRATION_DATE, String.valueOf(utcTimestamp));

        Date date = getTimeExpirationDate();
        if (date != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
            broadcastManager.sendBroadcast(new Intent("kNotifMembershipStatusUpdated"));
            MSVPreferences.getInstance().setBoolean("rioIsVIP", true);
        }

        // Reschedules against the newly stored value, cancelling any older timer.
        scheduleExpirationTimer();
    }

    public Date getTimeExpirationDate() {
        String timestamp = MSVPreferences.getInstance().getString(PLAYER_EXPIRATION_DATE);
        Date date = null;
        try {
            long timeMillis = Long.valueOf(timestamp);
            date = new Date(timeMillis);

            Date now = new Date();
            // The stored value is milliseconds, shifted by the connection's server time offset
            // before comparing with device time. Stored 1,000,000 with offset 5,000 gives
            // 1,005,000; a result earlier than now returns null, and exactly now still counts. A
            // missing or non-numeric value throws inside the try and also gives null.
            Date correctedExpDate = new Date(date.getTime() + MSVGameConnection.getInstance().getServerTimeOffset());
            if (correctedExpDate.getTime() - now.getTime() >= 0)
            {
                return correctedExpDate;
            }
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Works like setTimeExpirationDate, but no timer is scheduled for the renewal date.
     */
    public void setTimeRenewalDate(long utcTimestamp) {
        MSVPreferences.getInstance().setString(PLAYER_RENEWAL_DATE, String.valueOf(utcTimestamp));

        Date date = getTimeRenewalDate();
        if (date != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
            broadcastManager.sendBroadcast(new Intent("kNotifMembershipStatusUpdated"));
            MSVPreferences.getInstance().setBoolean("rioIsVIP", true);
        }
    }

    public Date getTimeRenewalDate() {
        String timestamp = MSVPreferences.getInstance().getString(PLAYER_RENEWAL_DATE);
        Date date = null;
        try {
            long timeMillis = Long.valueOf(timestamp);
            date = new Date(timeMillis);

            Date now = new Date();
            Date correctedExpDate = new Date(date.getTime() + MSVGameConnection.getInstance().getServerTimeOffset());
            if (correctedExpDate.getTime() - now.getTime() >= 0)
            {
                return correctedExpDate;
            }
        } catch (Exception e) {

        }

        return null;
    }

    /**
     * These checks re-read preferences and the clock each time, so they turn false once a date
     * passes, without any setter call.
     */
    public boolean hasSubscription() {
        return getTimeRenewalDate() != null;
    }

    public boolean hasTimepass() {
        return getTimeExpirationDate() != null;
    }

    public boolean hasMembership() {
        return getTimeExpirationDate() != null || getTimeRenewalDate() != null;
    }

    public boolean hasQueuedDancerCardUpdate() {
        return this.queueDancerCardUpdate;
    }

    public void setDidCheckVIPStatus(boolean aDidCheckVIPStatus)
    {
        this.didCheckVIPStatus = aDidCheckVIPStatus;
    }

    public void sendToServer() {
        // Sends only when the connection is open and the server hello has arrived. Otherwise the
        // flag records that the card still needs sending.
        if (MSVGameConnection.getInstance().isOpen() && MSVServerConnectionManager.getInstance().getHelloReceived()) {
           queueDancerCardUpdate = false;      // no need to queue anymore
           MSVGameConnection.getInstance().send(MSVFuncFactory.createUpdateDancercardObject(this), true);

        } else {
            queueDancerCardUpdate = true;
        }

        // Flushes the preference writes made by the setters, whether or not anything was sent.
        MSVPreferences.getInstance().commit();
    }

    @Override
    public void setFacebookProfile(MSVFacebookProfile aFacebookProfile) {
        super.setFacebookProfile(aFacebookProfile);
        Log.d("MSVPlayerState", "setFacebookProfile");
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
        broadcastManager.sendBroadcast(new Intent("kNotifFacebookProfileChanged"));
    }

    /**
     * Add a listener for the getDancerCard intent and request the dancer card from the server.
     * Returns false if a request is already pending.
     */
    public boolean updateDancerCard(DancerCardUpdateCallback callback) {
        // While a request is pending, the new callback is ignored and only the first caller is
        // notified.
        if (!isUpdatingDancerCard) {
            isUpdatingDancerCard = true;
            dancerCardUpdateCallback = callback;

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
            // The receiver is registered before the request is sent, so a fast reply is not
            // missed.
            broadcastManager.registerReceiver(onDancerCardUpdate, new IntentFilter("getDancerCard"));

            // And send it to the server
            JSONObject getDancerCardObject = MSVFuncFactory.createGetDancerCardObject(uniqueId);
            MSVGameConnection.getInstance().send(getDancerCardObject);

            return true;
        } else {
            return false;
        }
    }

    public void clearCallback() {
        // The request stays pending. Only the reporting of its result is dropped.
        dancerCardUpdateCallback = null;
    }

    private BroadcastReceiver onDancerCardUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(MSVApplication.APP_LOG_TAG, "Got dancer card update");

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
            // Unregistering at once limits the receiver to one reply per request, and clearing the
            // flag lets a new request start.
            broadcastManager.unregisterReceiver(onDancerCardUpdate);
            isUpdatingDancerCard = false;

            // With no callback, the reply is dropped unparsed, although the receiver is already
            // gone.
            if (dancerCardUpdateCallback != null) {
                MSVJSONEvent dancerCardEvent = intent.getParcelableExtra(MSVApplication.PARCELABLE_DATA);

                try {
                    JSONObject jsonDCObject = dancerCardEvent.getJSONObject();
                    JSONObject dancerCard = jsonDCObject.getJSONObject("dancercard");

                    // handle profile
                    String facebookId = dancerCard.optString("facebookId", "");

                    // The local profile is pushed back when it disagrees with the server's
                    // facebookId. That covers a server id with no local profile, a local profile
                    // with an empty server id, or two different ids.
                    if ((facebookProfile == null && facebookId.length() > 0)
                            || (facebookProfile != null && facebookId.length() == 0)
                            || (facebookProfile != null && (!facebookProfile.getProfileId().equals(facebookId)))) {

                        JSONObject dancerCardObject = MSVFuncFactory.createUpdateDancercardObject(MSVPlayerState.this);
                        MSVGameConnection.getInstance().send(dancerCardObject);
                    }

                    parseHoroscopes(dancerCard);
                    parseHighscores(dancerCard);

                    // Each stat passes its current value as the fallback, so a missing field
                    // leaves it unchanged.
                    averageScore = tryParseInt(dancerCard, "averageScore", averageScore);
                    numTotalDances = tryParseInt(dancerCard, "totalDances", numTotalDances);
                    largestDanceRoom = tryParseInt(dancerCard, "largestDanceRoom", largestDanceRoom);
                    danceStreak = tryParseInt(dancerCard, "danceStreak", danceStreak);
                    kcalBurned = tryParseLong(dancerCard, "kcalBurned", kcalBurned);

                    // The callback reports success only after a full parse. On a JSONException it
                    // reports failure, and isDancerCardDirty stays as it was.
                    if (dancerCardUpdateCallback != null) {
                        dancerCardUpdateCallback.onDancerCardUpdated(true);
                        dancerCardUpdateCallback = null;
                    }

                    isDancerCardDirty = false;

                    // set up local notifications
                    MSVLocalNotificationManager.getInstance().setupNotifications();
                } catch (JSONException e) {
                    if (dancerCardUpdateCallback != null) {
                        dancerCardUpdateCallback.onDancerCardUpdated(false);
                        dancerCardUpdateCallback = null;
                    }
                }
            }
        }
    };

    @Override
    public void parseDancerCard(JSONObject jobj) {
        // optLong gives 0 for a missing key, and 0 never yields a valid date. Each setter
        // broadcasts when its own date is valid, and the check below broadcasts when neither is,
        // so every parse sends at least one status update.
        setTimeExpirationDate(jobj.optLong("expiration"));
        setTimeRenewalDate(jobj.optLong("renewalDate"));

        Date timeExp = getTimeExpirationDate();
        Date timeRen = getTimeRenewalDate();
        if (timeExp == null && timeRen == null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MSVApplication.getContext());
            broadcastManager.sendBroadcast(new Intent("kNotifMembershipStatusUpdated"));
        }

        super.parseDancerCard(jobj);
    }

    public interface DancerCardUpdateCallback {
        void onDancerCardUpdated(boolean success);
    }

}
