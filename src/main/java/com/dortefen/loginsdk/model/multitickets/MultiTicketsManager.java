/*
 * Keeps login tickets in one private SharedPreferences file, with each biz path's tickets stored
 * as one JSON array string under that biz path's key. Writes go through updateTickets or
 * updateAccounts, which merge incoming tickets into the stored list by name and domain and rewrite
 * the whole array. Every read decodes the array again into a fresh list of TicketBean. The domain
 * filters, the cookie-string builders and the WebView cookie sync all work on that list. The
 * synchronized methods lock the one shared instance. Until LoginSetting.appContext is set, reads
 * return empty lists and writes are dropped.
 */
package com.dortefen.loginsdk.model.multitickets;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.dortefen.loginsdk.log.LOGGER;
import com.dortefen.loginsdk.login.LoginSetting;
import com.dortefen.loginsdk.model.AccountBean;
import com.dortefen.loginsdk.model.TicketBean;
import com.dortefen.loginsdk.thread.MainThreadExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The login tickets, kept per biz path (the app's channel, LoginSetting.bizPath). A login's
 * tickets replace those of its biz path with the same domain and name.
 */
public class MultiTicketsManager {
    private static final String TAG = "MultiTicketsManager";
    /**
     * Name of the preferences file; each key inside it is a biz path and each value a JSON array
     * of encoded tickets.
     */
    private static final String PREFS = "loginsdk_tickets";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no lock.
     */
    private static final MultiTicketsManager instance = new MultiTicketsManager();

    public static MultiTicketsManager getInstance() {
        return instance;
    }

    /**
     * Uses LoginSetting.bizPath as it is at call time, so tickets go to whichever biz path is
     * current then.
     */
    public synchronized void updateTickets(List<TicketBean> tickets) {
        updateTickets(LoginSetting.bizPath, tickets);
    }

    public synchronized void updateAccounts(List<AccountBean> accounts) {
        if (accounts == null) {
            return;
        }
        // An account with no biz path of its own falls back to the current one, so a single call
        // can update several keys.
        for (AccountBean account : accounts) {
            String bizPath = TextUtils.isEmpty(account.getBizPath()) ? LoginSetting.bizPath : account.getBizPath();
            updateTickets(bizPath, account.getTickets());
        }
    }

    private void updateTickets(String bizPath, List<TicketBean> tickets) {
        // Null or empty input returns before reading or writing, so an empty answer never wipes
        // the stored tickets.
        if (tickets == null || tickets.isEmpty()) {
            return;
        }
        // A fresh decoded copy, so it can be edited freely; storage changes only at write.
        List<TicketBean> stored = getTicketsByBizPath(bizPath);
        for (TicketBean ticket : tickets) {
            // Walks backward so that removing at index i does not skip the element after it. Every
            // stored ticket with the same name and domain is dropped before the new one is
            // appended. Example: stored [a@.x, b@.x] plus incoming a@.x gives [b@.x, a@.x]. When
            // the incoming list holds the same pair twice, the later one wins.
            for (int i = stored.size() - 1; i >= 0; i--) {
                TicketBean old = stored.get(i);
                if (TextUtils.equals(old.getName(), ticket.getName()) && TextUtils.equals(old.getDomain(), ticket.getDomain())) {
                    stored.remove(i);
                }
            }
            stored.add(ticket);
        }
        // The whole merged list replaces the key's old array; apply updates the in-memory prefs at
        // once and writes to disk in the background.
        write(bizPath, stored);
    }

    public synchronized void clearAll() {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // Clears every biz path's tickets, not only the current one's.
            prefs.edit().clear().apply();
        }
    }

    /**
     * The tickets of the biz path; an empty biz path means the current one.
     */
    public synchronized ArrayList<TicketBean> getTicketsByBizPath(String bizPath) {
        // A new list on each call, so callers may change it without affecting storage.
        ArrayList<TicketBean> tickets = new ArrayList<>();
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return tickets;
        }
        String key = TextUtils.isEmpty(bizPath) ? LoginSetting.bizPath : bizPath;
        try {
            // A missing key reads as "[]" and yields an empty list; a string that is not a JSON
            // array throws here, is logged, and also yields an empty list.
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                TicketBean ticket = new TicketBean();
                ticket.decode(array.optJSONObject(i));
                tickets.add(ticket);
            }
        } catch (JSONException e) {
            LOGGER.d(TAG, "getTicketsByBizPath", e);
        }
        return tickets;
    }

    public List<TicketBean> getBizPathTicket(String bizPath, String domain) {
        List<TicketBean> result = new ArrayList<>();
        for (TicketBean ticket : getTicketsByBizPath(bizPath)) {
            // A ticket without a domain, or a blank requested domain, counts as a match (see
            // domainMatches).
            if (domainMatches(ticket.getDomain(), domain)) {
                result.add(ticket);
            }
        }
        return result;
    }

    /**
     * Returns the value of the first matching ticket in stored order; returns "" when none
     * matches, so callers cannot tell a missing ticket from an empty value.
     */
    public String getBizPathTicket(String bizPath, String domain, String key) {
        for (TicketBean ticket : getBizPathTicket(bizPath, domain)) {
            if (TextUtils.equals(ticket.getName(), key)) {
                return ticket.getValue();
            }
        }
        return "";
    }

    /**
     * The tickets for the host of the url, without writing them to the web cookies.
     */
    public List<TicketBean> getBizPathTicketWithoutSyncCookies(String bizPath, String url) {
        String host = null;
        try {
            // If parsing fails or the url has no host, host stays null and all tickets of the biz
            // path are returned unfiltered.
            host = Uri.parse(url).getHost();
        } catch (Exception ignored) {
        }
        List<TicketBean> tickets = getTicketsByBizPath(bizPath);
        if (host == null) {
            return tickets;
        }
        List<TicketBean> result = new ArrayList<>();
        for (TicketBean ticket : tickets) {
            // Keeps tickets for the url's host and also those for LoginSetting.cookieDomain, so
            // shared-domain tickets go with every page.
            if (domainMatches(ticket.getDomain(), host) || domainMatches(ticket.getDomain(), LoginSetting.cookieDomain)) {
                result.add(ticket);
            }
        }
        return result;
    }

    /**
     * The current biz path's tickets of the domain as a cookie string ("a=1; b=2").
     */
    public String getTicket(String domain) {
        // Example: matching tickets a=1 and b=2 give "a=1; b=2"; no match gives "".
        StringBuilder cookie = new StringBuilder();
        for (TicketBean ticket : getBizPathTicket(LoginSetting.bizPath, domain)) {
            if (cookie.length() > 0) {
                cookie.append("; ");
            }
            cookie.append(ticket.getName()).append('=').append(ticket.getValue());
        }
        return cookie.toString();
    }

    public String getTicket(String domain, String key) {
        return getBizPathTicket(LoginSetting.bizPath, domain, key);
    }

    /**
     * Writes the current biz path's tickets into the web cookies, so the app's pages see the login.
     */
    public void asyncUpdateTickets2Cookie() {
        // The tickets are read on the calling thread before posting, so the cookie writer uses
        // this snapshot even if tickets change before it runs.
        final List<TicketBean> tickets = getTicketsByBizPath(LoginSetting.bizPath);
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    CookieManager manager = CookieManager.getInstance();
                    for (TicketBean ticket : tickets) {
                        String domain = TextUtils.isEmpty(ticket.getDomain()) ? LoginSetting.cookieDomain : ticket.getDomain();
                        String host = domain.startsWith(".") ? domain.substring(1) : domain;
                        manager.setCookie("https://" + host, ticket.getName() + "=" + ticket.getValue() + "; domain=" + domain + "; path=/");
                    }
                    // flush pushes the cookies to storage; any failure, including a CookieManager
                    // that cannot be obtained, is only logged.
                    manager.flush();
                } catch (Exception e) {
                    LOGGER.d(TAG, "asyncUpdateTickets2Cookie", e);
                }
            }
        });
    }

    /**
     * A ticket of ".a.example" serves "a.example" and its subdomains; an empty domain on either side
     * matches all.
     */
    private static boolean domainMatches(String ticketDomain, String domain) {
        if (TextUtils.isEmpty(ticketDomain) || TextUtils.isEmpty(domain)) {
            return true;
        }
        String t = ticketDomain.startsWith(".") ? ticketDomain.substring(1) : ticketDomain;
        String d = domain.startsWith(".") ? domain.substring(1) : domain;
        // Case-insensitive. The dot in the suffix test keeps "ba.example" from matching a ticket
        // for ".a.example", while "m.a.example" and "a.example" both match.
        return d.equalsIgnoreCase(t) || d.toLowerCase().endsWith("." + t.toLowerCase());
    }

    private void write(String bizPath, List<TicketBean> tickets) {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (TicketBean ticket : tickets) {
            JSONObject json = new JSONObject();
            ticket.encode(json);
            array.put(json);
        }
        // Rewrites the key's entire array in one apply.
        prefs.edit().putString(TextUtils.isEmpty(bizPath) ? "" : bizPath, array.toString()).apply();
    }

    private SharedPreferences prefs() {
        Context context = LoginSetting.appContext;
        // Null when there is no app context; every caller checks for this and then does nothing.
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
