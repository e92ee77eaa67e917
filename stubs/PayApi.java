/*
 * Stand-in for the MaxiPay pay API, which can't be had here. It answers the four paths that the app
 * posts to (Constants.BASE_URL + SMART_CARD_URL, GET_MOBILE_NETWORK, GET_ACCDETAILS_GWCL,
 * GWCL_TRANSACTION_URL) from the sample cards and accounts in stubs/payapi-data.txt, read at start.
 * It checks no signature. Run it from the project's root, on BASE_URL's port unless one is given:
 *
 *     java stubs/PayApi.java [port]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayApi {

    static final String DSTV_APP_ID = "maxipay-dstv";
    static final Pattern FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]*)");
    static final Pattern MOBILE = Pattern.compile("233(\\d\\d)\\d{7}");
    static final Map<String, String> NETWORKS = Map.ofEntries(
            Map.entry("24", "MTN"), Map.entry("25", "MTN"), Map.entry("53", "MTN"), Map.entry("54", "MTN"),
            Map.entry("55", "MTN"), Map.entry("59", "MTN"), Map.entry("20", "VODAFONE"), Map.entry("50", "VODAFONE"),
            Map.entry("27", "TIGO"), Map.entry("57", "TIGO"), Map.entry("26", "AIRTEL"), Map.entry("56", "AIRTEL"));

    record Card(String name, String dueAmount, List<String> accounts) {}

    static class Account {
        final String name;
        BigDecimal balance;

        Account(String name, BigDecimal balance) {
            this.name = name;
            this.balance = balance;
        }
    }

    static final Map<String, Card> cards = new HashMap<>();
    static final Map<String, Account> accounts = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs", "payapi-data.txt"))) {
            String[] f = line.split("\\|");
            if (f[0].equals("dstv")) {
                cards.put(f[1], new Card(f[2], f[3], List.of(f[4].split(","))));
            } else if (f[0].equals("gwcl")) {
                accounts.put(f[1], new Account(f[2], new BigDecimal(f[3])));
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        serve(server, "/dstv/smartcard", PayApi::smartCard);
        serve(server, "/mobile/network", PayApi::mobileNetwork);
        serve(server, "/gwcl/account", PayApi::gwclAccount);
        serve(server, "/transaction", PayApi::transaction);
        server.start();
        System.out.println("Pay API stand-in on http://localhost:" + port + "/");
    }

    static void serve(HttpServer server, String path, Function<Map<String, String>, String> answer) {
        server.createContext(path, exchange -> {
            Map<String, String> request = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println(path + " " + request);
            reply(exchange, answer.apply(request));
        });
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The fields of a flat JSON object; strings unescaped, other values as written. */
    static Map<String, String> fields(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2);
            fields.put(m.group(1), value);
        }
        return fields;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String status(int code, String message) {
        return "{\"status_code\":" + code + ",\"status_message\":" + quote(message);
    }

    static String networkOf(String number) {
        Matcher m = MOBILE.matcher(number == null ? "" : number);
        return m.matches() ? NETWORKS.get(m.group(1)) : null;
    }

    static String smartCard(Map<String, String> request) {
        String number = request.get("SmartCardNumber");
        Card card = cards.get(number);
        if (card == null) {
            return status(0, "Smart card " + number + " was not found.") + "}";
        }
        StringBuilder list = new StringBuilder();
        for (String account : card.accounts()) {
            list.append(list.length() == 0 ? "" : ",").append(quote(account));
        }
        return status(1, "Smart card found.") + ",\"customerName\":" + quote(card.name())
                + ",\"dueAmount\":" + quote(card.dueAmount()) + ",\"accounts\":[" + list + "]}";
    }

    static String mobileNetwork(Map<String, String> request) {
        String network = networkOf(request.get("mobile_number"));
        if (network == null) {
            return status(0, "No network for " + request.get("mobile_number") + ".") + ",\"mobile_network\":\"null\"}";
        }
        return status(1, "Network found.") + ",\"mobile_network\":" + quote(network) + "}";
    }

    static String gwclAccount(Map<String, String> request) {
        Account account = accounts.get(request.get("account_number"));
        if (account == null) {
            return status(0, "Account " + request.get("account_number") + " was not found.") + ",\"data\":null}";
        }
        return status(1, "Account found.") + ",\"data\":{\"account_name\":" + quote(account.name)
                + ",\"balance\":" + quote(account.balance.toPlainString()) + "}}";
    }

    static synchronized String transaction(Map<String, String> request) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(request.get("trans_amount")).setScale(2);
        } catch (RuntimeException e) {
            return status(0, "Invalid amount: " + request.get("trans_amount") + ".") + "}";
        }
        if (amount.signum() <= 0) {
            return status(0, "The amount must be more than zero.") + "}";
        }
        for (String[] pair : new String[][]{{"Initiator_Mobile", "Initiator_Mobile_Network_Code"}, {"mobile", "network_code"}}) {
            String network = networkOf(request.get(pair[0]));
            if (network == null || !network.equals(request.get(pair[1]))) {
                return status(0, "Network " + request.get(pair[1]) + " does not match mobile number " + request.get(pair[0]) + ".") + "}";
            }
        }
        String number = request.get("Client_merchant_acct_number");
        if (DSTV_APP_ID.equals(request.get("app_id"))) {
            Card card = cards.get(number);
            if (card == null) {
                return status(0, "Smart card " + number + " was not found.") + "}";
            }
            String what = "BO".equals(request.get("productCode")) ? "DSTV Box Office" : "DSTV";
            return status(1, "GHS " + amount + " paid for " + what + " on smart card " + number + " (" + card.name() + ").") + "}";
        }
        Account account = accounts.get(number);
        if (account == null) {
            return status(0, "Account " + number + " was not found.") + "}";
        }
        account.balance = account.balance.subtract(amount);
        return status(1, "GHS " + amount + " paid to GWCL account " + number + " (" + account.name
                + "). Your balance is now GHS " + account.balance.toPlainString() + ".") + "}";
    }
}
