/*
 * Adds random choice, random hex, UUID and Base64 functions to a template context as random,
 * random_hex, random_uuid, base64_encode and base64_decode. The functions are registered on the
 * context passed to register, but argument text is converted with the context given to the
 * constructor. random_hex draws from one shared SecureRandom. random uses java.util.Random for
 * list picks and ThreadLocalRandom for numbers.
 */
package melmelio.ru.voteevent.template;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class CryptoFunctions {

    private final TemplateContext context;

    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * URL-safe alphabet without = padding, so base64_encode output can hold - and _.
     */
    private static final Base64.Encoder base64Encoder = Base64.getUrlEncoder().withoutPadding();
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    public CryptoFunctions(TemplateContext context) {
        this.context = context;
    }

    public void register(TemplateContext ctx) {
        // Returns null with no arguments. A first argument that is neither a list nor a number, or
        // a single non-list argument of another kind, is returned unchanged.
        ctx.registerFunction("random", args -> {
            if (args.isEmpty()) return null;
            Random rnd = new Random();
            // check if first arg is a list
            if (args.get(0) instanceof List) {
                List<Object> list = (List<Object>) args.get(0);
                if (list.isEmpty()) return null;
                // Weights pair with items by index, and a non-numeric weight counts as 0. Example:
                // items [a, b, c] and weights [1, 3] give a total of 4; a draw up to 1 returns a,
                // one above 1 returns b, and c is never returned.
                if (args.size() > 1 && args.get(1) instanceof List) {
                    List<Object> weights = (List<Object>) args.get(1);
                    double totalWeight = 0;
                    List<Double> w = new ArrayList<>();
                    for (int i = 0; i < Math.min(list.size(), weights.size()); i++) {
                        double weight = weights.get(i) instanceof Number ? ((Number) weights.get(i)).doubleValue() : 0;
                        w.add(weight);
                        totalWeight += weight;
                    }
                    // All weights zero or negative, or an empty weight list, falls back to a
                    // uniform pick.
                    if (totalWeight <= 0) return list.get(rnd.nextInt(list.size()));
                    double rand = rnd.nextDouble() * totalWeight;
                    double cum = 0;
                    for (int i = 0; i < list.size() && i < w.size(); i++) {
                        cum += w.get(i);
                        if (rand <= cum) return list.get(i);
                    }
                    return list.get(list.size() - 1);
                } else {
                    return list.get(rnd.nextInt(list.size()));
                }
            }
            // numeric random
            if (args.size() == 1 && args.get(0) instanceof Number) {
                // A single number n gives a whole number from 0 to n inclusive, returned as a
                // double; random(6) yields 0.0 to 6.0. ThreadLocalRandom rejects a bound that is
                // not positive, so n below 0 throws IllegalArgumentException.
                long bound = ((Number) args.get(0)).longValue() + 1;
                return (double) ThreadLocalRandom.current().nextLong(bound);
            }
            if (args.size() >= 2 && args.get(0) instanceof Number && args.get(1) instanceof Number) {
                long min = ((Number) args.get(0)).longValue();
                long max = ((Number) args.get(1)).longValue();
                // Reversed bounds are swapped: random(10, 3) draws from 3 to 10 inclusive, a range
                // of 8 values, again as a double.
                if (max < min) { long t = max; max = min; min = t; }
                long range = max - min + 1;
                return (double) (min + ThreadLocalRandom.current().nextLong(range));
            }
            return args.get(0);
        });

        ctx.registerFunction("random_hex", args -> {
            // len counts hex characters and defaults to 16. Each byte yields two characters, so
            // (len + 1) / 2 bytes are drawn and an odd length drops the last character; len 5
            // draws 3 bytes, makes 6 characters and cuts to 5.
            int len = args.size() > 0 && args.get(0) instanceof Number ? ((Number) args.get(0)).intValue() : 16;
            byte[] bytes = new byte[(len + 1) / 2];
            secureRandom.nextBytes(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // High nibble first; & 0xF masks off the sign extension of the signed byte.
                sb.append(HEX_CHARS[(b >> 4) & 0xF]);
                sb.append(HEX_CHARS[b & 0xF]);
            }
            return sb.length() > len ? sb.substring(0, len) : sb.toString();
        });

        ctx.registerFunction("random_uuid", args -> {
            return UUID.randomUUID().toString();
        });

        ctx.registerFunction("base64_encode", args -> {
            if (args.isEmpty()) return "";
            String str = context.toString(args.get(0));
            return base64Encoder.encodeToString(str.getBytes(StandardCharsets.UTF_8));
        });

        ctx.registerFunction("base64_decode", args -> {
            if (args.isEmpty()) return "";
            String str = context.toString(args.get(0));
            try {
                // The standard decoder is tried first, then the URL-safe one, which accepts the -
                // and _ that base64_encode can emit; both accept missing padding.
                byte[] decoded = java.util.Base64.getDecoder().decode(str);
                return new String(decoded, StandardCharsets.UTF_8);
            } catch (Exception e) {
                try {
                    byte[] urlDecoded = java.util.Base64.getUrlDecoder().decode(str);
                    return new String(urlDecoded, StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    // Reports the first, standard-decoder failure as returned text rather than
                    // throwing.
                    return "Error: " + e.getMessage();
                }
            }
        });
    }
}
