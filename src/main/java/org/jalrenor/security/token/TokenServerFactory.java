package org.jalrenor.security.token;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import org.jalrenor.security.crypto.DecodedKeyPair;
import org.jalrenor.security.crypto.EncodedKeyPair;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static helpers for creating, naming, saving and loading token servers; it is abstract
 * so it cannot be instantiated directly.
 */
public abstract class TokenServerFactory {

    public static final String SERVER_KEY_POSTFIX = "-server.key.json";
    public static final String CLIENT_CONFIG_POSTFIX = "-client-access.pub.json";

    public final static int TOKEN_SERVER_KEY_SIZE = 1024;

    public final static int MAX_TOKEN_LENGTH = 117;

    private static final Logger log = LoggerFactory.getLogger(TokenServerFactory.class);

    /**
     * Create a Binary Store token server
     *
     * @return the new token server with the server tokens of its known applications
     */

    public static TokenServer createBinaryStoreTokenServer() {
        log.debug("Creating binarystore token server");
        // The binary store server is created with a token cache size of 50.
        TokenServer tokenServer = createTokenServer("binarystore", 50);

        tokenServer.createServerToken("artifactory-manager", "rawmd");
        tokenServer.createServerToken("artifactory", "raw");
        tokenServer.createServerToken("xray", "ra");

        return tokenServer;
    }

    /**
     * Create a new token server from scratch
     *
     * @param serverName        - the server name
     * @param maxTokenCacheSize - the token cache size of the server
     * @return the new token server
     */

    public static TokenServer createTokenServer(String serverName, int maxTokenCacheSize) {
        log.debug("Creating new token server for " + serverName);

        // Every call generates a new key pair of TOKEN_SERVER_KEY_SIZE bits, so two servers
        // created under the same name never share keys.
        KeyPair keyPair = JFrogCryptoHelper.generateKeyPair(TOKEN_SERVER_KEY_SIZE);
        return new TokenServer(serverName, new EncodedKeyPair(new DecodedKeyPair(keyPair), null), maxTokenCacheSize);
    }

    /**
     * Converts the provided token server to Json files content. It can have more than 1 file. A main file for the server itself and other
     * files for each authorized access token holder's token recipe with the public key so it can use the server to generate tokens.
     *
     * @param tokenServer - the token server to convert to JSON.
     * @return A map of file name to JSON file content representing the provided token server.
     */
    public static Map<String, String> tokenServerToJson(TokenServer tokenServer) {
        // The capacity is one entry for the server file plus one per access definition. If two
        // definitions share an application name, they map to the same key and the later one
        // replaces the earlier.
        Map<String, String> resultMap = new HashMap<>(1 + tokenServer.getAccessTokens().size());

        String serverName = tokenServer.getServerName();
        // The server's own entry is keyed by the same name that saveTokenServer uses for the key
        // file.
        resultMap.put(getTokenServerConfigName(serverName), JsonTokenServer.toJsonObject(tokenServer).toString());


        for (ServerAccessDefinition serverAccessDefinition : tokenServer.getAccessTokens()) {
            String applicationName = serverAccessDefinition.getApplicationName();
            String clientName = getClientAccessConfigName(serverName, applicationName);

            // Each client recipe pairs its own key holder with the server's single encoded key
            // pair, so all clients of one server carry the same key pair.
            resultMap.put(clientName, JsonTokenServer.toJsonObject(
                    new ClientTokenRecipe(serverAccessDefinition.getKeyHolder(),
                                          applicationName,
                                          tokenServer.getEncodedKeyPair())).toString());
        }



        return resultMap;
    }

    /**
     * Load server
     *
     * @param serverKeyFileContent - JSON content of the Token Server key file
     * @return - the loaded Token Server
     * @throws RuntimeException - in case parsing fails.
     */

    public static TokenServer loadTokenServer(String serverKeyFileContent) {
        try {
            return JsonTokenServer.getTokenServer(serverKeyFileContent);
        } catch (IOException e) {
            // The content is passed through debugMessageForSensitiveStrings instead of being
            // placed in the message as is, because it holds the server key file's content.
            throw new RuntimeException("Could not parse Token Server JSON content '"
                                       + JFrogCryptoHelper.debugMessageForSensitiveStrings(serverKeyFileContent)
                                       + "' due to: " + e.getMessage(),
                                       e);
        }
    }

    /**
     * Load client access config
     *
     * @param clientAccessFileContent - JSON content of the client access config file
     * @return the loaded client token recipe configuration
     * @throws RuntimeException - in case parsing fails.
     */
    public static ClientTokenRecipe loadClientAccessConfig(String clientAccessFileContent) {
        try {
            return JsonTokenServer.getClientConfig(clientAccessFileContent);
        } catch (IOException e) {
            throw new RuntimeException("Could not parse Client access config json '"
                                       + JFrogCryptoHelper.debugMessageForSensitiveStrings(clientAccessFileContent)
                                       + "' due to: " + e.getMessage(),
                                       e);
        }
    }

    public static String getTokenServerConfigName(String serverName) {
        // For example, "binarystore" gives "binarystore-server.key.json".
        return serverName + SERVER_KEY_POSTFIX;
    }

    public static String getClientAccessConfigName(String serverName, String applicationName) {
        // For example, server "binarystore" and application "xray" give
        // "binarystore-xray-client-access.pub.json".
        return serverName + "-" + applicationName + CLIENT_CONFIG_POSTFIX;
    }

    /**
     * Saves a Token server and it's access tokens to the local file system.
     *
     * @param tokenServer    : The Token Server to save
     * @param securityFolder : the directory in which to save the files.
     * @throws IllegalStateException if a tokens server file already exists.
     */
    public static void saveTokenServer(TokenServer tokenServer, File securityFolder) {
        String serverName = tokenServer.getServerName();

        // Server file
        File serverKeyFile = getTokenServerKeyFile(securityFolder, serverName);
        // This check throws before any file is written, so an existing server key file is never
        // replaced and no client files are written in that case.
        if (serverKeyFile.exists()) {
            throw new IllegalStateException("Cannot create new token server key file for " + serverName + " since it already exists at "
                                            + serverKeyFile.getAbsolutePath());
        } else {
            log.info("Creating token server key file for {} at {}", serverName, serverKeyFile.getAbsolutePath());
            SecurityFolderHelper.saveKeyFile(serverKeyFile, writer -> JsonTokenServer.toJsonObject(tokenServer).writeTo(writer));
        }

        // Client files
        for (ServerAccessDefinition serverAccessDefinition : tokenServer.getAccessTokens()) {
            String applicationName = serverAccessDefinition.getApplicationName();
            File clientsFile = getClientConfigAccessFile(securityFolder, serverName, applicationName);
            log.info("Creating client config file for {} at {}", serverName + ":" + applicationName, clientsFile.getAbsolutePath());
            SecurityFolderHelper.saveKeyFile(clientsFile,
                        writer -> JsonTokenServer.toJsonObject(
                                new ClientTokenRecipe(serverAccessDefinition.getKeyHolder(), applicationName, tokenServer.getEncodedKeyPair()))
                                                 .writeTo(writer));

        }

    }

    public static File getTokenServerKeyFile(File securityFolder, String serverName) {
        return new File(securityFolder, getTokenServerConfigName(serverName));
    }

    public static File getClientConfigAccessFile(File securityFolder, String serverName, String applicationName) {
        return new File(securityFolder, getClientAccessConfigName(serverName, applicationName));
    }

    /**
     * Load the Token Server from the directory
     *
     * @param securityFolder : the directory from which to load the file
     * @param serverName     : The Token Server name to load
     * @return : The the Token Server or null if the file is not found.
     * @throws RuntimeException - in case parsing fails.
     */

    public static TokenServer loadTokenServer(File securityFolder, String serverName) {
        File keyFile = getTokenServerKeyFile(securityFolder, serverName);
        // A missing file yields null rather than an exception, so callers must check for null.
        // Only read or parse failures throw.
        if (!keyFile.exists()) {
            log.warn("Token server key file " + keyFile.getAbsolutePath() + " does not exists!");
            return null;
        }

        // Try-with-resources closes the reader whether parsing succeeds or throws.
        try (FileReader fileReader = new FileReader(keyFile)) {
            return JsonTokenServer.getTokenServer(fileReader);
        } catch (IOException e) {
            // Unlike the string overload, this message names only the file path and not its
            // content.
            throw new RuntimeException("Could not parse Token Server key file '"
                                       + keyFile.getAbsolutePath()
                                       + "' due to: " + e.getMessage(),
                                       e);
        }
    }

    /**
     * Load the client access token recipe configuration
     *
     * @param securityFolder  : the directory from which to load the file
     * @param serverName      : The Token Server name from which to load the config
     * @param applicationName : The clients application for which to load the config
     * @return the loaded client token recipe or null if the file is not found.
     */
    public static ClientTokenRecipe loadClientAccessConfig(File securityFolder, String serverName, String applicationName) {
        File configFile = getClientConfigAccessFile(securityFolder, serverName, applicationName);
        // As with the server file, a missing config file gives null and only read or parse
        // failures throw.
        if (!configFile.exists()) {
            log.warn("Client access config pub file " + configFile.getAbsolutePath() + " does not exists!");
            return null;
        }

        try (FileReader fileReader = new FileReader(configFile)) {
            return JsonTokenServer.getClientConfig(fileReader);
        } catch (IOException e) {
            throw new RuntimeException("Could not parse Client access config file '"
                                       + configFile.getAbsolutePath()
                                       + "' due to: " + e.getMessage(),
                                       e);
        }
    }

}
