/*
 * Builds an AtomFeed through its setters and path-based setValue, writes it with writeTo, parses
 * the output with the platform XML parser and compares XPath reads with the feed's own getters. It
 * also checks that a clone gets its own elements, and that setting an empty value removes the
 * element and any parent left empty.
 */
package ZenreZa;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.w3c.dom.Document;

public class AtomFeedTest {
	@Test
	public void buildsWritesAndReadsBackAFeed() throws Exception {
		AtomFeed feed = new AtomFeed();
		// The title holds markup characters, so it comes back unchanged only if writeTo escapes
		// them and the XML parser reads them back.
		feed.setTitle("Ward <3> & \"calls\"");
		feed.setTitleType(1);
		feed.setId("urn:cct:feed");
		feed.setAuthorName("Nurse station");
		feed.setLinkHref("http://localhost/feed");
		feed.setLinkRel("alternate");
		// Entry 2 is set before entry 1, and the XPath checks below show that each value still
		// lands under the entry of its own index.
		feed.setValue("entry[2]/title", "Room 14 call");
		feed.setValue("entry[1]/title", "Room 12 call");
		feed.setValue("entry[2]/link@href", "http://localhost/14");
		feed.setUpdated("2026-12-16T05:00:00Z");

		ByteBuilder out = new ByteBuilder();
		feed.writeTo(out);
		// writeTo gives only the feed's children, so the test wraps them in a feed element to get
		// a document that parses.
		String xml = "<feed xmlns=\"http://www.w3.org/2005/Atom\">" + out + "\r\n</feed>";
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		XPath xpath = XPathFactory.newInstance().newXPath();
		assertEquals("Ward <3> & \"calls\"", xpath.evaluate("/feed/title", doc));
		assertEquals("html", xpath.evaluate("/feed/title/@type", doc));
		assertEquals("Room 12 call", xpath.evaluate("/feed/entry[1]/title", doc));
		assertEquals("http://localhost/14", xpath.evaluate("/feed/entry[2]/link/@href", doc));
		assertEquals("2026-12-16T05:00:00Z", xpath.evaluate("/feed/updated", doc));

		assertEquals("Ward <3> & \"calls\"", feed.getTitle());
		assertEquals(1, feed.getTitleType());
		assertEquals("Nurse station", feed.getAuthorName());
		assertEquals("Room 14 call", feed.getValue("entry[2]/title"));
		assertEquals("http://localhost/feed", feed.getValue("link[@rel='alternate']@href"));
		// A link with no matching rel reads back as an empty string, not null.
		assertEquals("", feed.getValue("link[@rel='self']@href"));
	}

	@Test
	public void aCloneKeepsItsOwnElements() throws Exception {
		AtomFeed feed = new AtomFeed();
		feed.setTitle("Calls");
		AtomFeed copy = (AtomFeed) feed.clone();
		copy.setTitle("Alarms");
		assertEquals("Calls", feed.getTitle());
		assertEquals("Alarms", copy.getTitle());
	}

	@Test
	public void emptyValuesRemoveElementsAndEmptyParents() {
		AtomFeed feed = new AtomFeed();
		feed.setAuthorName("Nurse station");
		feed.setTitle("Calls");
		feed.setLinkHref("http://localhost/feed");
		feed.setLinkRel("alternate");
		feed.setAuthorName("");
		feed.setTitle("");
		feed.setLinkRel("");
		// After author, title and rel are cleared, only the link remains: author and title are
		// gone, and the link stays because its href is still set.
		assertEquals(1, feed.getRoot().getChildCount());
		assertEquals("http://localhost/feed", feed.getLinkHref());
		assertEquals("", feed.getLinkRel());
	}
}
