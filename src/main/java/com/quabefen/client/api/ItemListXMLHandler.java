package com.quabefen.client.api;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an answer of the PillTree server:
 * <pre>
 * &lt;pilltree&gt;
 *   &lt;session token="..."/&gt;                                          (sign-in)
 *   &lt;gameinfo pillcoins="520" referralcode="..." referredby="..."/&gt;  (user info)
 *   &lt;item name="..."/&gt; ...                                          (items purchased)
 *   &lt;error message="..."/&gt;                                          (refused request)
 * &lt;/pilltree&gt;
 * </pre>
 */
public class ItemListXMLHandler extends DefaultHandler {

    /**
     * The user's state on the server. An empty code means there is none.
     */
    public static class GameInfo {
        public int pillCoins;
        public String referralCode;
        public String referredBy;
    }

    private String mToken;
    private GameInfo mGameInfo;
    private List<String> mItems = new ArrayList<String>();
    private String mErrorMessage;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName.length() > 0 ? localName : qName;
        if ("session".equals(name)) {
            mToken = attributes.getValue("token");
        } else if ("gameinfo".equals(name)) {
            mGameInfo = new GameInfo();
            mGameInfo.pillCoins = Integer.parseInt(attributes.getValue("pillcoins"));
            mGameInfo.referralCode = attributes.getValue("referralcode");
            mGameInfo.referredBy = attributes.getValue("referredby");
        } else if ("item".equals(name)) {
            mItems.add(attributes.getValue("name"));
        } else if ("error".equals(name)) {
            mErrorMessage = attributes.getValue("message");
        }
    }

    /** The session token of a sign-in, or null. */
    public String getToken() {
        return mToken;
    }

    /** The user's info, or null when the answer has none. */
    public GameInfo getGameInfo() {
        return mGameInfo;
    }

    /** Names of the items in the answer. */
    public List<String> getItems() {
        return mItems;
    }

    /** The server's reason for refusing a request, or null. */
    public String getErrorMessage() {
        return mErrorMessage;
    }
}
