/*
 * Builds the JSON messages the client sends to the server. Each static method creates a new
 * JSONObject, sets "func" to the server call it names, and adds that call's fields, mostly from
 * its arguments. createHelloObject and createVideoRecAvailable also read the MSVPlayerState,
 * MSVOasis and MSVDanceRoom singletons. The class keeps no state between calls, so the methods can
 * be called in any order. JSONException is caught inside each method; most then return the object
 * as filled so far, while createSyncObject returns an empty object instead.
 */
package com.calranor.dance.JustDance.network;

import com.calranor.dance.JustDance.data.MSVDanceRoom;
import com.calranor.dance.JustDance.data.MSVFacebookProfile;
import com.calranor.dance.JustDance.data.MSVPlayerState;
import com.calranor.dance.JustDance.utility.Log;
import com.calranor.dance.JustDance.utility.MSVOasis;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSVFuncFactory {
	/**
	 * Used as the log tag only by the two favorite-song builders, which report a JSONException
	 * through Log.e instead of printing a stack trace.
	 */
	private static final String TAG = MSVFuncFactory.class.getName();

    /**
     * Asks the server to print text in its console. The level goes out as logLevel.intValue(), so
     * a null logLevel throws NullPointerException, which the JSONException handler does not catch.
     */
    static public JSONObject createLogObject(String logMessage, Log.LogLevel logLevel) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "printInServerConsole");
            jsonObject.put("text", logMessage);
            jsonObject.put("logLevel", logLevel.intValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

	/// Create a msv hello | hello Object
	static public JSONObject createHelloObject(int protocolVersion) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "hello");
			// The player's unique id travels under the generic "text" key, not under a key of its
			// own.
			jsonObject.put("text", MSVPlayerState.getInstance().getUniqueId());
			jsonObject.put("platform", "android");
			jsonObject.put("lang", MSVOasis.getInstance().getLanguageCode());
			jsonObject.put("protocolVersion", protocolVersion);
            // lastRoomNumber is added only when MSVDanceRoom reports a cached room; otherwise the
            // key is absent from the hello message.
            if (MSVDanceRoom.getInstance().hasCachedRoom()) {
                jsonObject.put("lastRoomNumber", MSVDanceRoom.getInstance().fetchCachedRoomNumber());
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/// Create a msv addFriends Object
	static public JSONObject createAddFriendsObject(List<String> publicIDs) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "addFriends");
			// The list is wrapped in a JSONArray, keeping its order, so the server receives an
			// "ids" array rather than a single string.
			jsonObject.put("ids", new JSONArray(publicIDs));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/// Create a msv helloRecover Object
	static public JSONObject createHelloRecoverObject(String aFacebookId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "helloRecover");
			jsonObject.put("facebookId", aFacebookId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	// Create a msv addFacebookFriends Object
	static public JSONObject createAddFacebookFriends(List<String> facebookIds) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "addFacebookFriends");
			// Same shape as the addFriends message, but the "ids" array holds Facebook ids instead
			// of public ids.
			jsonObject.put("ids", new JSONArray(facebookIds));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	// Create a msv getFriend Object
	static public JSONObject createGetFriendsObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "getFriends");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	// Create a msv UpdateDancercard Object
	static public JSONObject createUpdateDancercardObject(MSVPlayerState aPlayerState) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "updateDancercard");
			// The Facebook image URL is used only when the player has both a profile and the
			// Facebook-avatar choice. Any other case sends the avatar number as a string, so
			// avatar 3 goes out as "3".
			if (aPlayerState.hasFacebookProfile() && aPlayerState.hasFacebookAvatar()) {
				String avatarUrl = MSVFacebookProfile.profileImageUrl(aPlayerState.getFacebookProfile().getProfileId());
				jsonObject.put("avatar", avatarUrl);
			} else {
				jsonObject.put("avatar", String.valueOf(aPlayerState.getAvatarNumber()));
			}
			jsonObject.put("pName", aPlayerState.getPlayerName());
			// toUpperCase() without arguments uses the device's default locale. A null country
			// throws NullPointerException, which the JSONException handler does not catch.
			jsonObject.put("country", aPlayerState.getCountry().toUpperCase());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * Adds a song to the player's favorites. createRemoveFavoriteObject below builds the matching
	 * removal message with the same "song" key.
	 */
	public static JSONObject createAddFavoriteObject(String songIdent) {
		JSONObject object = new JSONObject();
		try {
			object.put("func", "addSongToFavorites");
			object.put("song", songIdent);
		} catch (JSONException e) {
			Log.e(TAG, "Error: " + e);
		}

		return object;
	}

	public static JSONObject createRemoveFavoriteObject(String songIdent) {
		JSONObject object = new JSONObject();
		try {
			object.put("func", "removeSongFromFavorites");
			object.put("song", songIdent);
		} catch (JSONException e) {
			Log.e(TAG, "Error: " + e);
		}

		return object;
	}

	// Create a msv sync Object from the received sync data
	static public JSONObject createSyncObject(JSONObject jsonObject) {

		// A single timestamp is taken once, so the "r" and "t" fields are guaranteed to carry the
		// same millisecond value.
		long currentTime = System.currentTimeMillis();
		JSONObject syncObject = null;
		try {
			// Works on the nested "sync" object of the received message, not on a copy. The keys
			// added below therefore also appear inside the caller's jsonObject, and that nested
			// object is what gets sent back.
			syncObject = jsonObject.getJSONObject("sync");
			// Example: if the clock reads 1000, both "r" and "t" become 1000, and any other fields
			// the server placed in "sync" are returned unchanged.
			syncObject.put("r", currentTime);
			syncObject.put("t", currentTime);
			syncObject.put("func", "sync");
            Log.i("NET", syncObject.toString());
            Log.i("NET", Long.toString(currentTime));
		} catch (JSONException e) {
			e.printStackTrace();
            Log.i("NET", String.valueOf(currentTime));
			// Reached when "sync" is missing or is not an object. The result is an empty object
			// with no "func" key, so any fields stamped before the failure are discarded.
			syncObject = new JSONObject();
		}
		return syncObject;
	}

	// Create a msv Join Object *
	static public JSONObject createJoinObject(long roomNumber, String playerName) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "joinRoom");
			// The room number is stored as a long under "roomID", the same key used by
			// checkRoomController and getRoomStartTime.
			jsonObject.put("roomID", roomNumber);
			jsonObject.put("pName", playerName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	// Create a msv leaveRoom Object
	static public JSONObject createLeaveRoomObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "leaveRoom");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	// Create a msv checkRoomController Object
	static public JSONObject createCheckRoomController(long roomNumber) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "checkRoomController");
			jsonObject.put("roomID", roomNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	// Create msv NavRest
	static public JSONObject createNavRestAtSong(String songIdent, String categoryIdent) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "navRest");
            jsonObject.put("song", songIdent);
			jsonObject.put("category", categoryIdent);
            // The sender is always the fixed string "app", whatever the caller passes.
            jsonObject.put("sender", "app");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

    static public JSONObject createSongLaunchObject(String songIdent) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "songLaunch");
            jsonObject.put("song", songIdent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /// Create msv broadcastCountdownStarted
    static public JSONObject createBroadcastCountdownObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "broadcastCountdownStarted");
            // The timestamp is the device's epoch-millisecond clock at the moment the message is
            // built, not when it is sent.
            jsonObject.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
	
	// Create msv selectSong
	static public JSONObject createSelectSongObject(String songIdent, boolean ghostEnabled) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "selectSong");
			jsonObject.put("song", songIdent);
			// Stored as a JSON boolean, not as a string.
			jsonObject.put("ghostEnabled", ghostEnabled);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}	
	
	// Create msv VirtualPurchase
	static public JSONObject createVirtualPurchase(String aTradeID) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "virtualPurchase");
            jsonObject.put("trade", aTradeID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	// Create msv NavContinue
	static public JSONObject createNavContinueObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "navContinue");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	// Create msv NavContinue
	static public JSONObject createNavContinueObject(String aCategoryID, String aSongIdentifier) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "navContinue");
			jsonObject.put("song", aSongIdentifier);
			jsonObject.put("category", aCategoryID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	// Create msv StopSong
	static public JSONObject createStopSongObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "stopSong");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}	
	
	// Create msv DeselectSong
	static public JSONObject createDeselectSongObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "deselectSong");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	// Create msv PlayerScore
	static public JSONObject createPlayerScoreObject(int totalScore, int atMoveNumber, String currentRating, int srvSongNumber) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "playerScoredPhone");
			jsonObject.put("totalScore", totalScore);	
			jsonObject.put("moveNr", atMoveNumber);
			jsonObject.put("rating", currentRating);
			jsonObject.put("songNr", srvSongNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	// Create msv PlayerEndScore
	static public JSONObject createPlayerEndScoreObject(int totalScore, String horoscopeRating, int srvSongNumber, int kcalBurned) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "playerEndScore");
			jsonObject.put("totalScore", totalScore);
			jsonObject.put("horoscope", horoscopeRating);	
			jsonObject.put("songNr", srvSongNumber);
			jsonObject.put("kcalBurned", kcalBurned);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	// Create msv Select Coach
	static public JSONObject createSelectCoachObject(int coach) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "selectCoach");
			jsonObject.put("coach", coach);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/** Create getDancerCard
	 */
	static public JSONObject createGetDancerCardObject(String aPublicID) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "getDancerCard");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}	
	
	// Create Validate purchase
	static public JSONObject createValidatePurchaseObject(String aPackageName, String aProductID, String aPurchaseToken, String aPurchaseType, String aPurchaseData, String aSignature) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "validatePurchaseGoogleV2");
			jsonObject.put("packageName", aPackageName);
			jsonObject.put("productId", aProductID);
			jsonObject.put("token", aPurchaseToken);
			jsonObject.put("itemType", aPurchaseType);
			jsonObject.put("receipt", aPurchaseData);
			jsonObject.put("signature", aSignature);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
	/// Create get global Scores
	static public JSONObject createGetScorePageObject(int aIndex, int anNrEntries) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "getScorePage");
			jsonObject.put("index", aIndex);
			jsonObject.put("entries", anNrEntries);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

    // Create get high scores of friends for songs
    public static JSONObject createGetFriendsHighscoresForSongs(ArrayList<String> songIdents, ArrayList<String> aPublicIDs, int aiRequestId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "getHighscores");
            jsonObject.put("songs", new JSONArray(songIdents));
            jsonObject.put("publicIDs", new JSONArray(aPublicIDs));
            jsonObject.put("requestId", aiRequestId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The ids passed in are sent under "publicIDs", the same key the highscore request uses.
     */
    public static JSONObject createGetAvatars(ArrayList<String> aDeviceIDs) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "getAvatars");
            jsonObject.put("publicIDs", new JSONArray(aDeviceIDs));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

	// Create Data Notify
	static public JSONObject createNotifyData(String aDataType) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "notifyData");
			jsonObject.put("type", aDataType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

    /**
     * Reuses the one-argument builder, then adds "number". If that put fails, the message still
     * goes out with only "func" and "type".
     */
    public static JSONObject createNotifyData(String aDataType, int anIdent) {
        JSONObject jsonObject = createNotifyData(aDataType);
        try {
            jsonObject.put("number", anIdent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

	public static JSONObject createGetFriendDancerCard(String publicID) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("func", "getFriendDancerCard");
			jsonObject.put("publicID", publicID);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

    public static JSONObject createGetVideoRecStatus() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "getVideoRecStatus");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject createVideoRecDone() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "videoRecDone");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject createVideoRecAvailable(String aURL, String aThumbURL) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "videoRecAvailable");
            jsonObject.put("videoUrl", aURL);
            jsonObject.put("thumbUrl", aThumbURL);

			MSVPlayerState state = MSVPlayerState.getInstance();
			final String avatarString;
			// Three cases decide the avatar. A Facebook avatar with a profile sends the image URL;
			// a Facebook avatar without a profile sends "0"; otherwise the avatar number is sent
			// as text. In the middle case this differs from createUpdateDancercardObject, which
			// would send the avatar number.
			if (state.hasFacebookAvatar()) {
				if (state.hasFacebookProfile()) {
					avatarString = MSVFacebookProfile.profileImageUrl(state.getFacebookProfile().getProfileId());
				} else {
					// Facebook avatar chosen but no profile available
					avatarString = "0";
				}
			} else {
				avatarString = Integer.toString(state.getAvatarNumber());
			}
			// Player name
			jsonObject.put("name", state.getPlayerName());
			// Avatar
			jsonObject.put("avatar", avatarString);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * The room number goes out as a long under "roomID".
     */
    public static JSONObject createGetRoomStartTime(long aRoomNr) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "getRoomStartTime");
            jsonObject.put("roomID", aRoomNr);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject createGetRoomUserAgent() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "getRoomUserAgent");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject createGetDaysSinceSongIsFree(String aSongIdent) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "getDaysSinceSongIsFree");
            jsonObject.put("song", aSongIdent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject createSongSelection() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "songSelection");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static JSONObject createUnlockCoke() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "unlockCoke");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    // Creates a challenge
    public static JSONObject createChallenge(String songIdent, int score, String challenged, String challenger, JSONArray ghostSerialized) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "createChallenge");
            jsonObject.put("song", songIdent);
            jsonObject.put("score", score);
            jsonObject.put("challenged", challenged);
            jsonObject.put("challenger", challenger);
            // With org.json, putting a null value removes the key. A null ghost array, or any null
            // string above, is therefore omitted instead of being sent as JSON null.
            jsonObject.put("ghost", ghostSerialized);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Reports a finished challenge; only the challenger is named, unlike createChallenge, which
     * names both sides.
     */
    public static JSONObject createChallengeCompleted(String songIdent, int score, String challenger) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "completeChallenge");
            jsonObject.put("song", songIdent);
            jsonObject.put("score", score);
            jsonObject.put("challenger", challenger);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Identifies the declined challenge by the pair of song and challenger.
     */
    public static JSONObject createDeclineChallengeObjectWithSong(String songIdent, String challenger) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "declineChallenge");
            jsonObject.put("song", songIdent);
            jsonObject.put("challenger", challenger);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONObject createGetChallenges() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "getChallenges");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * The boolean is stored under "ghostsDisabled", which is spelled differently from the
     * parameter name.
     */
    public static JSONObject createDiscardGhosts(String aSongIdent, boolean aGhostsDisable) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "discardGhosts");
            jsonObject.put("song", aSongIdent);
            jsonObject.put("ghostsDisabled", aGhostsDisable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONObject createFindRoom() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "findRoom");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * A reply with only "func" set to "pong", and no echoed payload.
     */
    public static JSONObject createPingResponse() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "pong");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONObject createGetPreviewVideo(String aSongIdent) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("func", "getPreviewVideo");
            jsonObject.put("song", aSongIdent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

	/**
	 * Carries only the "func" field; createGearDisonnected below sends the matching
	 * "gearDisconnected" call.
	 */
	public static JSONObject createGearConnected() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "gearConnected");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	public static JSONObject createGearDisonnected() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("func", "gearDisconnected");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
