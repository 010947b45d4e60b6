package io.ixlatra.appfuse.file.sftp;

import java.util.Objects;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;
import org.apache.sshd.client.keyverifier.ServerKeyVerifier;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;

/**
 * Creates Apache MINA SSHD clients for SFTP file storage.
 *
 * <p>The factory requires an explicit server key verifier.</p>
 */
public final class SftpSshClientFactory {

    private SftpSshClientFactory() {
    }

    /**
     * Creates and starts an SFTP SSH client with host config resolution, default key identities
     * and the SSH agent disabled.
     *
     * @param serverKeyVerifier verifier used to trust or reject SSH host keys
     */
    public static SshClient create(ServerKeyVerifier serverKeyVerifier) {
        // Clears host-config resolution, default key identities and the agent, so only the
        // password or key that SftpFileStorage adds to each session is used to authenticate.
        SshClient client = createWithUserConfiguration(serverKeyVerifier);
        client.setHostConfigEntryResolver(HostConfigEntryResolver.EMPTY);
        client.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
        client.setAgentFactory(null);
        return client;
    }

    /**
     * Creates and starts an SFTP SSH client that keeps the default user SSH
     * configuration integrations. See also {@link #create(ServerKeyVerifier)}.
     *
     * @param serverKeyVerifier verifier used to trust or reject SSH host keys
     */
    public static SshClient createWithUserConfiguration(ServerKeyVerifier serverKeyVerifier) {
        // A host-key verifier must always be supplied, because nothing here chooses one by
        // default.
        Objects.requireNonNull(serverKeyVerifier, "serverKeyVerifier is required");

        // The default client keeps its stock host-config, key-identity and agent settings. Only
        // the host-key verifier is replaced.
        SshClient client = SshClient.setUpDefaultClient();
        client.setServerKeyVerifier(serverKeyVerifier);
        client.start();
        return client;
    }
}
