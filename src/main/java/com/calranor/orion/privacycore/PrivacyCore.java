package com.calranor.orion.privacycore;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.calranor.orion.privacycore.data.DefaultRulesProvider;
import com.calranor.orion.privacycore.data.PrivacyRules;
import com.calranor.orion.privacycore.houston.EncryptionHelper;
import com.calranor.orion.privacycore.logger.Logger;
import com.calranor.orion.privacycore.network.NetworkRequest;
import com.calranor.orion.privacycore.network.NetworkRequestEvents;
import com.calranor.orion.privacycore.privacy.GoogleAdvertising;
import com.calranor.orion.privacycore.rules.LegalRulesResolver;
import com.calranor.orion.privacycore.rules.PrivacyRulesParser;
import com.calranor.orion.privacycore.storage.KeyValueStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

// Manager class for the privacy SDK. This class handles the initialization, event processing, and user interactions
// for the privacy module
public class PrivacyCore
{
	//
	// Declarations
	//

	// Activity
	private final Activity mainActivity;

	// Events
	private final PrivacyCoreEvents privacyCoreEvents;

	// Default server
	private String customServerUrl;

	// Product and Key
	private String product;
	private String key;
	private int timeoutInSeconds;
	private String mockLocation;
	private boolean offlineMode;

	// KeyValueStore
	private final KeyValueStore keyValueStore;

	// Current Rules
	private PrivacyRules rules;

	// LegalRules Resolver
	private LegalRulesResolver resolver;

	//
	// Constructors
	//

	// Constructor for the Privacy Manager class
	// If privacyCoreEvents is null, the events are forwarded to the native callbacks
	public PrivacyCore(Activity activity, PrivacyCoreEvents privacyCoreEvents, boolean enableDebug)
	{
		// Initialize everything
		this.mainActivity = activity;
		// With no listener supplied, every event is forwarded to the static native callbacks
		// declared below.
		this.privacyCoreEvents = (privacyCoreEvents != null) ? privacyCoreEvents : createPrivacyCoreEventsForNative();
		Logger.EnableDebug = enableDebug;

		// Storage
		keyValueStore = new KeyValueStore(activity, "PrivacyManager");
		// The store is loaded here so that location, rules, age and flags can be read before any
		// network response arrives.
		keyValueStore.Load();
	}

	//
	// Private APIs
	//

	// Get the device locale
	private String GetDeviceLocale()
	{
		// Get the device region
		return mainActivity.getResources().getConfiguration().getLocales().get(0).getCountry();
	}

	// Get the user location
	private void GetLocation()
	{
		// If we have a mock location, use it
		if (mockLocation != null && !mockLocation.isEmpty())
		{
			// A mock location skips both the cache and the network. GetUserRegion also returns it
			// in place of the stored value.
			OnLocationReceived();
			return;
		}

		// Else, if we already have a location, use it
		String cachedLocation = keyValueStore.GetString("UserLocation", "");
		// Once a location has been stored it is reused, so the location service is queried only
		// until the first response is saved.
		if (!cachedLocation.isEmpty())
		{
			// At this point, we're ready to query the legal rules
			OnLocationReceived();
			return;
		}

		// Then, try to get the location, from the network
		String locationUrl = "https://location.service.example";
		// This request uses the timeout from Initialize and sends no headers or body.
		NetworkRequest.ExecuteRequest(locationUrl, "GET", new NetworkRequestEvents()
		{
			@Override
			public void OnResponseReceived(long nativePrivacyManager, long tokenInstance, int responseCode, String responseBody, String[] responseHeaders)
			{
				// Try to get the location
				String location = "";
				boolean shouldUseAgeRange = false;
				if (responseCode == 200)
				{
					// Headers arrive as flat name/value pairs. Stopping at length - 1 ignores a
					// trailing name that has no value.
					for (int i = 0; i < responseHeaders.length - 1; i += 2)
					{
						// Header names are matched case-insensitively. The age gate flag is true
						// only when its value is "1".
						if (responseHeaders[i].equalsIgnoreCase("ubisoft-zone"))
							location = responseHeaders[i + 1];
						else if (responseHeaders[i].equalsIgnoreCase("use-1stparty-agegate"))
							shouldUseAgeRange = responseHeaders[i + 1].equalsIgnoreCase("1");
					}
				}

				// If the location is empty, try to get it from elsewhere
				if (location.isEmpty())
					location = GetSimLocale();
				// Fallback order is the response header, then the SIM country, then the device
				// country, then "XX". This means a non-empty location is always stored.
				if (location.isEmpty())
					location = GetDeviceLocale();
				if (location.isEmpty())
					location = "XX";

				// Store the location
				keyValueStore.SetString("UserLocation", location);
				keyValueStore.SetBoolean("ShouldUseAgeRange", shouldUseAgeRange);
				// A location is saved even when the request fails, so later launches skip the
				// network and reuse the fallback.
				keyValueStore.Save();

				// Then, get the privacy rules
				OnLocationReceived();
			}
		}, new String[0], timeoutInSeconds, null);
	}

	// Get the sim location
	private String GetSimLocale()
	{
		// Get the sim region
		TelephonyManager tm = (TelephonyManager) mainActivity.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM code is a lowercase ISO country code. GetUserRegulation upper-cases the region
		// before looking it up.
		return tm.getSimCountryIso();
	}

	// Private API to get privacy rules
	private void GetRules()
	{
		// Check if we use offline mode
		if (offlineMode)
		{
			// Offline mode always uses the bundled rules for the key, ignoring both cached rules
			// and the server.
			String rulesJson = DefaultRulesProvider.GetRules(mainActivity.getApplicationContext(), key);
			OnRulesReceived(rulesJson, "");
			return;
		}

		// Then, check if we already have rules
		String cachedRules = keyValueStore.GetString("PrivacyRules", "");
		// Cached rules win. They are written only after a 200 response with a non-empty body, so a
		// failed fetch is never cached.
		if (!cachedRules.isEmpty())
		{
			// If we have rules, use them
			OnRulesReceived(cachedRules, "");
			return;
		}

		// Then, try to get the rules, from the network
		String privacyRuleUrl = customServerUrl + "/public/get?product=" + product + "&key=" + key;
		Logger.logInfo("PrivacyRuleUrl: " + privacyRuleUrl);
		NetworkRequest.ExecuteRequest(privacyRuleUrl, "GET", new NetworkRequestEvents()
		{
			@Override
			public void OnResponseReceived(long nativePrivacyManager, long tokenInstance, int responseCode, String responseBody, String[] responseHeaders)
			{
				// Try to get the rules
				Logger.logInfo("GetRules: " + responseBody);
				// On any non-200 response the bundled rules are used. The body is passed as the
				// message so OnInitialized can report the failure.
				if (responseCode != 200)
				{
					// Fall back to the default rules, passing the response as the error
                    OnRulesReceived(DefaultRulesProvider.GetRules(mainActivity.getApplicationContext(), key), responseBody);
                    return;
				}

				// Parse and store the rules
				if (!responseBody.isEmpty()) {
					keyValueStore.SetString("PrivacyRules", responseBody);
					keyValueStore.Save();
				}
				// An empty body leaves the previously parsed rules in place, or uses the bundled
				// rules when none are loaded yet.
				OnRulesReceived((responseBody.isEmpty() && rules == null) ? DefaultRulesProvider.GetRules(mainActivity.getApplicationContext(), key) : responseBody, "");
			}
		}, new String[0], timeoutInSeconds, null);
	}

	// Get the privacy resolver
	private LegalRulesResolver GetResolver()
	{
		// The resolver is built once from the current rules, regulation and age, then reused until
		// SetUserAge clears it.
		if (resolver == null)
		{
			String legalRegulation = GetUserRegulation();
			int userAge = GetUserAge();
			resolver = new LegalRulesResolver(rules, legalRegulation, userAge);
		}
		return resolver;
	}

	// Wake up when the location is received
	private void OnLocationReceived()
	{
		// Rules are always fetched after the location, so the region reported by OnInitialized
		// reflects the final stored location.
		GetRules();
	}

	// Wake up when the privacy rules are received
	private void OnRulesReceived(String rulesJson, String message)
	{
		// Parse the rules
		Logger.logInfo("OnRulesReceived: " + rulesJson + " Error: " + message);
		// A null or empty JSON string keeps the current rules unchanged.
		if (rulesJson != null && !rulesJson.isEmpty()) {
			PrivacyRulesParser privacyRulesParser = new PrivacyRulesParser(rulesJson);
			rules = privacyRulesParser.ParsePrivacyRules();
		}

		// Get the region
		String region = GetUserRegion();

		// Call the initialized callback
		privacyCoreEvents.OnInitialized(region, message);
	}

	//
	// Private APIs - Houston Account stuff
	//

	private void RequestDeleteAccountInternal(int houstonEnvInt,
										  String houstonAppId,
										  String npToken,
										  String locale,
										  String ubiProductId,
										  boolean isProductionGame,
										  String localSafeword,
										  HashMap<String, String> productTraits,
										  String houstonLocale,
										  String advertisingId)
	{
		// Log the request
		Logger.logInfo("RequestDeleteAccount called");

		try
		{
			// Get the current rfc7231 date and time
			long apiNow = System.currentTimeMillis() / 1000; // Send the current unix date time to houston
			String rfc7231DateTime = EncryptionHelper.ConvertToRfc7231(apiNow);
			Logger.logInfo("RequestDeleteAccount rfcDateTime = " + rfc7231DateTime);

			// Flatten the product traits into key/value pairs
			String[] productTraitsArray = new String[productTraits.size() * 2];
			Iterator<Map.Entry<String, String>> iterator = productTraits.entrySet().iterator();
			int index = 0;
			while (iterator.hasNext())
			{
				Map.Entry<String, String> entry = iterator.next();
				productTraitsArray[index] = entry.getKey();
				productTraitsArray[index + 1] = entry.getValue();
				index += 2;
			}

			// Create the json payload
			String houstonRequestPayload = EncryptionHelper.CreateHoustonDeleteAccountRequestPayload(houstonEnvInt, houstonAppId, apiNow, npToken, locale, ubiProductId, isProductionGame, localSafeword, productTraitsArray, houstonLocale, advertisingId);
			Logger.logInfo("RequestDeleteAccount payload = " + houstonRequestPayload);

			// Create the headers
			String[] requestHeaders = new String[]{
					"Content-Type", "application/json",
					"User-Agent", "com.calranor.orion",
					"date", rfc7231DateTime
			};

			// Make the request
			String url = "https://account.service.example/accounts/delete";
			// Account requests use a fixed 10-second timeout rather than the timeout from
			// Initialize.
			NetworkRequest.ExecuteRequest(url, "POST", new NetworkRequestEvents()
			{
				@Override
				public void OnResponseReceived(long nativePrivacyManager, long tokenInstance, int responseCode, String responseBody, String[] responseHeaders)
				{
					// Get the result
					Logger.logInfo("RequestDeleteAccount OnResponseReceived = " + responseBody);
					privacyCoreEvents.OnDeleteAccountRequested(responseBody, responseCode);

				}
			}, requestHeaders, 10, houstonRequestPayload);
		}
		catch (Exception e)
		{
			// Any failure while building the request is rethrown unchecked, and no event is fired
			// for it.
			throw new RuntimeException(e);
		}

	}

	// Creating the Events for the Native callbacks
	private PrivacyCoreEvents createPrivacyCoreEventsForNative()
	{
		return new PrivacyCoreEvents()
		{
			@Override
			public void OnInitialized(String region, String message)
			{
				OnNativeInitialized(region, message);
			}

			@Override
			public void OnConsentCheckReceived(String message, int responseCode)
			{
				OnNativeConsentCheckReceived(message, responseCode);
			}

			@Override
			public void OnAccountRegistered(String message, int responseCode)
			{
				OnNativeAccountRegistered(message, responseCode);
			}

			@Override
			public void OnDeleteAccountRequested(String message, int responseCode)
			{
				OnNativeDeleteAccountRequested(message, responseCode);
			}

			@Override
			public void OnDeleteAccountCancelled(String message, int responseCode)
			{
				OnNativeDeleteAccountCancelled(message, responseCode);
			}
		};
	}

	public native static void OnNativeInitialized(String region, String message);
	public native static void OnNativeConsentCheckReceived(String message, int responseCode);
	public native static void OnNativeAccountRegistered(String message, int responseCode);
	public native static void OnNativeDeleteAccountRequested(String message, int responseCode);
	public native static void OnNativeDeleteAccountCancelled(String message, int responseCode);

	//
	// Public APIs
	//

	public int GetAgeFrom()
	{
		// The first call to any resolver-based getter builds the resolver from whatever rules are
		// loaded at that moment.
		LegalRulesResolver resolver = GetResolver();
		return resolver.getAgeFrom();
	}

	public int GetAgeTo()
	{
		LegalRulesResolver resolver = GetResolver();
		return resolver.getAgeTo();
	}

	public boolean GetAgeGateCompleted()
	{
		// The default of -1 and a stored 0 both count as not completed. Only a positive age counts
		// as completed.
		int userAge = keyValueStore.GetInt("UserAge", -1);
		return userAge > 0;
	}

	public int GetUserAge()
	{
		// This default is 0, unlike the -1 that GetAgeGateCompleted uses for the same key.
		return keyValueStore.GetInt("UserAge", 0);
	}

	public void SetUserAge(int age)
	{
		// Setting the age also stamps the registration time and clears the consent-age flag.
		keyValueStore.SetInt("UserAge", age);
		long currentTime = System.currentTimeMillis();
		keyValueStore.SetLong("UserRegistrationDate", currentTime);
		keyValueStore.SetBoolean("UserPassedConsentAge", false);
		keyValueStore.Save();
		// Dropping the resolver makes age-dependent answers recompute with the new age.
		resolver = null; // Force re-resolve on next access
	}

	public boolean GetPrivacyFlowCompleted()
	{
		return keyValueStore.GetBoolean("PrivacyFlowCompleted", false);
	}

	public void SetPrivacyFlowCompleted(boolean privacyFlow)
	{
		// On completion the highest rules version seen is kept. For example, stored 3 and current
		// 2 keep 3; with no rules and nothing stored, -1 is written. Otherwise the store is Reset
		// before the flag is written, so the false value is set after the reset.
		if (privacyFlow) {
			// Get the local rules version
			int localRulesVersion = keyValueStore.GetInt("LegalRulesVersion", -1);

			// Keep the highest of the current and the stored rules version
			int rulesVersion = (rules != null) ? rules.Version : -1;
			rulesVersion = Math.max(rulesVersion, localRulesVersion);
			keyValueStore.SetInt("LegalRulesVersion", rulesVersion);
		}
		else
		{
			keyValueStore.Reset();
			resolver = null; // Force re-resolve on next access
		}

		// Store the privacy flow state in the key value store
		keyValueStore.SetBoolean("PrivacyFlowCompleted", privacyFlow);
		keyValueStore.Save();
	}

	public boolean ShouldUseAgeRange()
	{
		boolean shouldUseAgeRange = keyValueStore.GetBoolean("ShouldUseAgeRange", false);
		return shouldUseAgeRange;
	}

	public String GetUserRegulation()
	{
		String region = GetUserRegion().toUpperCase();
		// Regions missing from the territory map, or having no rules at all, map to the "WW"
		// regulation.
		return (rules != null && rules.Territories.containsKey(region)) ? rules.Territories.get(region) : "WW";
	}

	public boolean GetIsChangeAllowed()
	{
		LegalRulesResolver resolver = GetResolver();
		return resolver.getIsChangeAllowed();
	}

	public boolean GetIsAnalyticsAllowed()
	{
		LegalRulesResolver resolver = GetResolver();
		return resolver.getIsAnalyticsAllowed();
	}

	public boolean GetIsMarketingAllowed()
	{
		LegalRulesResolver resolver = GetResolver();
		return resolver.getIsMarketingAllowed();
	}

	public boolean GetIsConsent()
	{
		LegalRulesResolver resolver = GetResolver();
		return resolver.getIsConsent();
	}


	public String[] GetAnalyticsRules()
	{
		// Only checkboxes that also appear in the resolver's allowed features are returned,
		// keeping the order the rules list them in.
		List<String> analyticsCheckboxes = new ArrayList<String>(rules.AnalyticsCheckboxes);
		analyticsCheckboxes.retainAll(GetResolver().getFeaturesAllowed());
		return analyticsCheckboxes.toArray(new String[0]);
	}

	public String[] GetMarketingRules()
	{
		List<String> analyticsCheckboxes = new ArrayList<String>(rules.MarketingCheckboxes);
		analyticsCheckboxes.retainAll(GetResolver().getFeaturesAllowed());
		return analyticsCheckboxes.toArray(new String[0]);
	}

	public String[] GetFeaturesAllowed()
	{
		LegalRulesResolver resolver = GetResolver();
		return resolver.getFeaturesAllowed().toArray(new String[0]);
	}

	public int GetCheckboxStatus(int checkboxType)
	{
		// Type 0 selects marketing; any other value selects analytics. -1 means no status has been
		// stored.
		String key = (checkboxType == 0) ? "CheckboxStatus_MarketingTracking" : "CheckboxStatus_AnalyticsTracking";
		return keyValueStore.GetInt(key, -1);
	}

	public void SetCheckboxStatus(int checkboxType, int status) {
		String key = (checkboxType == 0) ? "CheckboxStatus_MarketingTracking" : "CheckboxStatus_AnalyticsTracking";
		keyValueStore.SetInt(key, status);
		keyValueStore.Save();
	}


	public int GetAppTrackingTransparencyTrigger()
	{
		return rules.ATTTrigger;
	}

	public String GetDeviceLanguage()
	{
		// Get the device language
		return Locale.getDefault().getLanguage().toUpperCase();
	}

	public String GetUserRegion()
	{
		// If we have a mock location, return it
		if (mockLocation != null && !mockLocation.isEmpty())
			return mockLocation;

		// Return the user location
		return keyValueStore.GetString("UserLocation", "");
	}

	private String GetTranslation(String languageKey, String translationKey)
	{
		// Language keys are lower-cased so "EN" matches "en". Translation keys are matched
		// exactly.
		languageKey = languageKey.toLowerCase();
		Logger.logInfo("GetTranslation.languageKey: " + languageKey + " translationKey: " + translationKey);

		// Return the translation
		if (rules != null && rules.Translations.containsKey(languageKey)) {
			HashMap<String, String> translations = rules.Translations.get(languageKey);
			if (translations != null && translations.containsKey(translationKey)) {
				String translation = translations.get(translationKey);
				Logger.logInfo("GetTranslation.translation: " + translation);
				return translation;
			}
		}
		return "";
	}

	/**
	 * Lookup order is language-region, then language, then "en". For example, ("fr", "CA", k)
	 * tries "fr-ca", then "fr", then "en". The result is an empty string when none match.
	 */
	public String GetTranslation(String languageKey, String regionKey, String translationKey)
	{
		// Get the translation
		String translation = "";
		if (regionKey != null && !regionKey.isEmpty())
			translation = GetTranslation(languageKey + "-" + regionKey, translationKey);
		if (translation.isEmpty())
			translation = GetTranslation(languageKey, translationKey);
		if (translation.isEmpty())
			translation = GetTranslation("en", translationKey);
		return translation;
	}

	public String GetLegalUrl(String legalUrlKey)
	{
		Logger.logInfo("GetLegalUrl.legalUrlName: " + legalUrlKey);

		// Return the legal url
		if (rules != null && rules.LegalUrls.containsKey(legalUrlKey)) {
			return rules.LegalUrls.get(legalUrlKey);
		}
		return "";
	}

	public void Initialize(String product, String key, int timeoutInSeconds, String customServerUrl, String mockLocation, boolean offlineMode)
	{
		Logger.logInfo("Initialize: product=" + product + " key=" + key + " timeoutInSeconds=" + timeoutInSeconds + " customServerUrl=" + customServerUrl + " mockLocation=" + mockLocation + " offlineMode=" + offlineMode);

		// Using default values
		this.product = (product == null || product.isEmpty()) ? "com.calranor" : product;
		// Null or empty product, key and server URL fall back to built-in defaults. A timeout of
		// zero or less becomes 10 seconds.
		this.key = (key == null || key.isEmpty()) ? "privacy-v2" : key;
		this.timeoutInSeconds = (timeoutInSeconds <= 0) ? 10 : (timeoutInSeconds);
		this.customServerUrl = (customServerUrl == null || customServerUrl.isEmpty()) ? "https://rules.service.example" : customServerUrl;
		this.mockLocation = mockLocation;
		// The mock location is kept as given. Null or empty means no mock is used.
		this.offlineMode = offlineMode;

		// Get the location
		GetLocation();
	}

	//
	// Houston account handling
	//

	// The RequestRegisterAccount function allows developers to register a Houston account for a given user.
	// It accepts the Houston environment, the app ID, the user's token, and the player language as parameters,
	// and it will send a request to the Houston server to register the account.
	public void RequestRegisterAccount(int houstonEnvInt,
									   String houstonAppId,
									   String npToken,
									   String locale)

	{
		// Log the request
		Logger.logInfo("RequestRegisterAccount called");

		try
		{
			// Get the current rfc7231 date and time
			long apiNow = System.currentTimeMillis() / 1000; // Send the current unix date time to houston
			String rfc7231DateTime = EncryptionHelper.ConvertToRfc7231(apiNow);
			Logger.logInfo("RequestRegisterAccount rfcDateTime = " + rfc7231DateTime);

			// Create the json payload
			String houstonRequestPayload = EncryptionHelper.CreateHoustonRegisterAccountRequestPayload(houstonEnvInt, houstonAppId, apiNow, npToken, locale);
			Logger.logInfo("RequestRegisterAccount payload = " + houstonRequestPayload);

        // Create the headers
        String[] requestHeaders = new String[]{
             "Content-Type", "application/json",
             "User-Agent", "com.calranor.orion",
             "date", rfc7231DateTime
         };

        // Make the request
        String url = "https://account.service.example/register";
        NetworkRequest.ExecuteRequest(url, "POST", new NetworkRequestEvents()
         {
            @Override
            public void OnResponseReceived(long nativePrivacyManager, long tokenInstance, int responseCode, String responseBody, String[] responseHeaders)
            {
                // Get the result
                Logger.logInfo("RequestRegisterAccount OnResponseReceived = " + responseBody);
                privacyCoreEvents.OnAccountRegistered(responseBody, responseCode);
            }
        }, requestHeaders, 10, houstonRequestPayload);
    }
    catch (Exception e)
    {
        throw new RuntimeException(e);
     }
}


	// The RequestConsentCheck function requests a check for the user's consent.
	// Its parameter, identifier, is the install id to check; when empty, the stored GoogleInstallId is used.
	// The result is delivered through the OnConsentCheckReceived event.
	public void RequestConsentCheck(String identifier)
	{
		// Log the request
		Logger.logInfo("RequestConsentCheck called");

		try
		{
			// Use GoogleInstallId if argument is empty
			if (identifier == null || identifier.isEmpty()) {
				// The stored install id may itself be empty, in which case an empty id is sent.
				identifier = keyValueStore.GetString("GoogleInstallId", "");
			}

			// Create the json payload
			JSONObject requestPayload = new JSONObject();
			requestPayload.put("installId", identifier);
            String houstonRequestPayload = requestPayload.toString();
			Logger.logInfo("RequestConsentCheck payload = " + houstonRequestPayload);

			// Create the headers
			String[] requestHeaders = new String[]
					{
							"Content-Type", "application/json",
							"User-Agent", "com.calranor.orion"
					};

			// Make the request
			String url = "https://purchase.service.example/consent/check/google";
			NetworkRequest.ExecuteRequest(url, "POST", new NetworkRequestEvents()
			{
				@Override
				public void OnResponseReceived(long nativePrivacyManager, long tokenInstance, int responseCode, String responseBody, String[] responseHeaders)
				{
					// Get the result
					Logger.logInfo("RequestConsentCheck OnResponseReceived = " + responseBody);
					privacyCoreEvents.OnConsentCheckReceived(responseBody, responseCode);

				}
			}, requestHeaders, 10, houstonRequestPayload);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}

	}



	public void RequestDeleteAccount(int houstonEnvInt,
									 String houstonAppId,
									 String npToken,
									 String locale,
									 String ubiProductId,
									 boolean isProductionGame,
									 String localSafeword,
									 HashMap<String, String> productTraits,
									 String houstonLocale)
	{
		// Log the request
		Logger.logInfo("RequestDeleteAccount called");

		try
		{
			// Get the advertising id
			GoogleAdvertising.GetAdvertisingId(mainActivity.getApplicationContext(), (String advertisingId, Boolean isLimitAdTrackingEnabled) -> {
				// When ad tracking is limited, the id is passed on as null rather than the real
				// value.
				String finalAdvertisingId = isLimitAdTrackingEnabled ? null : advertisingId;
				// The delete request is sent from the callback, so it uses the id only once the
				// lookup has answered.
				RequestDeleteAccountInternal(houstonEnvInt, houstonAppId, npToken, locale, ubiProductId, isProductionGame, localSafeword, productTraits, houstonLocale, finalAdvertisingId);
			});
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}

	}

	// The RequestCancelDeleteAccount function requests that you cancel a previously submitted delete account request.
	// It is called as a Void function and has three parameters.
	// The first parameter, houstonEnvInt, specifies the Houston enviornment to send the request to.
	// The second parameter is houstonAppId, which is the houston Application ID.
	// The third parameter is npToken, which is the user's NP token.
	// The result is delivered through the OnDeleteAccountCancelled event.
	public void RequestCancelDeleteAccount(int houstonEnvInt,
										   String houstonAppId,
										   String npToken)
	{
		// Log the request
		Logger.logInfo("RequestCancelDeleteAccount called");

		try
		{
			// Get the current rfc7231 date and time
			long apiNow = System.currentTimeMillis() / 1000; // Send the current unix date time to houston
			String rfc7231DateTime = EncryptionHelper.ConvertToRfc7231(apiNow);
			Logger.logInfo("RequestCancelDeleteAccount rfcDateTime = " + rfc7231DateTime);

			// Create the json payload
			String houstonRequestPayload = EncryptionHelper.CreateHoustonCancelDeleteAccountRequestPayload(houstonEnvInt, houstonAppId, apiNow, npToken);
			Logger.logInfo("RequestCancelDeleteAccount payload = " + houstonRequestPayload);

			// Create the headers
			String[] requestHeaders = new String[]{
					"Content-Type", "application/json",
					"User-Agent", "com.calranor.orion",
					"date", rfc7231DateTime
			};

			// Make the request
			String url = "https://account.service.example/accounts/delete/cancel";
			NetworkRequest.ExecuteRequest(url, "POST", new NetworkRequestEvents()
			{
				@Override
				public void OnResponseReceived(long nativePrivacyManager, long tokenInstance, int responseCode, String responseBody, String[] responseHeaders)
				{
					// Get the result
					Logger.logInfo("RequestCancelDeleteAccount OnResponseReceived = " + responseBody);
					privacyCoreEvents.OnDeleteAccountCancelled(responseBody, responseCode);

				}
			}, requestHeaders, 10, houstonRequestPayload);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}

	}
}
