/*
 * Keeps the app's localization state in a lazily created singleton: a map from string IDs to
 * translated text for the active language, plus a JSON object of legal texts read once when the
 * singleton is built. loadLanguageFile must run before lookups return translations. It sets the
 * debug mode, maps language aliases, picks a raw resource (language_country, then language, then
 * English) and fills the map. getStringFromId and getStringAndReplace read that map and fall back
 * to the ID itself. getLegalString reads the legal JSON for the current language, with English as
 * fallback, and stringFromResource is the shared reader that turns a raw resource into a string.
 */
package com.calranor.dance.JustDance.utility;

import android.content.Context;
import android.content.res.Resources;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;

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
    /**
     * Debug display modes chosen by the language code passed to loadLanguageFile: STARS wraps
     * every found string in asterisks, ID shows the raw identifiers.
     */
    public enum LocDebug {
        NONE,
        STARS,
        ID
    }



    /**
     * Filled only by loadLanguageFile and cleared at the start of each load, so lookups always
     * reflect the most recent load.
     */
    private HashMap<String, String> languageStrings = new HashMap<>();
    private String languageCode = "";
    private String countryCode = "";
    private LocDebug locDebug = LocDebug.NONE;

    private static String LOG_TAG = "oasis";
    private static MSVOasis instance;
    /**
     * Top-level keys are language codes, each mapping to an object of key/string pairs; stays null
     * if parsing in the constructor fails.
     */
    private JSONObject legalStrings;

    private MSVOasis() {
        try {
            legalStrings = new JSONObject(stringFromResource(MSVApplication.getContext(), R.raw.legal_strings));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created on first call, which also reads and parses the legal strings resource.
     */
    public static MSVOasis getInstance() {
        if (instance == null){
            instance = new MSVOasis();
        }
        return instance;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /** 
     * Lit le fichier contenant les localisations dans une langue particulière
     * 
     * @return        Vrai si le fichier à pu être lu, faux sinon
     */
    public boolean loadLanguageFile(Context context, String newLanguageCode, String newCountryCode) {
        boolean success = true;
        // Langues de debug
        if(newLanguageCode.equalsIgnoreCase("*")){
            locDebug = LocDebug.STARS;
        } else if(newLanguageCode.equalsIgnoreCase("id")){
            locDebug = LocDebug.ID;
        }else{
            locDebug = LocDebug.NONE;
        }

        // Cas des langues spéciales (alias quoi)
        if (newLanguageCode.equals("pt") && (newCountryCode.equals("BR") || newCountryCode.equals(""))) {
            newLanguageCode = "br";
        }
        else if (newLanguageCode.equals("nb") || newLanguageCode.equals("nn")) {
            // Norvégien Bokmål / Norvégien Nynorsk
            newLanguageCode = "no";
        }

        Log.i("lang", newLanguageCode + "_" + newCountryCode);

        languageCode = newLanguageCode;
        countryCode = newCountryCode;

        // En mode IDs, aucune chaîne n'est chargée : getStringFromId retourne l'identifiant
        if (LocDebug.ID == locDebug) {
            languageCode = "en";
            languageStrings.clear();
        }else {
            if(LocDebug.STARS == locDebug) {
                languageCode = "en";
            }

            languageStrings.clear();
            // readLanguageResource may itself reset languageCode to "en" when no matching resource
            // exists.
            String resourceFile = readLanguageResource(context);
            if (resourceFile != null && resourceFile.length() != 0) {

                JSONObject json;
                try {
                    json = new JSONObject(resourceFile);
                    // Each top-level key becomes one map entry; if a value fails to read as a
                    // string, the entries added before it stay in the map and the load reports
                    // failure.
                    Iterator<String> idKeys = json.keys();
                    while (idKeys.hasNext()) {
                        String id = idKeys.next();
                        String stringValue = json.getString(id);
                        Log.i(LOG_TAG,  id + " = " + stringValue);
                        languageStrings.put(id, stringValue);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    success = false;
                }
            } else {
                // Empty or missing content leaves no usable language, so the code is cleared even
                // if the fallback had set it to "en".
                languageCode = "";
                success = false;
            }
        }
        return success;
    }

    /** 
     * Retourne la chaîne pour un identifant
     * 
     * @param id      Identifiant à afficher
     * @return        Chaîne correspondante
     */
    public String getStringFromId(String id) {
        // Returns the translation when present, otherwise the ID unchanged, so callers always get
        // a displayable string and never null from a missing entry.
        String locString = languageStrings.get(id);

        if (null == locString) {
            // Pas de log en mode IDs pour éviter le spam
            if(LocDebug.ID != locDebug){
                Log.i("Oasis", "Could not find id: " + id);
            }
        }else{
            if(LocDebug.STARS == locDebug) {
                locString = String.format("*** %s ***", locString);
            }
            // Reuses the parameter as the return value so that both branches share one return.
            id = locString;
        }
        return id;
    }

    /**
     * Looks up the translation and replaces every occurrence of stringToReplace; if either
     * replacement argument is null it skips the lookup and returns the untranslated ID.
     */
    public String getStringAndReplace(String id, String stringToReplace, String stringReplaced) {
        if (stringToReplace != null && stringReplaced != null) {
            String foundString = getStringFromId(id);
            return foundString.replace(stringToReplace, stringReplaced);
        }
        return id;
    }
    
    /**
     * Retourne le texte de légal demandé dans la langue courante du jeu
     * Si non trouvé en langue courante, va vérifier si la clé demandée est 
     * disponible en anglais.
     * Si non trouvé en anglais, retourner un string vide
     */
    public String getLegalString(String key) {
        String results = "";
        try {
            // Throws when the language object or the key is missing, which moves on to the English
            // lookup; if that fails too, the empty default is returned.
            results = legalStrings.getJSONObject(languageCode).getString(key);
        } catch (JSONException e) {
            try {
                results = legalStrings.getJSONObject("en").getString(key);
            } catch (JSONException e1) {
            }
        }
        return results;
    }

    public String getLegalUrl() {
        // A server value containing any character other than digits and dots counts as a host name
        // and selects the fixed production host, as does release mode; a value made only of digits
        // and dots is treated as a local address and gets port 3000 appended.
        if(MSVApplication.isInReleaseMode() || MSVPreferences.getInstance().getString("server").matches(".*[^.1234567890].*")) {
            // production
            return "web-tu2.justdancenow.com";
        }else{
            // serveur local (adresse IP)
            return MSVPreferences.getInstance().getString("server") + ":3000";
        }
    }

    /**
     * Lit le fichier de localisation de la langue courante,
     * en retombant sur l'anglais s'il n'existe pas.
     * 
     * @return        Contenu du fichier
     */
    private String readLanguageResource(Context context) {
        Resources res = context.getResources();
        // First candidate combines language and country, for example "fr" and "CA" give the
        // resource name "fr_CA".
        String resourceString = String.format("%s_%s", languageCode, countryCode);
        Log.i(LOG_TAG, "Trying to read " + resourceString);
        int resId = res.getIdentifier(resourceString , "raw", context.getPackageName());

        // getIdentifier returns 0 when no raw resource has that name, so each zero triggers the
        // next fallback.
        if (resId == 0) {
            resourceString = String.format("%s", languageCode);
            Log.i(LOG_TAG, "Trying to read " + resourceString);
            resId =  res.getIdentifier(resourceString, "raw", context.getPackageName());
        }

        // The English fallback also rewrites languageCode, so later legal-string lookups use
        // English too.
        if (resId == 0) { // Fallback to English
          languageCode = "en";
          Log.i(LOG_TAG, "Defaulting to english");
          resId = R.raw.en;
        }
        return stringFromResource(context, resId);
    }

    /**
     * Decodes the raw resource as UTF-8 in 1024-character chunks; on a read or encoding error it
     * returns whatever was collected so far, possibly an empty string.
     */
    public static String stringFromResource(Context context, int resId){
        InputStream loc = context.getResources().openRawResource(resId);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        Reader reader;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(loc, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            //Problème avec l'encodage
        } catch (IOException e) {
            e.printStackTrace();
            // Erreur lors de la lecture
        }finally {
            try {
                loc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return writer.toString();
    }
}
