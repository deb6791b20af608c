/*
 * Exercises the token server round trip: create a server, register an access definition, save it
 * to a folder, reload the server and the client recipe, then mint a client token and validate it.
 * Validation returns null, not an exception, for blocked definitions, unknown keys, garbled
 * strings and tokens past their validity delay. Saving twice to the same folder is refused.
 */
package org.jalrenor.security.token;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TokenServerFactoryTest {

    @Test
    void clientTokenFromSavedRecipeValidatesOnLoadedServer(@TempDir File dir) {
        TokenServer server = TokenServerFactory.createTokenServer("store", 10);
        ServerAccessDefinition definition = server.createServerToken("app", "rw");
        TokenServerFactory.saveTokenServer(server, dir);

        TokenServer loaded = TokenServerFactory.loadTokenServer(dir, "store");
        ClientTokenRecipe recipe = TokenServerFactory.loadClientAccessConfig(dir, "store", "app");
        String token = ClientAccessToken.createNewClientToken(recipe, "agent-1").getEncryptedToken();
        ServerAccessDefinition found = loaded.validateAndGet(token);
        // The reloaded server returns a definition equal to the one registered before saving.
        assertEquals(definition, found);
        assertEquals("rw", found.getPermissions());

        // Blocking applies to the token already cached by the first lookup.
        found.setBlocked(true);
        assertNull(loaded.validateAndGet(token));
    }

    @Test
    void unknownExpiredOrGarbledTokensGiveNullAndSavingTwiceIsRefused(@TempDir File dir) {
        TokenServer server = TokenServerFactory.createTokenServer("store", 10);
        ServerAccessDefinition definition = server.createServerToken("app", "rw");
        ClientTokenRecipe recipe = new ClientTokenRecipe(definition.getKeyHolder(), "app", server.getEncodedKeyPair());
        // The key holder comes from a fresh definition never registered with the server, so its
        // token matches nothing.
        ClientTokenRecipe unknown = new ClientTokenRecipe(new ServerAccessDefinition("app", "rw").getKeyHolder(), "app",
            server.getEncodedKeyPair());

        assertNull(server.validateAndGet(ClientAccessToken.createNewClientToken(unknown, "agent").getEncryptedToken()));
        assertNull(server.validateAndGet("not:a-token"));
        // A zero validity delay makes the token too old by the time it is validated, so it is
        // rejected.
        definition.setValidityDelayMs(0);
        assertNull(server.validateAndGet(ClientAccessToken.createNewClientToken(recipe, "agent").getEncryptedToken()));

        TokenServerFactory.saveTokenServer(server, dir);
        assertThrows(IllegalStateException.class, () -> TokenServerFactory.saveTokenServer(server, dir));
    }
}
