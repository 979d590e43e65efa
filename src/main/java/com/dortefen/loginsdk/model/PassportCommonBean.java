/*
 * Decodes the common passport answer. The base class reads code and message; this class then reads
 * every other field from "data", or from the top level when there is no "data" object, and
 * rebuilds the ticket and account lists. Subclasses call this decode before they read their own
 * fields, and UserCenter's login flow takes the tickets, accounts, PPU and user id from it.
 */
package com.dortefen.loginsdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The common passport answer: {"code":0,"msg":"..","data":{...}}. Login answers carry the user id,
 * the PPU, the tickets and, for multi-account logins, the accounts; challenge answers carry an
 * action and a challenge token; proxy registration answers carry a reg token.
 */
public class PassportCommonBean extends BaseCommonBean {
    /**
     * The server's next step: action 2 asks for a challenge, challengeId names which one.
     */
    public static class ActionBean implements java.io.Serializable {
        /**
         * 0 when the answer has no "action"; only decode sets it.
         */
        private int action;
        private int challengeId;

        public int getAction() {
            return action;
        }

        public int getChallengeId() {
            return challengeId;
        }
    }

    private String userId;
    private String ppu;
    private String token;
    private String challengeToken;
    private String directUrl;
    private String regToken;
    private boolean proxyRegister;
    private String url;
    private String title;
    private String mobile;
    private String userName;
    private ArrayList<TicketBean> tickets = new ArrayList<>();
    private ArrayList<AccountBean> accounts = new ArrayList<>();
    /**
     * Never null: decode writes into this same instance, so a reference obtained from
     * getActionBean sees later decodes.
     */
    private ActionBean actionBean = new ActionBean();
    /**
     * decode never touches it; only setPreCallbackBean sets it.
     */
    private PassportCommonBean preCallbackBean;
    /**
     * Public and left alone by decode; LoginSDKBeanParser copies the reference onto the callback
     * bean as it is.
     */
    public LoginStatusExtra mLoginStatusExtra;

    @Override
    public void decode(JSONObject json) {
        super.decode(json);
        // The base decode returns on null too, but this method carries on, so without this check
        // optJSONObject below would throw.
        if (json == null) {
            return;
        }
        JSONObject data = json.optJSONObject("data");
        if (data == null) {
            // Falling back to the top level lets a flat answer such as {"code":0,"userid":"u1"}
            // still fill the fields.
            data = json;
        }
        userId = data.optString("userid", null);
        ppu = data.optString("ppu", null);
        token = data.optString("token", null);
        challengeToken = data.optString("challengetoken", null);
        directUrl = data.optString("directurl", null);
        regToken = data.optString("regtoken", null);
        proxyRegister = data.optBoolean("proxyreg", false);
        url = data.optString("url", null);
        title = data.optString("title", null);
        mobile = data.optString("mobile", null);
        userName = data.optString("username", null);
        actionBean.action = data.optInt("action", 0);
        actionBean.challengeId = data.optInt("challengeid", 0);
        // Each decode builds a fresh list, so a list handed out earlier by getTickets keeps the
        // old tickets, and a second decode does not add to the first.
        tickets = new ArrayList<>();
        JSONArray ticketArray = data.optJSONArray("ticket");
        if (ticketArray != null) {
            for (int i = 0; i < ticketArray.length(); i++) {
                TicketBean ticket = new TicketBean();
                // A non-object entry gives null, which TicketBean.decode ignores, leaving an empty
                // ticket in the list.
                ticket.decode(ticketArray.optJSONObject(i));
                tickets.add(ticket);
            }
        }
        accounts = new ArrayList<>();
        JSONArray accountArray = data.optJSONArray("accounts");
        if (accountArray != null) {
            for (int i = 0; i < accountArray.length(); i++) {
                AccountBean account = new AccountBean();
                account.decode(accountArray.optJSONObject(i));
                accounts.add(account);
            }
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPpu() {
        return ppu;
    }

    public void setPpu(String ppu) {
        this.ppu = ppu;
    }

    public String getToken() {
        return token;
    }

    public String getChallengeToken() {
        return challengeToken;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public String getRegToken() {
        return regToken;
    }

    public boolean isProxyRegister() {
        return proxyRegister;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getMobile() {
        return mobile;
    }

    public String getUserName() {
        return userName;
    }

    public ArrayList<TicketBean> getTickets() {
        return tickets;
    }

    public void setTicketArray(ArrayList<TicketBean> tickets) {
        // null becomes an empty list, so loops over getTickets, such as the one in
        // UserCenter.saveLogin, never get null.
        this.tickets = tickets != null ? tickets : new ArrayList<TicketBean>();
    }

    public ArrayList<AccountBean> getAccounts() {
        return accounts;
    }

    public ActionBean getActionBean() {
        return actionBean;
    }

    public PassportCommonBean getPreCallbackBean() {
        return preCallbackBean;
    }

    public void setPreCallbackBean(PassportCommonBean preCallbackBean) {
        this.preCallbackBean = preCallbackBean;
    }
}
