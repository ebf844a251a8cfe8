/*
 * Writes a binary tree file by hand, loads it with DataFileReader into a ConfigModel and reads
 * values back by path through StringHelper and AtomFeed. A file with the wrong leading bytes, or
 * with fewer nodes than its counts promise, must fail with code 204 and leave the model's root
 * null.
 */
package ZenreZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFileReaderTest {
	private static final String ATOM = "http://www.w3.org/2005/Atom";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each string is a 4-byte big-endian length followed by that many ASCII bytes.
	 */
	private static void string(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		out.writeInt(b.length);
		out.write(b);
	}

	/** A node's name, text and attributes (name, value pairs), then its child count. */
	private static void node(DataOutputStream out, String name, String text, int children, String... attributes)
			throws IOException {
		// The order is name, namespace, text and attribute count, then each attribute as name,
		// empty namespace and value, and last the child count.
		string(out, name);
		string(out, ATOM);
		string(out, text);
		out.writeInt(attributes.length / 2);
		for (int i = 0; i < attributes.length; i += 2) {
			string(out, attributes[i]);
			string(out, "");
			string(out, attributes[i + 1]);
		}
		out.writeInt(children);
	}

	/**
	 * Each node is followed directly by its children. With truncated set, the second entry claims
	 * 1000 children but only one follows, so the reader reaches the end of the file.
	 */
	private String writeFeed(boolean truncated) throws IOException {
		File file = folder.newFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// The two leading bytes the reader checks; the other test shows that a file whose
			// second byte differs is refused.
			out.write(new byte[] { 7, 2 });
			node(out, "a:feed", "", 3);
			node(out, "a:title", "Calls", 0);
			node(out, "a:entry", "", 1, "priority", "high");
			node(out, "a:title", "Room 12", 0);
			node(out, "a:entry", "", truncated ? 1000 : 1);
			node(out, "a:title", "Room 14", 0);
		}
		return file.getPath();
	}

	@Test
	public void loadsATreeAndReadsValuesByPath() throws IOException {
		ConfigModel model = new ConfigModel();
		new DataFileReader().load(model, writeFeed(false));
		StringHelper helper = new StringHelper();
		assertEquals("Calls", helper.readString(model, "/feed/title"));
		// Formatted with 1, the path reaches the second entry, Room 14, which AtomFeed reaches as
		// entry[2].
		assertEquals("Room 14", helper.readFormatted(model, "/feed/entry[%d]/title", 1));
		assertEquals("Room 12", helper.readString(model, "/feed/entry[@priority='high']/title"));
		// An empty base path with the prefixed child name a:title also finds the feed title.
		assertEquals("Calls", helper.readWithPath(model, "", "/a:title"));
		// Paths that match no node read as an empty string.
		assertEquals("", helper.readString(model, "/feed/entry[3]/title"));
		assertEquals("", helper.readString(model, "/other/title"));

		AtomFeed feed = new AtomFeed();
		feed.setRoot(model.root);
		assertEquals("Calls", feed.getTitle());
		assertEquals("Room 14", feed.getValue("entry[2]/title"));
	}

	@Test
	public void badFilesFailWithFormatError() throws IOException {
		File wrongSignature = folder.newFile();
		try (FileOutputStream out = new FileOutputStream(wrongSignature)) {
			out.write(new byte[] { 7, 3, 0, 0, 0, 0 });
		}
		for (String path : new String[] { wrongSignature.getPath(), writeFeed(true) }) {
			ConfigModel model = new ConfigModel();
			try {
				new DataFileReader().load(model, path);
				fail(path);
			} catch (ProtocolException e) {
				assertEquals(204, e.getCode());
			}
			// A failed load leaves root null rather than holding a partial tree.
			assertNull(model.root);
		}
	}
}
