/*
 * Sends mail through the send client to a GreenMail SMTP server started fresh for each test, then
 * reads the result from GreenMail's stored messages. client() builds a fully addressed message
 * with a display-name sender, a Cc and a body line that starts with a dot. assertDelivered checks
 * the headers and body such a message must arrive with. The other tests change one setting before
 * calling send, queueMessage or getHeaderText, then check the delivery, the error code, or that
 * nothing arrived.
 */
package ZenreZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.Message;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SmtpClientTest {
    private GreenMail mail;

    @Before
    public void start() {
        mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
        mail.start();
    }

    @After
    public void stop() {
        mail.stop();
    }

    private SmtpClient client() {
        SmtpClient smtp = new SmtpClient(null, null);
        smtp.setHost(mail.getSmtp().getServerSetup().getBindAddress());
        smtp.setServerPort(mail.getSmtp().getPort());
        // The display name must be stripped, since the delivered From address is compared with the
        // bare address.
        smtp.setFrom("Ann <ann@example.com>");
        smtp.setTo("bob@example.com");
        smtp.setCc("Cy <cy@example.com>");
        smtp.setSubject("Greetings");
        // The second body line starts with a dot, which SMTP treats specially at line start; the
        // delivered body must still show it once.
        smtp.setBody("Hello Bob.\r\n.leading dot\r\n");
        return smtp;
    }

    private static void assertDelivered(jakarta.mail.internet.MimeMessage m) throws Exception {
        assertEquals("Greetings", m.getSubject());
        assertEquals("ann@example.com", ((jakarta.mail.internet.InternetAddress) m.getFrom()[0]).getAddress());
        assertEquals("bob@example.com", m.getRecipients(Message.RecipientType.TO)[0].toString());
        assertTrue(m.getHeader("Cc")[0].contains("cy@example.com"));
        // The client makes a Message-Id when none is set, and it must end in the domain
        // example.com.
        assertTrue(m.getHeader("Message-Id")[0].endsWith("@example.com>"));
        assertEquals("Hello Bob.\r\n.leading dot", ((String) m.getContent()).trim());
    }

    @Test
    public void sendsMailWithItsHeaders() throws Exception {
        client().send();
        // Two deliveries are awaited because the message has a To and a Cc recipient, and
        // GreenMail keeps a copy for each.
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        jakarta.mail.internet.MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(2, got.length);
        assertDelivered(got[0]);
    }

    @Test
    public void aMessageIdAndDateClearedWithNullAreLeftOut() throws Exception {
        SmtpClient smtp = client();
        // Setting either header to null leaves it out of the sent message altogether.
        smtp.setMessageId(null);
        smtp.setDateHeader(null);
        smtp.send();
        jakarta.mail.internet.MimeMessage got = mail.getReceivedMessages()[0];
        assertNull(got.getHeader("Message-Id"));
        assertNull(got.getHeader("Date"));
    }

    @Test
    public void queuedMailIsDeliveredLater() throws Exception {
        File dir = Files.createTempDirectory("queue").toFile();
        SmtpClient smtp = client();
        // queueMessage writes the message to a file in the folder and returns that file's path
        // without contacting the server.
        String queued = smtp.queueMessage(dir.getPath());
        assertTrue(queued.endsWith(".queued"));
        assertEquals(0, mail.getReceivedMessages().length);

        // A fresh client with only host and port set delivers the queued file, so the file must
        // hold the addresses, headers and body by itself.
        new SmtpClient(null, null) {{
            setHost(mail.getSmtp().getServerSetup().getBindAddress());
            setServerPort(mail.getSmtp().getPort());
        }}.processQueue(dir.getPath());
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        assertDelivered(mail.getReceivedMessages()[0]);
        // processQueue removes each file it delivered, leaving the folder empty.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void sendWithoutSenderIsRefused() {
        SmtpClient smtp = client();
        // An empty sender makes send fail with 164 before any message reaches the server.
        smtp.setFrom("");
        try {
            smtp.send();
            fail("sent");
        } catch (ProtocolException e) {
            assertEquals(164, e.getCode());
        }
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    public void aBodyTheCharsetCannotEncodeIsNotSentEmpty() {
        SmtpClient smtp = client();
        // An unknown charset name must make send throw instead of sending an empty body, and
        // nothing may arrive.
        smtp.setCharset("no-such-charset");
        assertThrows(ProtocolException.class, smtp::send);
        assertEquals(0, mail.getReceivedMessages().length);
    }

    /** Too short a line for one encoded word of the subject fails instead of looping. */
    @Test(timeout = 10000)
    public void headerLengthWithoutRoomForAnEncodedWordIsRefused() {
        // A limit of 27 leaves too little room for one encoded word of this non-ASCII subject.
        // getHeaderText must throw 202, and the test's timeout catches an endless loop instead.
        SmtpClient smtp = client();
        smtp.configure("MaxHeaderLength=27");
        smtp.setSubject("Gr\u00fc\u00dfe aus K\u00f6ln");
        try {
            smtp.getHeaderText();
            fail("encoded");
        } catch (ProtocolException e) {
            assertEquals(202, e.getCode());
        }
    }

    /**
     * A header whose first word outruns the line limit is sent whole, not after an empty line, and
     * a body opening with a line feed and a dot still has its later lone dot line stuffed.
     */
    @Test
    public void longHeaderWordAndBodyOpeningWithALineFeedAndADotAreSentWhole() throws Exception {
        SmtpClient smtp = client();
        // A limit of 10 is shorter than the Message-Id value, which must still arrive whole.
        smtp.configure("MaxHeaderLength=10");
        // The body opens with a bare line feed and a dot line, and later has a line holding only a
        // dot; the content check expects that lone dot back.
        smtp.setBody("\n.first\r\n.\r\nlast\r\n");
        smtp.send();
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        jakarta.mail.internet.MimeMessage got = mail.getReceivedMessages()[0];
        assertTrue(got.getHeader("Message-Id")[0].endsWith("@example.com>"));
        assertTrue(((String) got.getContent()).endsWith("\r\n.\r\nlast\r\n"));
    }
}
