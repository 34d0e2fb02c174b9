package com.talbetro.mod;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The live chat: Y shows or hides the box, J opens it to type, Enter sends with the portfolio's name and key. */
class ChatTest extends Game {
    @Test
    void chatBoxTypesSendsAndHearsTheStream() throws Exception {
        // The two ESCAPEs close anything an earlier test left open.
        run("key ESCAPE", "key ESCAPE", "key Y");
        until(() -> !Settings.get().chatShown, "Y to hide the chat");
        assertFalse(run("look").contains("Live Chat"));

        // With the box hidden, J alone keeps the chat connected.
        signIn("wrong-key");
        run("key J");
        until(() -> MC.gui.screen() instanceof ChatScreen, "J to open the chat");
        run("type hello market", "key ENTER");
        lookFor("Wrong portfolio name or key");

        signIn("steve-key");
        // The text refused earlier is still in the box, so ENTER alone sends it again.
        run("key ENTER");
        lookFor("Steve hello market");

        // Another player's message arrives on the /chat stream.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(System.getProperty("talbetro.chat") + "/chat/send"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"n\":\"Alex\",\"p\":\"alex-key\",\"m\":\"selling elytra\"}")).build(),
                HttpResponse.BodyHandlers.discarding());
        // Both lines must be on one frame, so the earlier message is still kept.
        assertTrue(lookFor("Alex selling elytra").contains("Steve hello market"));
        run("key ESCAPE", "key Y");
        lookFor("Live Chat");
    }
}
