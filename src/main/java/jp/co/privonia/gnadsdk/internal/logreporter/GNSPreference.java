/*
 * Keeps up to 10 crash-log strings as a first-in, first-out queue in memory, mirrored as a JSON
 * array string in private SharedPreferences so they outlive the process. The single instance loads
 * the stored array once, and each add or pop rewrites the whole array.
 */
package jp.co.privonia.gnadsdk.internal.logreporter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class GNSPreference {
    private static GNSPreference instance;
    private SharedPreferences sharedPrefs;
    private ArrayList<String> logs;

    private GNSPreference(Context context) {
        sharedPrefs = context.getSharedPreferences("privonia_crashlogs.dat", Context.MODE_PRIVATE);
        logs = new ArrayList<>();

        try {
            // A missing or malformed stored value throws JSONException, which leaves the list
            // empty.
            JSONArray json = new JSONArray(sharedPrefs.getString("GN_KEY_LOGS", ""));
            for (int i = 0; i < json.length(); ++i) {
                logs.add(String.valueOf(json.get(i)));
            }
        } catch (JSONException ignore) {

        }
    }

    static synchronized GNSPreference getInstance(Context context) {
        if (instance == null) {
            instance = new GNSPreference(context);
        }

        return instance;
    }

    private void saveLogs() {
        JSONArray json = new JSONArray();
        for (String log : logs) {
            json.put(log);
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("GN_KEY_LOGS", String.valueOf(json));
        // apply writes asynchronously, so the in-memory list always holds the current state.
        editor.apply();
    }

    int getLogCount() {
        return logs.size();
    }

    void addLog(String log) {
        // Null and empty logs are ignored.
        if (log == null || log.equals("")) {
            return;
        }

        // At 10 entries the oldest is dropped first, so the store never holds more than 10.
        if (logs.size() >= 10) {
            logs.remove(0);
        }
        logs.add(log);
        saveLogs();
    }

    /**
     * Removes and returns the oldest log, or null when the queue is empty, and persists the
     * shorter list right away.
     */
    String popLog() {
        if (logs.isEmpty()) {
            return null;
        }
        String log = logs.get(0);
        logs.remove(0);
        saveLogs();
        return log;
    }
}
