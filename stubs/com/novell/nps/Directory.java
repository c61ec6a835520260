// Stand-in for the directory server that the code reads over LDAP: an UnboundID in-memory server with schema
// checking off, loaded from an LDIF, listening for LDAP and LDAPS on localhost. The LDAPS certificate is made at
// start, and this JVM is told to trust it before any SSL is used.
package com.novell.nps;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.cert.ManageCertificates;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class Directory
{
    private static ObjectPair<File, char[]> keyStore = null;

    public Directory(String ldif, String host, int port, int sslPort) throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("o=example", "cn=Security");
        config.setSchema(null);
        ObjectPair<File, char[]> keyStore = keyStore(host);
        SSLUtil serverSSL = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond()), null);
        InetAddress localhost = InetAddress.getLoopbackAddress();
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", localhost, port, null),
                InMemoryListenerConfig.createLDAPSConfig("LDAPS", localhost, sslPort,
                        serverSSL.createSSLServerSocketFactory(), null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldif);
        trust(keyStore.getFirst(), keyStore.getSecond());
        server.startListening();
    }

    /**
     * A self-signed certificate for the given host name, made once a JVM, since the JVM keeps its first default SSL
     * socket factory.
     */
    private static synchronized ObjectPair<File, char[]> keyStore(String host) throws Exception
    {
        if (keyStore == null)
        {
            File file = File.createTempFile("portal-ldaps", ".jks");
            file.delete();
            file.deleteOnExit();
            char[] password = UUID.randomUUID().toString().toCharArray();
            ResultCode rc = ManageCertificates.main(null, OutputStream.nullOutputStream(), System.err,
                    "generate-self-signed-certificate", "--keystore", file.getPath(), "--keystore-password",
                    new String(password), "--keystore-type", "JKS", "--alias", "server-cert", "--subject-dn",
                    "CN=" + host, "--subject-alternative-name-dns", host);
            if (rc != ResultCode.SUCCESS)
                throw new IllegalStateException("Cannot make the LDAPS certificate: " + rc);
            keyStore = new ObjectPair<>(file, password);
        }
        return keyStore;
    }

    /** Makes the certificate in the key store the one this JVM trusts for SSL. */
    private static void trust(File keyStoreFile, char[] password) throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStoreFile))
        {
            keyStore.load(in, password);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
    }
}
