/*
 * Tests the template language of TemplateEngine. It covers output tags, comments, if/elseif/else,
 * for loops with their index, first and last helpers, set, return and require, built-in functions,
 * mc.broadcast, the HTTP helpers against a local HttpServer, and bot and member attributes kept by
 * YamlDataStorage. setUp starts a StandInServer and a fresh engine for every test, and sets args
 * to ["bob", "3"], which most templates read.
 */
package melmelio.ru.voteevent.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import standin.server.StandInServer;

/**
 * Renders templates through TemplateEngine on the stand-in server, attributes kept in YAML files.
 */
class TemplateEngineTest {

    @TempDir
    Path dir;
    private StandInServer server;
    private TemplateEngine engine;

    @BeforeEach
    void setUp() {
        server = StandInServer.start(dir.toFile(), false);
        // YamlDataStorage asks its plug-in only for the data folder and, on a failed save, the logger.
        Plugin plugin = (Plugin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Plugin.class},
                (proxy, method, args) -> method.getName().equals("getDataFolder") ? dir.toFile() : Logger.getLogger("test"));
        engine = new TemplateEngine(new DataStore(new YamlDataStorage(plugin)), null, Logger.getLogger("test"));
        // args holds strings only, so "3" is used where templates do arithmetic or compare with
        // numbers.
        engine.getContext().setVariable("args", List.of("bob", "3"));
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    @Test
    void rendersTextTagsBranchesLoopsAndSet() {
        // {{ }} and <~ ~> both print. The string "3" times 2 gives 6. <# note #> prints nothing. 1
        // / 2 gives 0.5, not integer division.
        assertEquals("Hi bob, 6 0.5", engine.render("Hi {{ args[0] }}, <~ args[1] * 2 ~> <# note #><~ 1 / 2 ~>"));
        // args[1] < 2 is false because 3 is not below 2. The elseif is true because args[0] is
        // "bob" and the undefined missing is falsy, so it prints b.
        assertEquals("b", engine.render("<if args[1] < 2>a<elseif args[0] == \"bob\" && !missing>b<else>c</if>"));
        // null, 0 and the empty string are all falsy, so the else branch runs.
        assertEquals("c", engine.render("<if null>a<elseif 0 or \"\">b<else>c</if>"));
        // Each loop variable i gets i_index from 0, and i_first and i_last as booleans.
        assertEquals("[x:0:true:false][y:1:false:true]",
                engine.render("<for i in [\"x\", \"y\"]>[{{ i }}:{{ i_index }}:{{ i_first }}:{{ i_last }}]<else>none</for>"));
        // An undefined list is treated as empty, so the for's else branch runs.
        assertEquals("none", engine.render("<for i in missing>x<else>none</for>"));
        // A block closed right before its outer block's closing or branch tag leaves that tag to
        // the outer block.
        assertEquals("b", engine.render("<if false><if true>a</if></if>b"));
        assertEquals("33c", engine.render("<for i in [1, 2]><for j in [3]>{{ j }}</for></for>c"));
        assertEquals("e", engine.render("<if false><for k in [1]>{{ k }}</for><else>e</if>"));
        assertEquals("q", engine.render("<if false><if false>p</if><else>q</if>"));
        // 3 + 4 sets n to 7. A map or list literal prints as JSON, where the bare key n becomes
        // "n" and null stays null.
        assertEquals("7 {\"n\":7,\"s\":[\"a\",null]}", engine.render("<set n = 3 + 4>{{ n }} {{ {n: n, \"s\": [\"a\", null]} }}"));
    }

    @Test
    void returnAndRequireEndTheRenderWithTheirValue() {
        // return drops everything printed so far: "a" and "b" are gone and only "done 2" is left.
        assertEquals("done 2", engine.render("a<set x = 2><if true>b<return \"done \" + x></if>c"));
        assertEquals("", engine.render("a<return>"));
        // args has two items, so args[2] is missing and the require fails. Its output is the text
        // after return.
        assertEquals("Usage: /give name", engine.render("<require args[2] return Usage: /give name>later"));
        // Without a return text, a failed require prints "Requirement failed".
        assertEquals("Requirement failed", engine.render("<require args[2]>later"));
        // The string "3" equals the number 3, so the require passes and rendering goes on.
        assertEquals("later", engine.render("<require args[1] == 3>later"));
    }

    @Test
    void callsFunctionsAndBroadcastsToPlayersAndConsole() {
        server.runConsole("join alice");
        // The encoder gives "aGk" for "hi", and the added "=" makes "aGk=". random(5, 5) can only
        // give 5, so both bounds are inclusive.
        assertEquals("aGk= true", engine.render("{{ base64_encode(\"hi\") + \"=\" }} {{ random(5, 5) == 5 }}"));
        // <do> prints nothing. The &a colour code does not show in the broadcast line that alice
        // and the console receive.
        assertEquals("", engine.render("<do mc.broadcast(\"&aEvent: \" + args[0] + \", amount=\" + 5)>"));
        server.awaitOutput("[alice] Event: bob, amount=5", 5000);
        assertTrue(server.output().contains("Event: bob, amount=5"));
    }

    @Test
    void httpFunctionsSendTokenAndJsonAndReadTheAnswer() throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler echoes the method, the Authorization header and the body, replies with
        // status 201 and sets cookie sid=abc, so one response line shows what the helpers sent.
        web.createContext("/api", exchange -> {
            // The method as a server that reads X-HTTP-Method-Override takes it.
            String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String seen = (method != null ? method : exchange.getRequestMethod()) + " " + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = seen.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Set-Cookie", "sid=abc; Path=/");
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            engine.getContext().setVariable("url", "http://127.0.0.1:" + web.getAddress().getPort() + "/api");
            // http_bearer sets the token for later calls. A map sent with http_post goes as JSON.
            // The cookie from Set-Cookie is kept for http_get_cookie.
            assertEquals("201 POST Bearer tok {\"amount\":5} abc", engine.render("<do http_bearer(\"tok\")>"
                    + "<set r = http_post(url, {amount: 5})>{{ http_code(r) }} {{ http_body(r) }} {{ http_get_cookie(\"sid\") }}"));
            // The bearer token set in the previous render still applies here. A response printed
            // directly shows its code, then its body.
            assertEquals("201 PATCH Bearer tok x", engine.render("{{ http_patch(url, \"x\") }}"));
        } finally {
            web.stop(0);
        }
        // Nothing listens on port 1, so the failed request gives code -1 instead of throwing.
        assertEquals("-1", engine.render("{{ http_code(http_get(\"http://127.0.0.1:1/\")) }}"));
    }

    @Test
    void incrementsAnAttributeThenReadsIt() {
        // The two increments of 2 and 1 leave wins at 3, stored as a number in bot_attributes.yml.
        engine.render("<do bot.getAttribute(\"wins\").increment(2)><do bot.getAttribute(\"wins\").increment(1)>");
        assertEquals("3", engine.render("{{ bot.getAttribute(\"wins\") }}"));
        assertEquals(3, YamlConfiguration.loadConfiguration(new File(dir.toFile(), "bot_attributes.yml")).getInt("wins"));
        // Without a member id or player uuid there is no member to read or change.
        engine.render("<do member.getAttribute(\"wins\").increment(1)>");
        // member's value prints empty, while the bare getAttribute reads the bot's 3.
        assertEquals("|3", engine.render("{{ member.getAttribute(\"wins\") }}|{{ getAttribute(\"wins\") }}"));
        engine.getContext().setVariable("_discord_member_id", "4001");
        // Once a member id is set, the bare getAttribute refers to the member. The member starts
        // from 0, so decrement(4) gives -4 and the bot's 3 is untouched.
        engine.render("<do getAttribute(\"wins\").decrement(4)>");
        assertEquals("-4 3", engine.render("{{ member.getAttribute(\"wins\") }} {{ bot.getAttribute(\"wins\") }}"));
    }

    @Test
    void badExpressionsFailNamingTheExpression() {
        // The error message includes the failing expression, so a broken template can be found by
        // its text.
        RuntimeException syntax = assertThrows(RuntimeException.class, () -> engine.render("x {{ args[0] + }}"));
        assertTrue(syntax.getMessage().contains("args[0] +"), syntax.getMessage());
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> engine.render("<do nope(1)>"));
        assertTrue(unknown.getMessage().contains("nope(1)"), unknown.getMessage());
        // A decided && does not run its right side, so no cookie is set.
        assertEquals("false|", engine.render("{{ false && http_cookie(\"k\", \"v\") }}|{{ http_get_cookie(\"k\") }}"));
    }
}
