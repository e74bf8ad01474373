/*
 * Every public operation goes through call, which sends one HTTP request and turns an error answer
 * into ArangoException. Callers either catch that exception to accept an expected errorNum or pass
 * the failure to error, which logs it and appends it to the shared errors list under that list's
 * lock. Writes go through write, which makes sure the collection exists and then posts the
 * document with an encoded key. Reads page through an AQL cursor and bind each document back with
 * read. flushErrors empties the list that error fills.
 */
package com.branonor.tais.persistence;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.tais.cns.memory.MemoryAdapter;
import com.branonor.tais.persistence.model.Persistable;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Long-term memory in ArangoDB, through its HTTP API on the database "_system": one collection per
 * persistent type, named after the type's simple name, and one document per object, keyed by its
 * persistence id (or the id given). Documents hold the object's Jackson JSON, which the model's own
 * deserializers read back. No failure escapes: it is logged and gathered in {@link MemoryAdapter#errors},
 * and the call answers empty.
 */
public class ArangoMemoryAdapter implements MemoryAdapter {

    private static final Logger log = LoggerFactory.getLogger(ArangoMemoryAdapter.class);

    private static final String DATABASE = "_system";

    /** ArangoDB's error number for a collection that does not exist. */
    private static final int COLLECTION_NOT_FOUND = 1203;

    private static final int DUPLICATE_NAME = 1207;

    /**
     * Shared by all instances and threads; unknown JSON properties are skipped instead of failing
     * the read.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String baseUrl;

    private final String authorization;

    private final RestTemplate rest;

    public ArangoMemoryAdapter(String url, String user, String pass) {
        this.baseUrl = (url == null ? "" : url.replaceAll("/+$", "")) + "/_db/" + DATABASE;
        // Built once as an HTTP Basic header value; with no user, call sends no Authorization
        // header.
        this.authorization = user == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        // 5 s to connect and 30 s to read, so an unreachable server fails a call instead of
        // blocking it.
        requestFactory.setConnectTimeout(5000);
        requestFactory.setReadTimeout(30000);
        this.rest = new RestTemplate(requestFactory);
        // Error statuses are read from ArangoDB's answer (errorNum) instead of being thrown.
        this.rest.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                return false;
            }
        });
    }

    @Override
    public Optional<String> save(Persistable object) {
        // The try also covers reading the id, so a null object ends in a NullPointerException that
        // is recorded under "save" rather than thrown.
        try {
            return save(object.getPersistenceId(), object);
        } catch (Exception e) {
            error("save", object, e);
            return Optional.empty();
        }
    }

    /**
     * Inserts a new document; an object already stored under the same id is not replaced (the
     * conflict is an error, see update).
     */
    @Override
    public Optional<String> save(String id, Persistable object) {
        return write(id, object, false);
    }

    @Override
    public Optional<String> update(Persistable object) {
        try {
            return update(object.getPersistenceId(), object);
        } catch (Exception e) {
            error("update", object, e);
            return Optional.empty();
        }
    }

    /**
     * Replaces the document stored under the id, or inserts it when there is none.
     */
    @Override
    public Optional<String> update(String id, Persistable object) {
        return write(id, object, true);
    }

    @Override
    public void delete(Persistable object) {
        try {
            // A missing document or collection comes back as an error answer, so deleting
            // something never stored is recorded in errors too.
            call(HttpMethod.DELETE, "/_api/document/{collection}/{key}", null,
                    collection(object.getClass()), key(object.getPersistenceId()));
        } catch (Exception e) {
            error("delete", object, e);
        }
    }

    @Override
    public void truncate(Class<? extends Persistable> tClass) {
        try {
            call(HttpMethod.PUT, "/_api/collection/{collection}/truncate", null, collection(tClass));
        } catch (ArangoException e) {
            // A collection that was never created holds nothing to truncate.
            if (e.errorNum != COLLECTION_NOT_FOUND) {
                error("truncate", tClass.getName(), e);
            }
        } catch (Exception e) {
            error("truncate", tClass.getName(), e);
        }
    }

    /**
     * Every stored Persistable whose type is none of the given types (nor a subtype of one).
     */
    @Override
    public List<Persistable> load(Class<? extends Persistable>... constraints) {
        // A null array, as from an explicit null varargs argument, excludes nothing.
        List<Class<? extends Persistable>> excluded = constraints == null
                ? Collections.emptyList() : Arrays.asList(constraints);
        List<Persistable> loaded = new ArrayList<>();
        for (Class<? extends Persistable> type : findPersistentTypes()) {
            // write names each collection after the object's concrete class, so interfaces and
            // abstract types have no collection and are skipped. isAssignableFrom also drops
            // subtypes: excluding Parameter drops ServiceConfigurationParameter.
            if (!type.isInterface() && !Modifier.isAbstract(type.getModifiers())
                    && excluded.stream().noneMatch(c -> c.isAssignableFrom(type))) {
                loaded.addAll(loadOf(type));
            }
        }
        return loaded;
    }

    @Override
    public <T extends Persistable> List<T> loadOf(Class<T> tClass) {
        List<T> loaded = new ArrayList<>();
        try {
            ObjectNode query = mapper.createObjectNode();
            // The collection name is a bind parameter; the double @ marks it as a collection in
            // AQL.
            query.put("query", "FOR d IN @@collection RETURN d");
            query.putObject("bindVars").put("@collection", collection(tClass));
            JsonNode page = call(HttpMethod.POST, "/_api/cursor", query);
            // The POST gives the first batch. While hasMore is true, a PUT on the cursor id
            // fetches the next batch, and a page without hasMore ends the loop.
            while (true) {
                for (JsonNode document : page.path("result")) {
                    // A document that does not bind is recorded by read and skipped, so one bad
                    // document does not lose the rest.
                    read(document, tClass).ifPresent(loaded::add);
                }
                if (!page.path("hasMore").asBoolean(false)) {
                    break;
                }
                page = call(HttpMethod.PUT, "/_api/cursor/{id}", null, page.path("id").asText());
            }
        } catch (ArangoException e) {
            // Nothing of this type has been stored yet.
            if (e.errorNum != COLLECTION_NOT_FOUND) {
                error("load", tClass.getName(), e);
            }
        } catch (Exception e) {
            error("load", tClass.getName(), e);
        }
        return loaded;
    }

    @Override
    public boolean isAlive() {
        try {
            // True only when the call succeeds and the answer has a non-null version; a failure is
            // only warned about and is not added to errors.
            return call(HttpMethod.GET, "/_api/version", null).hasNonNull("version");
        } catch (Exception e) {
            log.warn("ArangoDB at {} does not answer: {}", baseUrl, e.getMessage());
            return false;
        }
    }

    @Override
    public void flushErrors() {
        // Same lock as error, so no message can be added between logging and clearing and then be
        // lost.
        synchronized (errors) {
            errors.forEach(error -> log.debug("Flushing memory error: {}", error));
            errors.clear();
        }
    }

    private Optional<String> write(String id, Persistable object, boolean overwrite) {
        try {
            String collection = collection(object.getClass());
            // Runs before every write. An existing collection answers DUPLICATE_NAME, which
            // createCollection ignores, so the first object of a type creates its collection.
            createCollection(collection);
            ObjectNode document = mapper.valueToTree(object);
            // The id is stored in encoded form; a null id fails inside key and is recorded like
            // any other failure.
            document.put("_key", key(id));
            // overwrite=true replaces a document with the same key; with false, ArangoDB refuses
            // it as a conflict, which call throws.
            JsonNode answer = call(HttpMethod.POST, "/_api/document/{collection}?overwrite={overwrite}", document,
                    collection, overwrite);
            // The answer gives the encoded key, so an id 'a b' comes back as 'a%20b'.
            return Optional.of(answer.path("_key").asText());
        } catch (Exception e) {
            error(overwrite ? "update" : "save", id, e);
            return Optional.empty();
        }
    }

    private void createCollection(String collection) throws IOException {
        ObjectNode body = mapper.createObjectNode();
        body.put("name", collection);
        try {
            call(HttpMethod.POST, "/_api/collection", body);
        } catch (ArangoException e) {
            // Any other error is rethrown to write, which records it and answers empty.
            if (e.errorNum != DUPLICATE_NAME) {
                throw e;
            }
        }
    }

    private <T> Optional<T> read(JsonNode document, Class<T> tClass) {
        try {
            // Copied so that removing fields leaves the cursor page unchanged; a document that is
            // not a JSON object fails the cast and is recorded.
            ObjectNode fields = ((ObjectNode) document).deepCopy();
            // ArangoDB's own attributes are dropped so that only the object's JSON reaches the
            // deserializer.
            fields.remove(Arrays.asList("_key", "_id", "_rev"));
            return Optional.of(mapper.treeToValue(fields, tClass));
        } catch (Exception e) {
            error("read", document.path("_id").asText(), e);
            return Optional.empty();
        }
    }

    /**
     * Sends one request and gives ArangoDB's JSON answer; an error answer is thrown as ArangoException.
     */
    private JsonNode call(HttpMethod method, String path, JsonNode body, Object... uriVariables) throws IOException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        if (authorization != null) {
            headers.set(HttpHeaders.AUTHORIZATION, authorization);
        }
        // Bytes both ways, so that JSON stays UTF-8 whatever charset the headers name.
        ResponseEntity<byte[]> response = rest.exchange(baseUrl + path, method,
                new HttpEntity<>(body == null ? null : mapper.writeValueAsBytes(body), headers),
                byte[].class, uriVariables);
        // An empty body reads as an empty object, so the path lookups below give missing nodes
        // instead of failing.
        JsonNode answer = response.getBody() == null ? mapper.createObjectNode() : mapper.readTree(response.getBody());
        // The error handler lets every status through, so this check is where errors are found.
        // errorNum is 0 when the answer has none, and the message falls back to the HTTP reason
        // phrase.
        if (response.getStatusCode().is4xxClientError() || response.getStatusCode().is5xxServerError()) {
            throw new ArangoException(response.getStatusCode().value(), answer.path("errorNum").asInt(),
                    answer.path("errorMessage").asText(response.getStatusCode().getReasonPhrase()));
        }
        return answer;
    }

    private static String collection(Class<?> type) {
        return type.getSimpleName();
    }

    /**
     * Document keys allow only some characters: any other byte (of the UTF-8 form) is written as %XX.
     */
    private static String key(String id) {
        StringBuilder key = new StringBuilder();
        // Works on each byte of the UTF-8 form. Non-ASCII bytes are negative in Java, so b > 0
        // sends them to the escape branch.
        for (byte b : id.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) b;
            if (b > 0 && (Character.isLetterOrDigit(c) || "_-:.@()=,;$!*'".indexOf(c) >= 0)) {
                key.append(c);
            } else {
                // Each byte is masked to 0..255, so 'é' (C3 A9) becomes '%C3%A9' and a space
                // becomes '%20'. '%' is not in the allowed set either and becomes '%25'.
                key.append(String.format("%%%02X", b & 0xff));
            }
        }
        return key.toString();
    }

    private void error(String operation, Object subject, Exception e) {
        String message = "ArangoDB " + operation + " of " + subject + " failed: " + e.getMessage();
        log.error(message);
        // The stack trace is logged only at debug; the error line carries just the message.
        log.debug(message, e);
        synchronized (errors) {
            errors.add(message);
        }
    }

    private static class ArangoException extends RuntimeException {

        /**
         * Kept so that callers can accept particular ArangoDB errors, such as
         * COLLECTION_NOT_FOUND; the HTTP status goes only into the message.
         */
        private final int errorNum;

        ArangoException(int status, int errorNum, String message) {
            super(status + " " + errorNum + " " + message);
            this.errorNum = errorNum;
        }
    }
}
