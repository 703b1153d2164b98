package com.quabefen.client.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quabefen.client.UpdateListener;
import com.quabefen.client.UserTools;
import com.quabefen.client.sql.ItemsContentProvider.Item;
import com.quabefen.spacecat.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.parsers.SAXParserFactory;

/**
 * Client of the PillTree server for the store screen. Every request is an HTTP POST of form
 * fields to the server's address plus the request name (authenticate, info, download, refer,
 * pills); the server answers with the XML that ItemListXMLHandler reads. Requests of every
 * instance run one after another on a single network thread, in the order they were made, and
 * the answers reach the listener on that thread.
 * <p>
 * The server's address is the preference PREF_SERVER_URL, by default this machine. The session
 * token of the last sign-in is kept in the preferences: it is what isAuthenticated tells.
 */
public class PillTreeContentApi {
    private static final String TAG = "PillTreeContentApi";

    /** Preference holding the base address of the PillTree server, ending with "/". */
    public static final String PREF_SERVER_URL = "pref_pilltree_server_url";
    public static final String DEFAULT_SERVER_URL = "http://localhost:8765/";

    private static final String PREF_SESSION_TOKEN = "pref_pilltree_session_token";
    private static final int TIMEOUT_MS = 15000;

    private static final ExecutorService sNetworkThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "PillTree network");
            t.setDaemon(true);
            return t;
        }
    });

    private final Context mContext;

    /** Items whose download was asked for and has not finished yet. */
    private final Set<String> mDownloading = Collections.synchronizedSet(new HashSet<String>());

    public PillTreeContentApi(Context context) {
        mContext = context.getApplicationContext();
    }

    public boolean isAuthenticated() {
        return getToken() != null;
    }

    public boolean isBeingDownloaded(String itemName) {
        return mDownloading.contains(itemName);
    }

    /**
     * Signs in with the device's account. A device without an account is refused.
     */
    public void authenticate(final String game, final PillTreeContentListener listener) {
        sNetworkThread.execute(new Runnable() {
            public void run() {
                try {
                    signIn(game);
                    listener.onAuthenticationOk();
                } catch (Exception e) {
                    onFailure(e, listener);
                }
            }
        });
    }

    /**
     * Fetches the user's pill coins, referral codes and purchased items. The items are marked
     * purchased in the items table before the listener hears of the info.
     */
    public void getServerInfo(final String game, final PillTreeContentListener listener) {
        sNetworkThread.execute(new Runnable() {
            public void run() {
                try {
                    ItemListXMLHandler answer = request("info", "game", game, "token", requireToken());
                    markPurchased(answer.getItems());
                    listener.onGameInfoRetrieved(answer.getGameInfo());
                } catch (Exception e) {
                    onFailure(e, listener);
                }
            }
        });
    }

    /**
     * Buys the item on the server at its price in the items table (an item bought before costs
     * nothing) and installs it: the item's row is marked purchased and installed.
     */
    public void downloadItem(final String game, final String itemName, final PillTreeContentListener listener) {
        mDownloading.add(itemName);
        sNetworkThread.execute(new Runnable() {
            public void run() {
                Exception failure = null;
                try {
                    request("download", "game", game, "token", requireToken(), "item", itemName,
                            "price", String.valueOf(getPrice(itemName)));
                    ContentValues cv = new ContentValues();
                    cv.put(Item.PURCHASED, 1);
                    cv.put(Item.INSTALLED, 1);
                    updateItem(itemName, cv);
                } catch (Exception e) {
                    failure = e;
                }
                // No longer downloading once the listener hears the outcome.
                mDownloading.remove(itemName);
                if (failure == null)
                    listener.onItemDownloaded(itemName);
                else
                    onFailure(failure, listener);
            }
        });
    }

    /**
     * Tells the server which user referred this one.
     */
    public void setReferalCode(final String game, final String referalCode, final PillTreeContentListener listener) {
        sNetworkThread.execute(new Runnable() {
            public void run() {
                try {
                    request("refer", "game", game, "token", requireToken(), "code", referalCode);
                    listener.onReferedCompleted(referalCode);
                } catch (Exception e) {
                    onFailure(e, listener);
                }
            }
        });
    }

    /**
     * Adds pills won in the game to the user's pill coins on the server, signing in first if
     * needed. The listener hears the new total. A failure is only logged: the caller still holds
     * the pills and sends them another time.
     */
    public void submitPills(final String game, final int pills, final UpdateListener listener) {
        sNetworkThread.execute(new Runnable() {
            public void run() {
                try {
                    if (!isAuthenticated())
                        signIn(game);
                    ItemListXMLHandler answer = request("pills", "game", game, "token", requireToken(),
                            "pills", String.valueOf(pills));
                    listener.onPillsUpdated(answer.getGameInfo().pillCoins);
                } catch (Exception e) {
                    Log.w(TAG, "pills not sent: " + e);
                }
            }
        });
    }

    private void signIn(String game) throws Exception {
        String user = UserTools.getUserName(mContext);
        if (user == null)
            throw new ServerError(HttpURLConnection.HTTP_FORBIDDEN, "No account to sign in with");
        ItemListXMLHandler answer = request("authenticate", "game", game, "user", user);
        saveToken(answer.getToken());
    }

    /**
     * Refusals of the sign-in or of the session are authentication errors, failures of the server
     * or the connection are network errors, and other refusals are bad requests.
     */
    private void onFailure(Exception e, PillTreeContentListener listener) {
        Log.w(TAG, "request failed: " + e);
        if (e instanceof ServerError) {
            int status = ((ServerError) e).mStatus;
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
                listener.onAuthenticationError();
            else if (status >= HttpURLConnection.HTTP_INTERNAL_ERROR)
                listener.onNetworkError(mContext.getString(R.string.network_error));
            else
                listener.onBadRequest(e.getMessage());
        } else {
            listener.onNetworkError(mContext.getString(R.string.network_error));
        }
    }

    /**
     * Posts the name and value pairs to the request's address and reads the XML answer. A refusal
     * is thrown as a ServerError; one of the session forgets the token.
     */
    private ItemListXMLHandler request(String name, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            if (i > 0)
                body.append('&');
            body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        URL url = new URL(new URL(getServerUrl()), name);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();

            int status = connection.getResponseCode();
            InputStream in = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream()
                    : connection.getErrorStream();
            ItemListXMLHandler answer = new ItemListXMLHandler();
            if (in != null) {
                try {
                    SAXParserFactory.newInstance().newSAXParser().parse(in, answer);
                } finally {
                    in.close();
                }
            }
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED)
                    saveToken(null);
                String message = answer.getErrorMessage();
                throw new ServerError(status, message != null ? message : connection.getResponseMessage());
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private String getServerUrl() {
        return getPrefs().getString(PREF_SERVER_URL, DEFAULT_SERVER_URL);
    }

    private String requireToken() throws ServerError {
        String token = getToken();
        if (token == null)
            throw new ServerError(HttpURLConnection.HTTP_UNAUTHORIZED, "Not signed in");
        return token;
    }

    private String getToken() {
        return getPrefs().getString(PREF_SESSION_TOKEN, null);
    }

    private void saveToken(String token) {
        SharedPreferences.Editor e = getPrefs().edit();
        e.putString(PREF_SESSION_TOKEN, token);
        e.commit();
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /** The item's price in the items table, 0 if the table has no such item. */
    private int getPrice(String itemName) {
        Cursor c = mContext.getContentResolver().query(Item.CONTENT_URI, new String[] { Item.PRICE },
                Item.NAME + " = ?", new String[] { itemName }, null);
        int price = 0;
        if (c.moveToFirst())
            price = c.getInt(0);
        c.close();
        return price;
    }

    private void markPurchased(List<String> items) {
        ContentValues cv = new ContentValues();
        cv.put(Item.PURCHASED, 1);
        for (String item : items)
            updateItem(item, cv);
    }

    private void updateItem(String itemName, ContentValues cv) {
        mContext.getContentResolver().update(Item.CONTENT_URI, cv, Item.NAME + " = ?", new String[] { itemName });
    }

    /** A refusal of the server: the HTTP status and the server's message. */
    private static class ServerError extends Exception {
        final int mStatus;

        ServerError(int status, String message) {
            super(message);
            mStatus = status;
        }
    }
}
