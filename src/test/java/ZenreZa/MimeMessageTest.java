/*
 * Parses raw messages with MimeMessage.loadBytes and checks headers, parts and decoded bodies,
 * including encoded words in headers. It also builds a two-part message, saves it to a file and
 * reads it back. The last tests check the errors for a part count over the limit, a part without a
 * closing boundary and a header in an unknown charset. setBody holds either the raw message or,
 * for loadFile and saveFile, a file path as bytes.
 */
package ZenreZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

public class MimeMessageTest {
    /**
     * The boundary parameter sits on a folded continuation line, and the text before the first
     * boundary is a preamble that forms no part.
     */
    private static final String MULTIPART = "From: a@example.com\r\n"
        + "Subject: two parts\r\n"
        + "MIME-Version: 1.0\r\n"
        + "Content-Type: multipart/mixed;\r\n boundary=\"XYZ\"\r\n"
        + "\r\n"
        + "This is a multi-part message.\r\n"
        + "--XYZ\r\n"
        + "Content-Type: text/plain; charset=us-ascii\r\n"
        + "Content-Transfer-Encoding: quoted-printable\r\n"
        + "\r\n"
        + "caf=3D cr=C3=A8me\r\n\r\nend\r\n"
        + "--XYZ\r\n"
        + "Content-Type: application/octet-stream; name=\"b.bin\"\r\n"
        + "Content-Transfer-Encoding: base64\r\n"
        + "\r\n"
        + "AAEC/w==\r\n"
        + "--XYZ--\r\n";

    private static MimeMessage load(MimeMessage m, String text) {
        // ISO-8859-1 maps each char to one byte, so the message bytes match the text exactly as
        // written.
        m.setBody(text.getBytes(StandardCharsets.ISO_8859_1));
        m.loadBytes();
        return m;
    }

    @Test
    public void parsesMultipartAndDecodesParts() {
        final StringBuilder heard = new StringBuilder();
        MimeMessage m = load(new MimeMessage(new MimeListener() {
            public void fireHeader(int partIdx, String name, byte[] value) {
                heard.append(partIdx).append(' ').append(name).append('\n');
            }
            public void fireProgress(int percent) {
            }
        }, null), MULTIPART);
        // Message headers are reported with part index -1 and part headers with their zero-based
        // part index, in file order.
        assertEquals("-1 From\n-1 Subject\n-1 MIME-Version\n-1 Content-Type\n"
            + "0 Content-Type\n0 Content-Transfer-Encoding\n1 Content-Type\n1 Content-Transfer-Encoding\n",
            heard.toString());
        assertEquals("XYZ", m.getBoundary());
        assertEquals("multipart/mixed", m.getContentType());
        assertEquals(2, m.getParts().size());
        MimePart text = m.getPart(0);
        assertEquals("text/plain", text.getContentType());
        // =3D decodes to '=' and =C3=A8 to two bytes, which read as ISO-8859-1 give two
        // characters; the CRLF before the boundary is not part of the body.
        assertEquals("caf= cr\u00c3\u00a8me\r\n\r\nend", new String(m.getPartBytes(0), StandardCharsets.ISO_8859_1));
        assertEquals("application/octet-stream", m.getPart(1).getContentType());
        // The base64 text AAEC/w== decodes to these four bytes.
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xFF}, m.getPartBytes(1));
    }

    /** Spaces beside plain text stay; those between two encoded words go. */
    @Test
    public void encodedWordsKeepTheSpacesAroundPlainText() {
        // The subject mixes Q and B encoded words with plain text between them.
        MimeMessage m = load(new MimeMessage(null, null), MULTIPART.replace("two parts",
            "=?UTF-8?Q?Gr=C3=BC=C3=9Fe?= aus =?UTF-8?B?S8O2bG4=?= =?UTF-8?Q?_und?= heute"));
        // Header 1 is Subject. The space between the two adjacent encoded words is dropped, and
        // the underscore in the Q word gives the space before "und".
        assertEquals("Gr\u00fc\u00dfe aus K\u00f6ln und heute", ((MimeHeader) m.getHeaders().get(1)).getValue());
    }

    @Test
    public void loadsASinglePartMessageWithItsHeadersThenAMultipartOne() {
        MimeMessage m = load(new MimeMessage(null, null), "From: b@example.org\r\n"
            + "Subject: one part\r\n"
            + "MIME-Version: 1.0\r\n"
            + "Content-Type: text/plain; charset=utf-8\r\n"
            + "Content-Transfer-Encoding: base64\r\n"
            + "\r\n"
            + "SGVsbG8sIHdhcmQgNyE=\r\n");
        assertEquals(5, m.getHeaders().size());
        assertEquals("text/plain", m.getContentType());
        assertEquals("utf-8", m.getCharset());
        assertEquals("Hello, ward 7!", new String(m.getPartBytes(0), StandardCharsets.UTF_8));
        // For a single-part message, getBody holds the decoded content, not the base64 text.
        assertEquals("Hello, ward 7!", new String(m.getBody(), StandardCharsets.UTF_8));

        // Reloading the same object replaces its earlier headers and parts, so it now has four
        // headers, not five; a charset parameter before the boundary does not hide the boundary.
        load(m, MULTIPART.replace("boundary=", "charset=iso-8859-1; boundary="));
        assertEquals(4, m.getHeaders().size());
        assertEquals("multipart/mixed", m.getContentType());
        assertEquals("XYZ", m.getBoundary());
        assertEquals(2, m.getParts().size());
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xFF}, m.getPartBytes(1));
    }

    @Test
    public void buildsSavesAndReadsBackAMultipartMessage() throws Exception {
        MimeMessage m = new MimeMessage(null, null);
        m.configure("IncludeHeaders=true");
        m.setPartCount(2);
        m.setPartContentType(0, "text/plain");
        m.setPartCharset(0, "utf-8");
        m.setPartMode(0, 1);
        m.setPartBody(0, "Gr\u00fc\u00dfe = hello".getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        File f = File.createTempFile("part", ".bin");
        f.deleteOnExit();
        Files.write(f.toPath(), data);
        m.setPartContentType(1, "application/octet-stream");
        m.setPartName(1, "data.bin");
        m.setPartMode(1, 2);
        m.setPartFilePath(1, f.getPath());
        File out = File.createTempFile("msg", ".eml");
        out.deleteOnExit();
        // For saveFile the body holds the output path as bytes, the same convention loadFile uses
        // below.
        m.setBody(out.getPath().getBytes());
        m.saveFile();

        MimeMessage back = new MimeMessage(null, null);
        back.setBody(out.getPath().getBytes());
        back.loadFile();
        // The reader must find the boundary that the writer chose.
        assertEquals(m.getBoundary(), back.getBoundary());
        assertEquals(2, back.getParts().size());
        assertEquals("utf-8", back.getPart(0).getCharset());
        assertEquals(1, back.getPart(0).getEncodingMode());
        assertEquals("Gr\u00fc\u00dfe = hello", new String(back.getPartBytes(0), StandardCharsets.UTF_8));
        assertEquals(2, back.getPart(1).getEncodingMode());
        assertArrayEquals(data, back.getPartBytes(1));
    }

    @Test
    public void partCountOutsideTheLimitIsRefused() {
        MimeMessage m = new MimeMessage(null, null);
        m.setMaxParts(3);
        // -1 and 4 both lie outside the range that setMaxParts(3) allows, while 3 itself is
        // accepted.
        for (int count : new int[] {-1, 4}) {
            try {
                m.setPartCount(count);
                fail("count " + count + " accepted");
            } catch (ProtocolException e) {
                assertEquals(280, e.getCode());
            }
        }
        m.setPartCount(3);
        assertEquals(3, m.getParts().size());
    }

    @Test
    public void partWithoutClosingBoundaryFailsTheLoad() {
        // The text ends just before the second part's boundary, so the first part never meets a
        // closing boundary.
        String cut = MULTIPART.substring(0, MULTIPART.indexOf("--XYZ\r\nContent-Type: app"));
        try {
            load(new MimeMessage(null, null), cut);
            fail("loaded");
        } catch (ProtocolException e) {
            assertEquals(282, e.getCode());
        }
    }

    /**
     * The timeout makes a hang in the save fail the test instead of blocking the run.
     */
    @Test(timeout = 10000)
    public void headerInAnUnknownCharsetFailsTheSave() {
        MimeMessage m = new MimeMessage(null, null);
        m.configure("charset=x-no-such-charset");
        m.setPartCount(1);
        // The non-ASCII name needs the configured charset, which does not exist, so the test
        // expects saveBytes to throw.
        m.setPartName(0, "Gr\u00fc\u00dfe.txt");
        try {
            m.saveBytes();
            fail("saved");
        } catch (ProtocolException expected) {
        }
    }
}
