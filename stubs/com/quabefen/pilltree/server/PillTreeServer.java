/*
 * Stand-in for the PillTree store server that the store screen's client
 * (com.quabefen.client.api.PillTreeContentApi) talks to: a small HTTP server on this machine that
 * keeps everything in memory (accounts per game and user, pill coins, referral codes, purchased
 * items and sign-in sessions).
 *
 * Start: java -cp <classes> com.quabefen.pilltree.server.PillTreeServer [port] [--refuse user]...
 * (port 8765 by default, the client's default address http://localhost:8765/). A test can also
 * call start(port), refuseSignIn(user) and stop(); a stopped server is the "server down" case.
 *
 * Protocol: POST (or GET) with form fields to /<request>; the answer is XML
 * <pilltree>...</pilltree> with status 200, or an <error message="..."/> with an error status.
 *   /authenticate game, user          -> <session token="..."/>; 403 if the sign-in is refused
 *   /info         game, token         -> <gameinfo pillcoins=".." referralcode=".." referredby=".."/>
 *                                        and one <item name=".."/> per purchased item
 *   /pills        game, token, pills  -> adds the pills; <gameinfo .../>
 *   /download     game, token, item, price
 *                                     -> buys the item unless bought before; <item name=".."/><gameinfo .../>;
 *                                        402 if the pill coins do not cover the price
 *   /refer        game, token, code   -> the user referred by code gets REFERRAL_PILLS; <gameinfo .../>;
 *                                        400 for an unknown or own code, 409 if already referred
 * An unknown session token is answered with 401, a missing or malformed field with 400.
 */
package com.quabefen.pilltree.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PillTreeServer {
    public static final int DEFAULT_PORT = 8765;
    /** Pill coins of a new account, as the client counts them before its first sign-in. */
    public static final int NEW_ACCOUNT_PILLS = 500;
    public static final int REFERRAL_PILLS = 300;

    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static class Account {
        final String game;
        int pillCoins = NEW_ACCOUNT_PILLS;
        String referralCode;
        String referredBy = "";
        final Set<String> items = new LinkedHashSet<String>();

        Account(String game) {
            this.game = game;
        }
    }

    /** A refused request: the HTTP status and the message for the client. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer mServer;
    private final Map<String, Account> mAccounts = new HashMap<String, Account>();
    private final Map<String, Account> mSessions = new HashMap<String, Account>();
    private final Map<String, Account> mReferralCodes = new HashMap<String, Account>();
    private final Set<String> mRefusedUsers = new HashSet<String>();
    private final SecureRandom mRandom = new SecureRandom();

    private PillTreeServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts a server on this machine; port 0 takes a free port (see getPort). */
    public static PillTreeServer start(int port) throws IOException {
        PillTreeServer server = new PillTreeServer(port);
        server.mServer.start();
        return server;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** Takes the server down: the client's requests fail to connect. */
    public void stop() {
        mServer.stop(0);
    }

    /** Sign-ins of this user are refused from now on. */
    public synchronized void refuseSignIn(String user) {
        mRefusedUsers.add(user);
    }

    /** The user's pill coins, or -1 if the user has no account for the game. */
    public synchronized int getPillCoins(String game, String user) {
        Account account = mAccounts.get(game + "\n" + user);
        return account == null ? -1 : account.pillCoins;
    }

    /** Whether the user has bought the item. */
    public synchronized boolean hasPurchased(String game, String user, String item) {
        Account account = mAccounts.get(game + "\n" + user);
        return account != null && account.items.contains(item);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = readParams(exchange);
            String request = exchange.getRequestURI().getPath();
            request = request.substring(request.lastIndexOf('/') + 1);
            synchronized (this) {
                body = answer(request, params);
            }
        } catch (Refusal r) {
            status = r.status;
            body = "<error message=\"" + escape(r.getMessage()) + "\"/>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pilltree>" + body + "</pilltree>\n")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private String answer(String request, Map<String, String> params) throws Refusal {
        String game = required(params, "game");
        if ("authenticate".equals(request)) {
            String user = required(params, "user");
            if (mRefusedUsers.contains(user))
                throw new Refusal(403, "Sign-in refused");
            Account account = mAccounts.get(game + "\n" + user);
            if (account == null) {
                account = new Account(game);
                account.referralCode = newReferralCode();
                mAccounts.put(game + "\n" + user, account);
                mReferralCodes.put(account.referralCode, account);
            }
            String token = UUID.randomUUID().toString();
            mSessions.put(token, account);
            return "<session token=\"" + token + "\"/>";
        }

        Account account = mSessions.get(required(params, "token"));
        if (account == null || !account.game.equals(game))
            throw new Refusal(401, "Session unknown, sign in again");
        if ("info".equals(request)) {
            StringBuilder items = new StringBuilder();
            for (String item : account.items)
                items.append("<item name=\"").append(escape(item)).append("\"/>");
            return gameInfo(account) + items;
        } else if ("pills".equals(request)) {
            int pills = number(params, "pills");
            if (pills < 0)
                throw new Refusal(400, "Pills must not be negative");
            account.pillCoins += pills;
            return gameInfo(account);
        } else if ("download".equals(request)) {
            String item = required(params, "item");
            int price = number(params, "price");
            if (!account.items.contains(item)) {
                if (price > account.pillCoins)
                    throw new Refusal(402, "Not enough pill coins");
                account.pillCoins -= price;
                account.items.add(item);
            }
            return "<item name=\"" + escape(item) + "\"/>" + gameInfo(account);
        } else if ("refer".equals(request)) {
            String code = required(params, "code").trim().toUpperCase();
            Account referrer = mReferralCodes.get(code);
            if (account.referredBy.length() > 0)
                throw new Refusal(409, "You have already been referred");
            if (referrer == null || !referrer.game.equals(game))
                throw new Refusal(400, "Unknown referral code");
            if (referrer == account)
                throw new Refusal(400, "That is your own referral code");
            account.referredBy = code;
            account.pillCoins += REFERRAL_PILLS;
            return gameInfo(account);
        }
        throw new Refusal(404, "Unknown request: " + request);
    }

    private static String gameInfo(Account account) {
        return "<gameinfo pillcoins=\"" + account.pillCoins + "\" referralcode=\"" + escape(account.referralCode)
                + "\" referredby=\"" + escape(account.referredBy) + "\"/>";
    }

    private String newReferralCode() {
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++)
                sb.append(CODE_LETTERS.charAt(mRandom.nextInt(CODE_LETTERS.length())));
            code = sb.toString();
        } while (mReferralCodes.containsKey(code));
        return code;
    }

    private static String required(Map<String, String> params, String name) throws Refusal {
        String value = params.get(name);
        if (value == null || value.length() == 0)
            throw new Refusal(400, "Missing " + name);
        return value;
    }

    private static int number(Map<String, String> params, String name) throws Refusal {
        try {
            return Integer.parseInt(required(params, name));
        } catch (NumberFormatException e) {
            throw new Refusal(400, "Not a number: " + name);
        }
    }

    /** The form fields of the query string and of a form-encoded body. */
    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            body.write(buffer, 0, n);
        parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.length() == 0)
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int port = DEFAULT_PORT;
        Set<String> refused = new HashSet<String>();
        for (int i = 0; i < args.length; i++) {
            if ("--refuse".equals(args[i]) && i + 1 < args.length)
                refused.add(args[++i]);
            else
                port = Integer.parseInt(args[i]);
        }
        PillTreeServer server = start(port);
        for (String user : refused)
            server.refuseSignIn(user);
        System.out.println("PillTree server stand-in listening on http://localhost:" + server.getPort() + "/");
    }
}
