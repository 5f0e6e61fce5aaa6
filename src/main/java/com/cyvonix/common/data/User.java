/*
 * A user account parsed from JSON: names, avatar, following count, subscription state, trial and
 * complimentary end dates, library version and whether a mobile trial is offered.
 * buildModelFromJSON fills every field from the JSON, substituting defaults where keys are
 * optional, and keeps the original object for getJSONObject. The library collection is not parsed;
 * it is created on first request and tied to this user.
 */
package com.cyvonix.common.data;

import com.cyvonix.common.subscription.CarrierSubscription;
import com.cyvonix.common.utils.DateParser;
import com.cyvonix.common.utils.Log;

import java.util.Date;

import rdio.org.json.me.JSONObject;

/**
 * Represents a user
 */
public class User extends ObjectModel {
    /**
     * Levels for the effective subscription; the billed levels below use the same numbers, so the
     * two can be compared directly.
     */
    public static final int RDIO_SUBSCRIPTION_NONE = 0;
    public static final int RDIO_SUBSCRIPTION_WEB = 1;
    public static final int RDIO_SUBSCRIPTION_UNLIMITED = 2;

    public static final int RDIO_BILLED_SUBSCRIPTION_NONE = 0;
    public static final int RDIO_BILLED_SUBSCRIPTION_WEB = 1;
    public static final int RDIO_BILLED_SUBSCRIPTION_UNLIMITED = 2;

    private static final String TAG = "User";

    private String firstName;
    private String lastName;
    
    // URL of the avatar image
    private String iconURL;
    private String email;
    private String gender;
    private String startTrialMsg;
    private String trialDoneMsg;
    private int followingCount;
    private int effectiveSubscriptionType;
    private int billedSubscriptionType;
    private Date trialEndDate;
    private Date compEndDate;
    private LibraryCollection collection;
    private int libraryVersion;
    private boolean canGetMobileTrial;
    private int subscriptionProvider;
    /**
     * The JSON this user was built from, returned as is by getJSONObject.
     */
    private JSONObject object;
    
    public User(JSONObject json) {
        super(json);
    }

    protected void buildModelFromJSON(JSONObject json) throws Exception {
        object = json;
        // These four keys are required, since JSONObject.getX throws on a missing key and fails
        // the build.
        firstName = json.getString("firstName");
        lastName = json.getString("lastName");
        iconURL = json.getString("icon");
        id = json.getLong("id");

        if (json.has("followingCount")) {
            followingCount = json.getInt("followingCount");
        } else {
            // -1 marks an unknown count, distinct from a real 0.
            followingCount = -1;
        }

        // optString yields "" when gender is absent, so gender is never null after a build.
        gender = json.optString("gender");
        startTrialMsg = "";
        if (json.has("startTrialMessage")) {
            startTrialMsg = json.getString("startTrialMessage");
        } else {
            startTrialMsg = "";
        }

        if (json.has("trialDoneMessage")) {
            trialDoneMsg = json.getString("trialDoneMessage");
        } else {
            trialDoneMsg = "";
        }

        if (json.has("subscriptionType")) {
            effectiveSubscriptionType = json.getInt("subscriptionType");
        } else {
            //default to having a subscription
            effectiveSubscriptionType = RDIO_SUBSCRIPTION_UNLIMITED;
        }

        // The value kept comes from this key alone; when it is absent the user is treated as
        // UNLIMITED (2).
        if (json.has("effectiveSubscriptionType")) {
            effectiveSubscriptionType = json.getInt("effectiveSubscriptionType");
        } else {
            //default to having a subscription
            effectiveSubscriptionType = RDIO_SUBSCRIPTION_UNLIMITED;
        }

        if (json.has("billedSubscriptionType")) {
            billedSubscriptionType = json.getInt("billedSubscriptionType");
        } else {
            // Without its own key, the billed level mirrors the effective level.
            billedSubscriptionType = effectiveSubscriptionType;
        }

        if (json.has("subscription_provider")) {
            subscriptionProvider = json.getInt("subscription_provider");
        } else {
            subscriptionProvider = CarrierSubscription.SUBSCRIPTION_PROVIDER_RDIO;
        }

        if (json.has("trialEndDate")) {
            String trialEndString = json.getString("trialEndDate");
            // DateParser.parseHttpDate turns the date text into milliseconds for the Date; a null
            // end date means there is no trial or complimentary period.
            trialEndDate = new Date(DateParser.parseHttpDate(trialEndString));
        } else {
            trialEndDate = null;
        }

        if (json.has("compEndDate")) {
            String compEndString = json.getString("compEndDate");
            compEndDate = new Date(DateParser.parseHttpDate(compEndString));
        } else {
            compEndDate = null;
        }

        if (json.has("libraryVersion")) {
            libraryVersion = json.getInt("libraryVersion");
        } else {
            // Without the key, libraryVersion keeps its previous value (0 on a first build) and
            // only a warning is logged.
            Log.warning(TAG, "User object has no library version? May be old data");
        }

        if (json.has("canGetMobileTrial")) {
            canGetMobileTrial = json.getBoolean("canGetMobileTrial");
        } else {
            canGetMobileTrial = false;
        }

        // A user with no subscription, no trial end date and no mobile trial is still accepted;
        // the inconsistency is only logged.
        if (effectiveSubscriptionType == RDIO_SUBSCRIPTION_NONE &&
            trialEndDate == null &&
            !canGetMobileTrial) {

            Log.warning(TAG, "No subscription, no trial end date, and not free limited.  This should never happen");            
        }
    }

    /**
     * A null trial end date never counts as expired; otherwise expiry is a strict comparison with
     * the current time.
     */
    public boolean isTrialExpired() {
        boolean expired = false;

        if (trialEndDate != null && trialEndDate.getTime() < System.currentTimeMillis()) {
            expired = true;
        }
        
        return expired;
    }

    public int getCollectionVersion() {
        return libraryVersion;
    }

    public boolean canGetMobileTrial() {
        return canGetMobileTrial;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * The names are joined with one space, and a null part shows as "null".
     */
    public String getName() {
        return firstName + " " + lastName;
    }

    public String getIconURL() {
        return iconURL;
    }

    public String getGender() {
        return gender;
    }

    public String getStartTrialMsg() {
        return startTrialMsg;
    }

    public String getTrialDoneMsg() {
        return trialDoneMsg;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    /**
     * Created lazily for this user on the first call, then reused until setCollection replaces it.
     */
    public LibraryCollection getCollection() {
        if (collection == null) {
            collection = new LibraryCollection(this);
        }

        return collection;
    }

    public void setCollection(LibraryCollection collection) {
        this.collection = collection;
    }

    public Date getTrialEndDate() {
        return trialEndDate;
    }

    public Date getCompEndDate() {
        return compEndDate;
    }

    public int getSubscriptionType() {
        return effectiveSubscriptionType;
    }

    public int getBilledSubscriptionType() {
        return billedSubscriptionType;
    }

    public int getSubscriptionProvider() {
        return subscriptionProvider;
    }

    public JSONObject getJSONObject() {
        return object;
    }
}
