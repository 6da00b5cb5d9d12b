/*
 * Runs the builder server module as JavaScript would and talks to it over raw loopback sockets.
 * Before each test a module reached by its registered name starts on a temporary Documents folder,
 * and its token is read back from the returned URL. After each test the module is stopped. The
 * tests cover page serving with token substitution, saving uploaded images into family folders,
 * file-name cleaning, the tracking endpoint, redirects and not-found replies, and stopping.
 */
package com.cyvevio.overlay;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;

/** The builder server, called as JavaScript calls it, and spoken to over loopback HTTP. */
@RunWith(RobolectricTestRunner.class)
public class BuilderServerModuleTest {
    /**
     * Bytes posted as an image upload; the server accepts them, while a plain-text body is refused
     * with 400.
     */
    private static final byte[] PNG = {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BuilderServerModule server;
    private File baseDir;
    private int port;
    private String token;

    @Before
    public void startServer() throws Exception {
        // Every call builds a new activity, so each call gives its own module instance.
        server = FromJs.module("CyvevioBuilderServer");
        baseDir = tmp.newFolder("Documents");
        // The builder page carries the save-token placeholder so the tests can check that the
        // server substitutes the token into it.
        ReadableMap started = start(server, "<p>__CYVEVIO_SAVE_TOKEN__</p>", baseDir.getPath());
        port = started.getInt("port");
        String url = started.getString("url");
        token = url.split("/")[3];
        assertEquals("http://127.0.0.1:" + port + "/" + token + "/builder.html", url);
    }

    @After
    public void stopServer() throws Exception {
        FromJs.Result stopped = new FromJs.Result();
        // Waits for the promise so that a rejected stop fails the test before the next test starts
        // another server.
        server.stop(stopped);
        stopped.await();
    }

    private ReadableMap start(BuilderServerModule module, String page, String dir) throws Exception {
        JavaOnlyMap families = new JavaOnlyMap();
        families.putString("weekly", "Weekly");
        FromJs.Result result = new FromJs.Result();
        // Arguments in order: builder page, gallery page, save folder, folder label used in
        // replies, family key to subfolder map, default subfolder, and a flag. A known family
        // saves under "Docs/Weekly", and an unknown one saves under "Docs/builder".
        module.start(page, "<g>__CYVEVIO_SAVE_TOKEN__</g>", dir, "Docs", families, "builder", false, result);
        return result.await();
    }

    /** Sends one request (head lines without the blank line) and returns the whole reply. */
    private String http(String head, byte[] body) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            // The blank line ends the head, so any body follows it directly.
            out.write((head + "\r\n\r\n").getBytes(UTF_8));
            if (body != null) out.write(body);
            out.flush();
            // readAllBytes returns only when the server closes the connection. ISO-8859-1 maps
            // each byte to one char, so string offsets match byte offsets.
            return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    private String post(String target, byte[] body) throws IOException {
        // Without Content-Length the server cannot know where the body ends.
        return http("POST " + target + " HTTP/1.1\r\nContent-Length: " + body.length, body);
    }

    /**
     * In "HTTP/1.1 200 OK", characters 9 to 11 hold the status code.
     */
    private static int status(String reply) { return Integer.parseInt(reply.substring(9, 12)); }

    private static String body(String reply) { return reply.substring(reply.indexOf("\r\n\r\n") + 4); }

    @Test
    public void startServesPagesAndASecondStartSwapsThem() throws Exception {
        // With the port free, the server takes its preferred port.
        assertEquals(47811, port);
        String builder = http("GET /" + token + "/builder.html HTTP/1.1", null);
        assertEquals(200, status(builder));
        assertEquals("<p>" + token + "</p>", body(builder));
        assertEquals("<g>__CYVEVIO_SAVE_TOKEN__</g>", body(http("GET /" + token + "/widget-gallery.html HTTP/1.1", null)));

        // A second start on a running module keeps the port and token and only replaces the served
        // page.
        ReadableMap again = start(server, "<p>new</p>", baseDir.getPath());
        assertEquals(port, again.getInt("port"));
        assertTrue(again.getString("url").contains("/" + token + "/"));
        assertEquals("<p>new</p>", body(http("GET /" + token + "/builder.html HTTP/1.1", null)));

        // With the preferred port taken, another server takes any free one.
        BuilderServerModule other = FromJs.module("CyvevioBuilderServer");
        int otherPort = start(other, "<p>other</p>", baseDir.getPath()).getInt("port");
        // This stop is not awaited, because only the chosen port is being checked.
        other.stop(new FromJs.Result());
        assertNotEquals(port, otherPort);
    }

    @Test
    public void saveWritesThePngUnderTheFamilyFolder() throws Exception {
        // "+" in the query decodes to a space. The reply's folder joins the label "Docs" with the
        // family's subfolder.
        String reply = post("/" + token + "/save?name=My+plan.png&family=weekly", PNG);
        assertEquals(200, status(reply));
        assertEquals("{\"ok\":true,\"name\":\"My plan.png\",\"folder\":\"Docs/Weekly\"}", body(reply));
        assertArrayEquals(PNG, Files.readAllBytes(new File(baseDir, "Weekly/My plan.png").toPath()));
    }

    @Test
    public void saveNamesFoldersAndRefusals() throws Exception {
        post("/" + token + "/save?name=a&family=weekly", PNG);
        // A repeated name gets " (2)" before the extension, and a name without an extension gains
        // ".png".
        assertTrue(body(post("/" + token + "/save?name=a&family=weekly", PNG)).contains("\"name\":\"a (2).png\""));
        assertTrue(body(post("/" + token + "/save?name=b&family=daily", PNG)).contains("\"folder\":\"Docs/builder\""));
        assertTrue(new File(baseDir, "builder/b.png").isFile());

        // A body that is not an image gets 400, and nothing is written.
        assertEquals(400, status(post("/" + token + "/save?name=c", "not a png".getBytes(UTF_8))));
        assertFalse(new File(baseDir, "builder/c.png").exists());
        // 26214401 is one byte over 25 × 1048576. The server answers 413 from the header alone,
        // before any body is sent.
        assertEquals(413, status(http("POST /" + token + "/save HTTP/1.1\r\nContent-Length: 26214401", null)));

        File notAFolder = tmp.newFile("plain-file");
        // Restarting with a plain file as the folder makes the save fail with 500.
        start(server, "<p></p>", notAFolder.getPath());
        assertEquals(500, status(post("/" + token + "/save?name=d", PNG)));

        // Leading dots and backslash are dropped, the colon becomes "_", and the extension is
        // lowercased.
        assertEquals("My_ plan.png", BuilderServerModule.cleanName("..\\My: plan.PNG"));
        assertEquals("x.png", BuilderServerModule.cleanName(".x"));
        assertEquals("planner-template.png", BuilderServerModule.cleanName(null));
        // A 90-character name is cut to 80 before ".png" is added.
        assertEquals("a".repeat(80) + ".png", BuilderServerModule.cleanName("a".repeat(90)));
    }

    @Test
    public void trackingPostIsAnsweredAtOnce() throws Exception {
        // The tracking path needs no token and gets 204 without waiting on anything.
        assertEquals(204, status(post("/api/track", "{\"event\":\"open\"}".getBytes(UTF_8))));
    }

    @Test
    public void otherRequestsRedirectToTheSiteOrAreNotFound() throws Exception {
        String redirect = http("GET /about?x=1 HTTP/1.1", null);
        assertEquals(302, status(redirect));
        // Unknown paths redirect to the site with the query dropped.
        assertTrue(redirect.contains("\r\nLocation: https://planner-site.example/about\r\n"));
        assertEquals(404, status(http("GET /favicon.ico HTTP/1.1", null)));
        // Under the token, only the two known pages are served.
        assertEquals(404, status(http("GET /" + token + "/other.html HTTP/1.1", null)));
    }

    @Test
    public void stopResolvesTrueAndClosesThePort() throws Exception {
        FromJs.Result stopped = new FromJs.Result();
        server.stop(stopped);
        assertEquals(true, stopped.await());
        // A refused or reset connection both count as closed.
        try {
            http("GET /" + token + "/builder.html HTTP/1.1", null);
            fail("the port still answers");
        } catch (SocketException refusedOrReset) {
            // A listener closed under its waiting accept lingers until that thread wakes, and
            // then resets a connection it queued meanwhile.
        }
    }
}
