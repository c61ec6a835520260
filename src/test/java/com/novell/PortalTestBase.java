/*
 * Starts one Portal for the whole test run on ports picked by the operating system, and puts the
 * sample directory back before each test by comparing every LDIF entry with the live one. The
 * ports are handed to the Portal as system properties set just before it is built. Helpers give
 * tests a plain UnboundID connection, a JNDI context bound as the public user, a count of open
 * connections to the LDAPS port, the last captured mail and a cookie-keeping Browser. The port
 * fields are set only in startPortal, so every helper here depends on it having run first.
 */
package com.novell;

import com.novell.nps.Portal;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldif.LDIFReader;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.junit.Before;
import org.junit.BeforeClass;

/** Starts the portal stand-in once on free ports; every test starts from the sample directory. */
public abstract class PortalTestBase
{
    /**
     * Static, so one Portal is shared by every subclass and test class in the same JVM.
     */
    protected static Portal portal;
    private static int httpPort;
    private static int ldapPort;
    private static int ldapsPort;

    @BeforeClass
    public static synchronized void startPortal() throws Exception
    {
        // Each subclass's @BeforeClass runs this again; synchronized with the null check, only the
        // first call builds a Portal and later calls return at once.
        if (portal != null)
            return;
        ldapPort = freePort();
        httpPort = freePort();
        // All ports are published as system properties before the Portal is constructed.
        System.setProperty("System.DirectoryAddress", "localhost:" + ldapPort);
        ldapsPort = freePort();
        System.setProperty("LDAPSSLPort", String.valueOf(ldapsPort));
        System.setProperty("Portal.HttpPort", String.valueOf(httpPort));
        System.setProperty("Portal.SmtpPort", String.valueOf(freePort()));
        portal = new Portal();
    }

    private static int freePort() throws Exception
    {
        // Binding port 0 lets the operating system choose a free port; the socket is closed on
        // return, so only the number is kept.
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    /** Puts every entry of the sample directory back as the LDIF has it. */
    @Before
    public void resetDirectory() throws Exception
    {
        try (LDAPConnection ldap = ldap(); LDIFReader ldif = new LDIFReader("stubs/directory.ldif"))
        {
            Entry entry;
            while ((entry = ldif.readEntry()) != null)
            {
                // Entry.diff gives the modifications that turn the live entry into the LDIF one,
                // ignoring the RDN; only entries named in the LDIF are reset, so an entry a test
                // adds elsewhere stays.
                List<Modification> mods = Entry.diff(ldap.getEntry(entry.getDN()), entry, true);
                // Entries that already match get no modify call at all.
                if (!mods.isEmpty())
                    ldap.modify(entry.getDN(), mods);
            }
        }
    }

    protected static LDAPConnection ldap() throws Exception
    {
        // The connection is not bound, and each caller closes it, as the tests do with
        // try-with-resources.
        return new LDAPConnection("localhost", ldapPort);
    }

    /** A JNDI context bound as the portal's public user. */
    protected static LdapContext jndi() throws Exception
    {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://localhost:" + ldapPort);
        env.put(Context.SECURITY_PRINCIPAL, "cn=portalpublic,ou=system,o=example");
        env.put(Context.SECURITY_CREDENTIALS, "publicpass");
        return new InitialLdapContext(env, null);
    }

    /** How many connections to the LDAPS listener this machine has open (Linux: /proc/net/tcp and tcp6). */
    protected static int ldapsConnections() throws Exception
    {
        // /proc lists ports as four uppercase hex digits after a colon; port 636, for example,
        // becomes ":027C".
        String remotePort = String.format(":%04X", ldapsPort);
        int open = 0;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
        {
            for (String line : Files.readAllLines(Path.of(table)))
            {
                // columns: sl local_address rem_address st ...; state 01 is ESTABLISHED
                String[] columns = line.trim().split("\\s+");
                // Matching the remote address counts connections from this machine to the LDAPS
                // port; the header line has "rem_address" in this column, so it never matches.
                if (columns[2].endsWith(remotePort) && columns[3].equals("01"))
                    open++;
            }
        }
        return open;
    }

    /** The MIME text of the last mail received for the address. */
    protected static String lastMailTo(String address) throws Exception
    {
        String last = null;
        // The loop runs through every message, so the last match wins; null comes back when no
        // message matches.
        for (String mail : portal.getMail().getMessages())
        {
            if (mail.contains("To: " + address))
                last = mail;
        }
        return last;
    }

    /** A browser with its own cookies, so its own portal session. */
    public static class Browser
    {
        /**
         * A CookieManager per instance keeps each Browser's session apart, and redirects are
         * followed so a post returns the page it finally lands on.
         */
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();

        public String get(String path) throws Exception
        {
            return send(HttpRequest.newBuilder(URI.create("http://localhost:" + httpPort + path)).GET());
        }

        /** Posts name, value, name, value, ... as a form. */
        public String post(String path, String... form) throws Exception
        {
            StringBuilder body = new StringBuilder();
            // Arguments come in name/value pairs and only values are URL-encoded; "username", "a
            // b" becomes "username=a+b", and an odd count fails on form[i + 1].
            for (int i = 0; i < form.length; i += 2)
                body.append(i == 0 ? "" : "&").append(form[i]).append('=')
                        .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
            return send(HttpRequest.newBuilder(URI.create("http://localhost:" + httpPort + path))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        }

        private String send(HttpRequest.Builder request) throws Exception
        {
            // Only the body is returned; tests judge a response by its page text, not its status.
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        }

        public String login(String user, String password) throws Exception
        {
            return post("/login", "username", user, "password", password);
        }
    }
}
