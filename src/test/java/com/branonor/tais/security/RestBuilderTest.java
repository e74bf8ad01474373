/*
 * Starts a JDK HttpServer on a loopback port before each test and stops it after, so a
 * RestTemplate built by RestBuilder is exercised over a real HTTP round trip. The server answers
 * /v1/services with a fixed HAL-style JSON body. The test checks that a bare path is resolved
 * against the base URL and that the body binds to Resources of maps.
 */
package com.branonor.tais.security;

import static org.junit.Assert.assertEquals;

import com.branonor.tais.config.BrainProperties;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.hateoas.Resources;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class RestBuilderTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back through getAddress
        // when it builds the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/services", exchange -> {
            byte[] body = "{\"content\":[{\"id\":\"/group/app\"}],\"links\":[]}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length is the exact byte count of the body, and closing the stream in
            // the try block completes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void unsecuredTemplateResolvesPathsAgainstTheUrlAndReadsResources() throws Exception {
        // Only scheme, host and the chosen port are given, and the flag is false, the case the
        // test name calls unsecured.
        RestTemplate rest = new RestBuilder(new BrainProperties())
                .buildRestTemplate("http://127.0.0.1:" + server.getAddress().getPort(), false);

        // The anonymous ParameterizedTypeReference keeps the full generic type at runtime, so the
        // content array binds to maps. Only the path is passed, so the template has to add the
        // base URL itself.
        Resources<Map<String, Object>> services = rest.exchange("/v1/services", HttpMethod.GET, null,
                new ParameterizedTypeReference<Resources<Map<String, Object>>>() {
                }).getBody();

        assertEquals(1, services.getContent().size());
        assertEquals("/group/app", services.getContent().iterator().next().get("id"));
    }
}
