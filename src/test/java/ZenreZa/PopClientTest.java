/*
 * Runs the mail-retrieval client against a GreenMail server that each test starts fresh with one
 * mailbox and two messages sent in through the send client. It also runs it against one-connection
 * servers on their own thread, which script the exact login lines an exchange must produce.
 * Clients come from client(), whose listener proxy records every listing event into the shared
 * listed list. Each test calls login before any other command and ends with quit or an expected
 * failure. The date test needs no server at all.
 */
package ZenreZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PopClientTest {
    /**
     * Long enough to need folding when sent; the retrieval test expects it back unchanged as this
     * one line.
     */
    private static final String SUBJECT = "A subject long enough to be folded onto a second line by the sender's header folding";
    private GreenMail mail;
    /**
     * Filled by the listener proxy with "number:third argument" for each fireMessageList call;
     * JUnit builds a new test instance per test, so each test starts with it empty.
     */
    private final List<String> listed = new ArrayList<>();

    @Before
    public void start() {
        // A dynamic-port setup lets SMTP and POP3 bind free ports, and the clients read the actual
        // ports back from the running servers.
        mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
        mail.start();
        // The login name differs from the address: mail is sent to the full address, while the
        // clients log in with the short name and this password.
        mail.setUser("bob@example.com", "bob", "secret");
        for (String body : new String[] {"First body.\r\n", "Second body.\r\n"}) {
            // A new send client per body gives two separate messages, which the tests expect as
            // numbers 1 and 2 in sending order.
            SmtpClient smtp = new SmtpClient(null, null);
            smtp.setHost(mail.getSmtp().getServerSetup().getBindAddress());
            smtp.setServerPort(mail.getSmtp().getPort());
            smtp.setFrom("ann@example.com");
            smtp.setTo("bob@example.com");
            smtp.setSubject(SUBJECT);
            smtp.setBody(body);
            smtp.send();
        }
    }

    @After
    public void stop() {
        mail.stop();
    }

    private PopClient client(String password) {
        // The proxy answers every ClientListener call with null, and only fireMessageList leaves a
        // trace.
        ClientListener events = (ClientListener) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ClientListener.class}, (proxy, method, args) -> {
                if (method.getName().equals("fireMessageList"))
                    listed.add(args[0] + ":" + args[2]);
                return null;
            });
        PopClient pop = new PopClient(events, null);
        pop.setHostName(mail.getPop3().getServerSetup().getBindAddress());
        pop.setServerPort(mail.getPop3().getPort());
        pop.setUsername("bob");
        pop.setPassword(password);
        return pop;
    }

    @Test
    public void retrievesListsAndDeletesWithUserAndPass() {
        PopClient pop = client("secret");
        // login must come first; list then fires one listener event per message, which the
        // assertions read back from listed.
        pop.login();
        pop.list();
        assertEquals(2, listed.size());
        assertTrue(listed.get(0).startsWith("1:"));
        assertEquals(2, pop.getMessageCount());
        pop.setMessageNumber(1);
        pop.retrieveMessage();
        assertEquals(SUBJECT, pop.getSubject());
        assertEquals("ann@example.com", pop.getFrom());
        assertEquals("First body.", pop.getMessageText().trim());
        // The count drops to 1 at once, but the server removes the message only when quit ends the
        // session, so the stored count is checked after quit.
        pop.deleteMessage();
        assertEquals(1, pop.getMessageCount());
        pop.quit();
        assertEquals(1, mail.getReceivedMessages().length);
    }

    @Test
    public void logsInWithSaslPlain() {
        PopClient pop = client("secret");
        // Mechanism 4 selects the exchange this test is named for; STAT's count of 2 afterwards
        // shows the session got in.
        pop.setAuthMechanism(4);
        pop.login();
        assertEquals(2, pop.getMessageCount());
        pop.quit();
    }

    @Test
    public void wrongPasswordIsAProtocolError() {
        try {
            // The wrong password must make login throw, so fail runs only if login returns.
            client("wrong").login();
            fail("logged in");
        } catch (ProtocolException e) {
            assertEquals(171, e.getCode());
        }
    }

    /** RFC 1939's APOP example, answered by a one-session server that checks the digest line. */
    @Test
    public void apopSendsTheDigestOfTimestampAndPassword() throws Exception {
        // Port 0 lets the system pick a free port, which the client reads back through
        // getLocalPort.
        try (ServerSocket server = new ServerSocket(0)) {
            Thread session = new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    OutputStream out = s.getOutputStream();
                    // The greeting carries the angle-bracket timestamp that APOP hashes with the
                    // password. The server accepts only one exact APOP line and answers STAT only
                    // after accepting it.
                    out.write("+OK ready <1896.697170952@dbc.mtview.ca.us>\r\n".getBytes());
                    boolean ok = "APOP mrose c4c9334bac560ecc979e58001b3e22fb".equals(in.readLine());
                    out.write((ok ? "+OK\r\n" : "-ERR bad digest\r\n").getBytes());
                    if (ok && "STAT".equals(in.readLine()))
                        out.write("+OK 3 120\r\n".getBytes());
                } catch (Exception ignored) {
                }
            });
            session.start();
            PopClient pop = new PopClient(null, null);
            pop.setHostName("127.0.0.1");
            pop.setServerPort(server.getLocalPort());
            pop.setUsername("mrose");
            pop.setPassword("tanstaaf");
            // Mechanism 3 makes login take the timestamp from the greeting before it sends its
            // APOP line.
            pop.setAuthMechanism(3);
            pop.login();
            // A count of 3 can only come from the scripted STAT reply, so it proves the APOP line
            // matched.
            assertEquals(3, pop.getMessageCount());
            // join waits at most five seconds, so a session thread stuck on a read cannot hang the
            // test.
            session.join(5000);
        }
    }

    /** A one-session server that checks DIGEST-MD5 with the JDK's SASL server and ends with rspauth. */
    @Test
    public void digestMd5AnswersTheServersRspauth() throws Exception {
        // The callback hands out "secret" as the password and authorizes any identity, so the
        // exchange succeeds only if the client's response is built from the same password.
        SaslServer sasl = Sasl.createSaslServer("DIGEST-MD5", "pop", "127.0.0.1", null, callbacks -> {
            for (Callback c : callbacks) {
                if (c instanceof PasswordCallback)
                    ((PasswordCallback) c).setPassword("secret".toCharArray());
                else if (c instanceof AuthorizeCallback)
                    ((AuthorizeCallback) c).setAuthorized(true);
            }
        });
        try (ServerSocket server = new ServerSocket(0)) {
            Thread session = new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    OutputStream out = s.getOutputStream();
                    out.write("+OK ready\r\n".getBytes());
                    if (!"AUTH DIGEST-MD5".equals(in.readLine()))
                        return;
                    // The first challenge comes from evaluating an empty response. The client's
                    // reply is decoded and evaluated, and the resulting rspauth is sent back as a
                    // second challenge.
                    out.write(("+ " + Base64.getEncoder().encodeToString(sasl.evaluateResponse(new byte[0])) + "\r\n").getBytes());
                    byte[] rspauth = sasl.evaluateResponse(Base64.getDecoder().decode(in.readLine()));
                    out.write(("+ " + Base64.getEncoder().encodeToString(rspauth) + "\r\n").getBytes());
                    // RFC 5034: the client answers the server's last challenge with an empty line.
                    out.write(("".equals(in.readLine()) ? "+OK\r\n" : "-ERR\r\n").getBytes());
                    if ("STAT".equals(in.readLine()))
                        out.write("+OK 3 120\r\n".getBytes());
                } catch (Exception ignored) {
                }
            });
            session.start();
            // client() supplies the user and password; host and port are then pointed at the
            // scripted server instead of GreenMail.
            PopClient pop = client("secret");
            pop.setHostName("127.0.0.1");
            pop.setServerPort(server.getLocalPort());
            pop.setAuthMechanism(5);
            pop.login();
            assertEquals(3, pop.getMessageCount());
            // The authorization identity the SASL server ends with equals the login name, showing
            // the client carried its user name through the exchange.
            assertEquals("bob", sasl.getAuthorizationID());
            session.join(5000);
        }
    }

    /** A slash date keeps its PM; a GMT format is GMT on a machine in another zone. */
    @Test
    public void datesKeepTheirMarkerAndZone() {
        // A 12-hour time comes back in 24-hour form: 02:30 PM becomes 14:30, and the month gains
        // its leading zero.
        assertEquals("03/15/2024 14:30:00", new PopClient(null, null).normalizeDate("3/15/2024 02:30:00 PM"));
        TimeZone zone = TimeZone.getDefault();
        // The default zone is JVM-wide, so it is moved five hours east only inside this try and
        // restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            // Instant zero is midnight GMT but 05:00 in the changed default zone; getting 00:00
            // shows formatGmt does not use the default zone.
            assertEquals("01/01/1970 00:00", new DateTime(new Date(0)).formatGmt("MM/dd/yyyy HH:mm"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Both messages are to bob, so their recipients make one entry of a set. */
    @Test
    public void sameRecipientOfTwoMessagesIsOneSetEntry() {
        PopClient pop = client("secret");
        pop.login();
        // The set compares recipients with equals and hashCode, so one entry means the two
        // messages' recipient objects are equal.
        Set<Object> seen = new HashSet<>();
        for (int n = 1; n <= 2; n++) {
            pop.setMessageNumber(n);
            pop.retrieveMessage();
            seen.addAll(pop.getRecipients());
        }
        assertEquals(1, seen.size());
        pop.quit();
    }
}
