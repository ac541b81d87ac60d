/*
 * Holds the app's localized UI strings and a table of legal texts, both read from raw JSON
 * resources. loadLanguageFile picks a resource by language and country, falling back to the
 * language alone and then to English, and fills a key-to-text map. getStringFromId and
 * getStringAndReplace read that map and return the id itself when a key is absent, so calls made
 * before any load show ids. Two debug codes change lookups: "*" loads English and wraps each text
 * in stars, while "id" loads nothing, so every lookup yields its id.
 */
package com.calranor.mobilerio.utility;

import android.content.Context;

import com.calranor.dance.JustDance.R;
import com.calranor.mobilerio.MSVApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MSVOasis {

    private static String LOG_TAG = "oasis";


    private static MSVOasis instance = null;
    private HashMap<String, String> languageStrings = new HashMap<String, String>();
    private String languageCode = "";
    private String countryCode = "";
    private LocDebug locDebug = LocDebug.NONE;

    public enum LocDebug {
        NONE,
        STARS,
        ID
    }

    /**
     * Parsed once in the constructor; it is keyed by language code, then by string name.
     */
    private JSONObject legalStrings;

    public static MSVOasis getInstance() {
        if (instance == null) {
            instance = new MSVOasis();
        }
        return instance;
    }

    private MSVOasis() {
        try {
            legalStrings = new JSONObject(stringFromResource(MSVApplication.getContext(), R.raw.legal_strings));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public boolean loadLanguageFile(Context context, String langCode, String country) {


        if (langCode.equalsIgnoreCase("*")) {
            locDebug = LocDebug.STARS;
        } else if (langCode.equalsIgnoreCase("id")) {
            locDebug = LocDebug.ID;
        } else {
            locDebug = LocDebug.NONE;
        }

        boolean vSucceed = true;

        // Maps platform codes to resource names: pt with BR or no country becomes br, and nb and
        // nn become no. The mapped code is what readLanguageResource tries, e.g. pt with PT tries
        // pt_PT, then pt.
        if (langCode.equals("pt") && (country.equals("BR") || country.equals("")))
            langCode = "br";
        else if ((langCode.equals("nb") || langCode.equals("nn"))) {
            langCode = "no";
        }
        Log.i("lang", langCode + "_" + country);
        languageCode = langCode;
        countryCode = country;

        // ID mode leaves the map empty and still returns true, so every lookup returns its id.
        if (locDebug == LocDebug.ID) {
            languageCode = "en";
            languageStrings.clear();
        } else {

            if (locDebug == LocDebug.STARS) {
                // STARS mode loads the English texts but keeps the country, so en_<country> is
                // tried first.
                languageCode = "en";
            }

            languageStrings.clear();
            String vData = readLanguageResource(context);

            // An empty resource clears languageCode and returns false.
            if (vData == null || vData.length() == 0) {
                languageCode = "";
                vSucceed = false;
            } else {
                // A JSON error sets the result to false instead of throwing.
                try {
                    JSONObject vJSON = new JSONObject(vData);
                    Iterator<?> vKeys = vJSON.keys();

                    while (vKeys.hasNext()) {
                        String vKey = (String) vKeys.next();
                        String vLoc = vJSON.getString(vKey);

                        Log.i(LOG_TAG, vKey + " = " + vLoc);

                        languageStrings.put(vKey, vLoc);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    vSucceed = false;
                }
            }
        }
        return vSucceed;
    }

    public String getStringFromId(String locData) {

        String locString = languageStrings.get(locData);
        // A missing id is returned unchanged and is logged unless in ID mode; in STARS mode a
        // found text such as Dance becomes *** Dance ***.
        if (locString == null) {

            if (locDebug != LocDebug.ID) {
                Log.i("Oasis", "Could not find id: " + locData);
            }
        } else {

            if (locDebug == LocDebug.STARS) {
                locString = String.format("*** %s ***", locString);
            }

            return locString;
        }

        return locData;
    }

    public String getStringAndReplace(String locData, String replaceString, String replaceWith) {
        // With a null target or replacement the id itself comes back, with no lookup. Otherwise
        // every occurrence of the target in the looked-up text is replaced.
        if (replaceString == null || replaceWith == null) {
            return locData;
        }
        else
        {
            String newLocString = getStringFromId(locData).replace(replaceString, replaceWith);
            return newLocString;
        }

    }

    public String getLegalString(String lang) {
        String result = "";
        try {
            // Tries the current language's table, then English, and yields "" when the key is in
            // neither.
            result = legalStrings.getJSONObject(languageCode).getString(lang);
        } catch (JSONException e) {
            try {
                result = legalStrings.getJSONObject("en").getString(lang);
            } catch (JSONException e1) {
                // Not found in English either: keep the empty string
            }
        }
        return result;
    }

    public String getLegalUrl() {

        if (MSVApplication.isInReleaseMode() || MSVPreferences.getInstance().getString("server").matches(".*[^.1234567890].*")) {
            return "web-v6.legal-host.example";
        } else {
            return MSVPreferences.getInstance().getString("server") + ":3000";
        }
    }

    private String readLanguageResource(Context context) {
        // Resource names are tried as language_country, then language, then R.raw.en; the English
        // fallback also sets languageCode to en.
        String resName = String.format("%s_%s", languageCode, countryCode);
        Log.i(LOG_TAG, "Trying to read " + resName);

        int id = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
        if (id == 0) {
            resName = String.format("%s", languageCode);
            Log.i(LOG_TAG, "Trying to read " + resName);
            id = context.getResources().getIdentifier(resName, "raw", context.getPackageName());
        }
        if (id == 0) {
            //--- No file for the language + country or the language alone
            // Use English instead
            languageCode = "en";
            Log.i(LOG_TAG, "Defaulting to english");
            id = R.raw.en;
        }

        return stringFromResource(context, id);
    }

    /**
     * Reads the whole resource as UTF-8 in chunks of 1024 characters. On a read error it returns
     * whatever was read so far, and the stream is closed in every case.
     */
    public static String stringFromResource(Context context, int id) {
        InputStream inputStream = context.getResources().openRawResource(id);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return writer.toString();

    }
}
