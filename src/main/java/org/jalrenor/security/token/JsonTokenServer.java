/*
 * Converts the token server, its access definitions, client recipes and access keys to and from
 * minimal-json objects under fixed member names. Writing builds nested objects: a server object
 * holds its name, cache size, key pair and an array of access definitions, and each definition is
 * an accessKey object with its other fields added. Reading parses text or a Reader into an object,
 * builds the TokenServer, then registers each array entry through addServerAccessToken. Missing
 * members mostly fall back to defaults, and the constructors then validate the values.
 */
package org.jalrenor.security.token;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.IOException;
import java.io.Reader;

import org.jalrenor.security.crypto.EncodedKeyPair;

/**
 * Wrapper that add Json encoding/decoding for {@link TokenServer}, {@link ServerAccessDefinition}, {@link ClientTokenRecipe}.
 */
public abstract class JsonTokenServer {
    /**
     * These member names are used for both writing and reading, so renaming one stops previously
     * saved JSON from loading that field.
     */
    public static final String SERVER_NAME = "serverName";
    public static final String MAX_TOKEN_CACHE_SIZE = "maxTokenCacheSize";
    public static final String ACCESS_TOKENS = "accessTokens";
    public static final String APPLICATION_NAME = "applicationName";
    public static final String ACCESS_KEY = "accessKey";
    public static final String PERMISSIONS = "permissions";
    public static final String CREATION_DATE = "creationDate";
    public static final String VALID_UNTIL_DATE = "validUntilDate";
    public static final String VALIDITY_DELAY_MS = "validityDelayMs";
    public static final String PRIVATE_KEY = "privateKey";
    public static final String PUBLIC_KEY = "publicKey";

    public static JsonObject toJsonObject(TokenServer tokenServer) {
        JsonObject result = new JsonObject().add(SERVER_NAME, tokenServer.getServerName())
            .add(MAX_TOKEN_CACHE_SIZE, tokenServer.getMaxTokenCacheSize());
        EncodedKeyPair encodedKeyPair = tokenServer.getEncodedKeyPair();
        // The key pair is written as top-level privateKey and publicKey members, next to
        // serverName rather than nested.
        addKeyToJsonObject(result, encodedKeyPair);
        JsonArray tokenArray = new JsonArray();
        for (ServerAccessDefinition token : tokenServer.getAccessTokens()) {
            tokenArray.add(toJsonObject(token));
        }
        result.add(ACCESS_TOKENS, tokenArray);
        return result;
    }

    public static TokenServer getTokenServer(String jsonContent) throws IOException {
        JsonObject jsonObject = Json.parse(jsonContent).asObject();
        return getTokenServer(jsonObject);
    }

    public static TokenServer getTokenServer(Reader reader) throws IOException {
        JsonObject jsonObject = Json.parse(reader).asObject();
        return getTokenServer(jsonObject);
    }

    private static TokenServer getTokenServer(JsonObject jsonObject) {
        // A missing serverName becomes null, which the TokenServer constructor rejects as blank; a
        // missing cache size defaults to 50.
        TokenServer result = new TokenServer(jsonObject.getString(SERVER_NAME, null), getEncodedKeyPair(jsonObject),
            jsonObject.getInt(MAX_TOKEN_CACHE_SIZE, 50));
        // Unlike the members above, accessTokens has no default here, so the server JSON must
        // contain this array.
        JsonArray accessTokens = jsonObject.get(ACCESS_TOKENS).asArray();
        for (JsonValue accessToken : accessTokens) {
            JsonObject members = accessToken.asObject();
            // Each definition goes through addServerAccessToken, which also clears the server's
            // received-token cache.
            result.addServerAccessToken(getServerAccessToken(members));
        }
        return result;
    }

    public static ServerAccessDefinition getServerAccessToken(JsonObject members) {
        // Missing dates get defaults: creationDate becomes the load time, validUntilDate becomes 0
        // (no end date, as TokenServer checks it), and the delay becomes five minutes. A missing
        // applicationName or permissions becomes null and is rejected by validateEntry.
        return new ServerAccessDefinition(members.getString(APPLICATION_NAME, null), members.getString(ACCESS_KEY, null),
            members.getString(PERMISSIONS, null), members.getLong(CREATION_DATE, System.currentTimeMillis()),
            members.getLong(VALID_UNTIL_DATE, 0L),
            members.getLong(VALIDITY_DELAY_MS, ServerAccessDefinition.DEFAULT_VALIDITY_DELAY_MS));
    }

    public static JsonObject toJsonObject(ClientTokenRecipe token) {
        // The client JSON has the shape {accessKey, applicationName, privateKey, publicKey},
        // starting from the access key object.
        JsonObject result = toJsonObject(token.getAccessToken());
        result.add(APPLICATION_NAME, token.getApplicationName());
        addKeyToJsonObject(result, token.getEncodedKeyPair());
        return result;
    }

    public static ClientTokenRecipe getClientConfig(Reader reader) throws IOException {
        JsonObject jsonObject = Json.parse(reader).asObject();
        // The recipe constructor drops any private key, so a JSON holding a full key pair still
        // yields a client recipe with only the public key.
        return new ClientTokenRecipe(getAccessToken(jsonObject), jsonObject.getString(APPLICATION_NAME, null), getEncodedKeyPair(jsonObject));
    }

    public static ClientTokenRecipe getClientConfig(String jsonContent) throws IOException {
        JsonObject jsonObject = Json.parse(jsonContent).asObject();
        return new ClientTokenRecipe(getAccessToken(jsonObject), jsonObject.getString(APPLICATION_NAME, null), getEncodedKeyPair(jsonObject));
    }

    public static EncodedKeyPair getEncodedKeyPair(JsonObject jsonObject) {
        // An absent member becomes null in the key pair.
        return new EncodedKeyPair(jsonObject.getString(PRIVATE_KEY, null), jsonObject.getString(PUBLIC_KEY, null));
    }

    public static void addKeyToJsonObject(JsonObject result, EncodedKeyPair encodedKeyPair) {
        result.add(PRIVATE_KEY, encodedKeyPair.getEncodedPrivateKey())
            .add(PUBLIC_KEY, encodedKeyPair.getEncodedPublicKey());
    }

    public static JsonObject toJsonObject(ServerAccessDefinition token) {
        // Each add call returns the same object, so the definition's fields are appended to the
        // accessKey object.
        return toJsonObject(token.getKeyHolder())
            .add(APPLICATION_NAME, token.getApplicationName())
            .add(PERMISSIONS, token.getPermissions())
            .add(CREATION_DATE, token.getCreationDate())
            .add(VALID_UNTIL_DATE, token.getValidUntilDate())
            .add(VALIDITY_DELAY_MS, token.getValidityDelayMs());
    }

    public static AccessKeyHolder getAccessToken(JsonObject jsonObject) {
        // A missing accessKey becomes null, and AccessKeyHolder rejects it as blank.
        return new AccessKeyHolder(jsonObject.getString(ACCESS_KEY, null));
    }

    public static JsonObject toJsonObject(AccessKeyHolder token) {
        return new JsonObject()
            .add(ACCESS_KEY, token.getAccessKey());
    }
}
