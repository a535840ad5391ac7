/*
 * Gives templates HTTP access through http_* functions that share mutable state on this instance:
 * a bearer token, extra headers, cookies and a follow-redirects flag. Earlier calls set this
 * state, and every later request applies it. Each request function passes its method, URL and body
 * to httpRequest, which copies the state, sends the request and stores any Set-Cookie answers back
 * into the cookie map so later requests send them. Results come back as one string, "code body",
 * "code->location body" or "Error: message", which http_code, http_body and http_redirect_url take
 * apart.
 */
package melmelio.ru.voteevent.template;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.Logger;

public class HttpFunctions {

    private final TemplateContext context;
    private final Logger logger;

    /**
     * Applied after the built-in headers, so a name set here replaces Content-Type, User-Agent or
     * Authorization.
     */
    private final Map<String, String> customHeaders = new HashMap<>();
    /**
     * Insertion-ordered, so the Cookie header lists names in the order first set; filled by
     * http_cookie and by Set-Cookie responses.
     */
    private final Map<String, String> customCookies = new LinkedHashMap<>();
    /**
     * Set by http_bearer and sent as an Authorization: Bearer header while non-empty; passing
     * empty text stops it being sent.
     */
    private String currentToken;
    /**
     * Off by default, so a 3xx answer comes back as it is, together with its Location.
     */
    private boolean followRedirects = false;

    public HttpFunctions(TemplateContext context, Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    public void register(TemplateContext ctx) {
        ctx.registerFunction("http_bearer", args -> {
            if (args.isEmpty()) return "";
            currentToken = context.toString(args.get(0));
            return "";
        });

        ctx.registerFunction("http_get", args -> {
            // With no URL the usage text is returned instead of a response.
            if (args.isEmpty()) return "http_get(url)";
            String url = context.toString(args.get(0));
            return httpRequest("GET", url, null, null);
        });

        ctx.registerFunction("http_post", args -> {
            if (args.isEmpty()) return "http_post(url, [body|key,val...], [contentType])";
            String url = context.toString(args.get(0));
            BodyAndContentType parsed = parseBodyOrPairs(args, url);
            return httpRequest("POST", url, parsed.body, parsed.contentType);
        });

        ctx.registerFunction("http_put", args -> {
            if (args.isEmpty()) return "http_put(url, [body|key,val...], [contentType])";
            String url = context.toString(args.get(0));
            BodyAndContentType parsed = parseBodyOrPairs(args, url);
            return httpRequest("PUT", url, parsed.body, parsed.contentType);
        });

        ctx.registerFunction("http_delete", args -> {
            if (args.isEmpty()) return "http_delete(url, [body|key,val...], [contentType])";
            String url = context.toString(args.get(0));
            BodyAndContentType parsed = parseBodyOrPairs(args, url);
            return httpRequest("DELETE", url, parsed.body, parsed.contentType);
        });

        ctx.registerFunction("http_patch", args -> {
            if (args.isEmpty()) return "http_patch(url, [body|key,val...], [contentType])";
            String url = context.toString(args.get(0));
            BodyAndContentType parsed = parseBodyOrPairs(args, url);
            return httpRequest("PATCH", url, parsed.body, parsed.contentType);
        });

        ctx.registerFunction("http_code", args -> {
            // Reads the status from a response string: "200 ok" gives 200 and "302->/next " gives
            // 302, as a long. Error strings and non-numeric text give -1.
            if (args.isEmpty()) return -1;
            String resp = context.toString(args.get(0));
            if (resp.startsWith("Error:")) return -1;
            String codePart = resp;
            int arrow = resp.indexOf("->");
            if (arrow >= 0) {
                codePart = resp.substring(0, arrow);
            }
            int sp = codePart.indexOf(' ');
            if (sp < 0) sp = codePart.length();
            try {
                return Long.parseLong(codePart.substring(0, sp));
            } catch (NumberFormatException e) {
                return -1;
            }
        });

        ctx.registerFunction("http_body", args -> {
            if (args.isEmpty()) return "";
            String resp = context.toString(args.get(0));
            // Error strings pass through whole. Otherwise the body is everything after the first
            // space, so "404 not found" gives "not found" and a bare code gives empty text.
            if (resp.startsWith("Error:")) return resp;
            int sp = resp.indexOf(' ');
            return sp < 0 ? "" : resp.substring(sp + 1);
        });

        ctx.registerFunction("http_follow_redirects", args -> {
            // With no argument following is turned on; otherwise the argument's truthiness
            // decides.
            followRedirects = args.size() < 1 || context.isTruthy(args.get(0));
            return "";
        });

        ctx.registerFunction("http_header", args -> {
            if (args.size() < 2) return "";
            customHeaders.put(context.toString(args.get(0)), context.toString(args.get(1)));
            return "";
        });

        ctx.registerFunction("http_headers", args -> {
            // Only a map argument adds headers, each value converted to text; other arguments are
            // ignored.
            if (args.get(0) instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) args.get(0);
                for (Map.Entry<String, Object> e : map.entrySet()) {
                    customHeaders.put(e.getKey(), context.toString(e.getValue()));
                }
            }
            return "";
        });

        ctx.registerFunction("http_header_clear", args -> {
            customHeaders.clear();
            return "";
        });

        ctx.registerFunction("http_cookie", args -> {
            if (args.size() < 2) return "";
            customCookies.put(context.toString(args.get(0)), context.toString(args.get(1)));
            return "";
        });

        ctx.registerFunction("http_get_cookie", args -> {
            if (args.isEmpty()) return null;
            String name = context.toString(args.get(0));
            // Returns null for a name that was never set or received.
            return customCookies.getOrDefault(name, null);
        });

        ctx.registerFunction("http_cookie_clear", args -> {
            customCookies.clear();
            return "";
        });

        ctx.registerFunction("http_redirect_url", args -> {
            if (args.isEmpty()) return null;
            String resp = context.toString(args.get(0));
            // Takes the text after -> up to the next space: "302->/next body" gives "/next". A
            // response without -> gives null.
            if (!resp.contains("->")) return null;
            int arrow = resp.indexOf("->");
            int sp = resp.indexOf(' ', arrow);
            return sp < 0 ? resp.substring(arrow + 2) : resp.substring(arrow + 2, sp);
        });
    }

    /**
     * n counts the arguments after the URL. A map in first place becomes the body through the
     * context's text conversion, with a JSON content type. Otherwise an even count of 4 or more is
     * read as key, value pairs; in any other case the first argument is a raw body and the second
     * its content type. Pairs need at least 4 because two arguments already mean body and content
     * type.
     */
    private BodyAndContentType parseBodyOrPairs(List<Object> args, String url) {
        int n = args.size() - 1;
        if (n >= 1 && args.get(1) instanceof Map) {
            return new BodyAndContentType(context.toString(args.get(1)), "application/json");
        }
        // Example: http_post(url, "name", "x", "age", 5) builds {"name":"x","age":5}. Numbers and
        // booleans are written bare; other values are quoted, with backslashes and quotes escaped.
        if (n >= 4 && n % 2 == 0) {
            StringBuilder sb = new StringBuilder("{");
            for (int i = 1; i < args.size(); i += 2) {
                if (i > 1) sb.append(",");
                sb.append("\"").append(context.toString(args.get(i))).append("\":");
                Object val = args.get(i + 1);
                if (val instanceof Number || val instanceof Boolean) {
                    sb.append(val);
                } else {
                    String s = context.toString(val);
                    sb.append("\"").append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
                }
            }
            sb.append("}");
            return new BodyAndContentType(sb.toString(), "application/json");
        }
        // An odd count of 3 or more also ends here; only the first two are used and the rest are
        // ignored.
        String body = n >= 1 ? context.toString(args.get(1)) : "";
        String contentType = n >= 2 ? context.toString(args.get(2)) : "application/json";
        // With nothing after the URL the body is empty and no Content-Type is sent; httpRequest
        // still enables output for the empty body but writes nothing.
        if (body.isEmpty() && n == 0) contentType = null;
        return new BodyAndContentType(body, contentType);
    }

    private String httpRequest(String method, String url, String body, String contentType) {
        // Token, flag, headers and cookies are read once here and used throughout; only Set-Cookie
        // results are written back to the shared map.
        String token = currentToken;
        boolean folRedir = followRedirects;
        Map<String, String> headers = new LinkedHashMap<>(customHeaders);
        Map<String, String> cookies = new LinkedHashMap<>(customCookies);

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // HttpURLConnection refuses PATCH, so it goes out as POST with the method named in
            // X-HTTP-Method-Override, the header servers read for this.
            conn.setRequestMethod(method.equals("PATCH") ? "POST" : method);
            if (method.equals("PATCH")) conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            // 5 s to connect and 10 s to read; a timeout throws and so comes back as an "Error:"
            // string.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            // Only GET passes a null body; the other methods enable output even when the body is
            // empty.
            conn.setDoOutput(body != null);
            conn.setInstanceFollowRedirects(folRedir);

            if (contentType != null && !contentType.isEmpty()) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            conn.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }

            // Joined as name=value pairs separated by "; ", for example a=1; b=2.
            if (!cookies.isEmpty()) {
                StringBuilder cookieStr = new StringBuilder();
                for (Map.Entry<String, String> c : cookies.entrySet()) {
                    if (cookieStr.length() > 0) cookieStr.append("; ");
                    cookieStr.append(c.getKey()).append("=").append(c.getValue());
                }
                conn.setRequestProperty("Cookie", cookieStr.toString());
            }

            if (body != null && !body.isEmpty()) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // Content-Length comes from the UTF-8 byte count, not the character count, so it
                // matches what is written for non-ASCII text.
                conn.setRequestProperty("Content-Length", String.valueOf(bytes.length));
                conn.getOutputStream().write(bytes);
            }

            // Sends the request and waits for the answer, so every request setting must come
            // before this call.
            int responseCode = conn.getResponseCode();

            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                // The header map has a null key for the status line; equalsIgnoreCase returns
                // false for it, so it is skipped.
                if ("Set-Cookie".equalsIgnoreCase(h.getKey())) {
                    for (String cookieVal : h.getValue()) {
                        // Only the name=value part before the first ; is kept, so attributes such
                        // as Path or Expires are dropped. It replaces any cookie of the same name.
                        // A value with no = or starting with = is skipped.
                        int eq = cookieVal.indexOf('=');
                        int semi = cookieVal.indexOf(';');
                        if (eq > 0) {
                            String name = cookieVal.substring(0, eq);
                            String value = semi > eq ? cookieVal.substring(eq + 1, semi) : cookieVal.substring(eq + 1);
                            synchronized (customCookies) {
                                customCookies.put(name.trim(), value.trim());
                            }
                        }
                    }
                }
            }

            String redirectUrl = null;
            // The Location header is kept for any 3xx, followed or not.
            if (responseCode >= 300 && responseCode < 400) {
                redirectUrl = conn.getHeaderField("Location");
            }

            String responseBody;
            // An unfollowed redirect returns an empty body, giving for example "302->/next ".
            if (!folRedir && responseCode >= 300 && responseCode < 400) {
                responseBody = "";
            } else {
                // Error bodies come from the error stream, which is null when the answer has no
                // body; the body is then empty.
                InputStream stream = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
                if (stream == null) stream = InputStream.nullInputStream();
                try (Scanner scanner = new Scanner(stream, StandardCharsets.UTF_8.name())) {
                    // "\\A" makes the scanner return the whole stream as one token
                    scanner.useDelimiter("\\A");
                    responseBody = scanner.hasNext() ? scanner.next() : "";
                }
            }

            if (redirectUrl == null) {
                return responseCode + " " + responseBody;
            } else {
                return responseCode + "->" + redirectUrl + " " + responseBody;
            }
        } catch (Exception ex) {
            return "Error: " + ex.getMessage();
        } finally {
            // Releases the connection whether the request succeeded or failed.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Pairs a request body with its Content-Type; a null content type means no Content-Type header
     * is sent.
     */
    private static class BodyAndContentType {
        String body;
        String contentType;
        BodyAndContentType(String body, String contentType) {
            this.body = body;
            this.contentType = contentType;
        }
    }
}
