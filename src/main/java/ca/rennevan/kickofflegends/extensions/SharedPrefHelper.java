/*
 * Stores strings and string collections in the app's private preferences file named by
 * SHARED_PREFS, with each collection saved as JSON array text under one key. saveArray writes a
 * collection and getArray or loadCollection read it back, while every write goes through an editor
 * committed synchronously.
 */
package ca.rennevan.kickofflegends.extensions;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class SharedPrefHelper {

    public static final String SHARED_PREFS = "KoL";
    private SharedPreferences prefs;

    public SharedPrefHelper(Context context){

        prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
    }

    public boolean contains(String key){

        return prefs.contains(key);
    }

    public String getString(String key, String defaultValue){

        return prefs.getString(key, defaultValue);
    }

    public void saveString(String key, String value){

        // Removal and put happen in one editor, and commit blocks until the change is written.
        prefs.edit().remove(key).putString(key, value).commit();
    }

    public void saveArray(String key, Collection<String> array){

        saveString(key, new JSONArray(array).toString());
    }

    public void loadCollection(String key, Collection<String> collection) {

        // The sentinel default marks a missing key, and since it has no regex metacharacters the
        // matches call below is an exact comparison.
        String arrayStr = prefs.getString(key, "NOPREFSAVED");

        // Clearing first makes the caller's collection end empty when no value is saved.
        collection.clear();

        if(!arrayStr.matches("NOPREFSAVED")){

            try {
                JSONArray array = new JSONArray(arrayStr);

                for (int i = 0; i < array.length(); i++) {
                    collection.add(array.getString(i));
                }
            }catch (JSONException e){
                e.printStackTrace();
                // Malformed JSON discards any entries already added, so a partial parse never
                // leaks through; a saved value of ["a","b"] instead yields a then b.
                collection.clear();
            }
        }
    }

    public ArrayList<String> getArray(String key){

        ArrayList<String> returnArray = new ArrayList<String>();
        loadCollection(key, returnArray);

        return returnArray;
    }

    private ArrayList<String> getDefaultArray(){

        return new ArrayList<String>();
    }

    public void remove(String key){

        prefs.edit().remove(key).commit();
    }
}
