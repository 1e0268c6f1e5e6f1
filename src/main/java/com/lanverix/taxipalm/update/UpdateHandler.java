/*
 * SAX handler that fills one Update. Each start tag clears the text buffer, and characters()
 * appends to it, because the parser may deliver one text node in several chunks. Each end tag
 * stores the trimmed text when the tag is version, title or description; other tags are ignored.
 */
package com.lanverix.taxipalm.update;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析版本文件：
 * &lt;update&gt;&lt;version&gt;2&lt;/version&gt;&lt;title&gt;…&lt;/title&gt;&lt;description&gt;…&lt;/description&gt;&lt;/update&gt;
 */
public class UpdateHandler extends DefaultHandler {
	private Update update = new Update();
	private StringBuilder text = new StringBuilder();

	public Update getUpdate() {
		return update;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		if ("version".equals(qName)) {
			// A non-numeric or empty version throws NumberFormatException out of the parse.
			update.setVersion(Integer.parseInt(value));
		} else if ("title".equals(qName)) {
			update.setTitle(value);
		} else if ("description".equals(qName)) {
			update.setDescription(value);
		}
	}
}
