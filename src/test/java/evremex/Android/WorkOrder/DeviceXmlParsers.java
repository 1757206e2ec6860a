package evremex.Android.WorkOrder;

import android.util.Xml;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * The host's part of XML parsing. On a device android.util.Xml and SAXParserFactory parse with
 * the platform's Expat, which reports element local names; Robolectric has no Expat, so these
 * hand the same work to the JVM's namespace-aware SAX parser (robolectric.properties and
 * surefire's argLine register them).
 */
public class DeviceXmlParsers {

	@Implements(Xml.class)
	public static class ShadowXml {
		@Implementation
		protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws Exception {
			InputSource source = new InputSource(in);
			source.setEncoding(encoding.name().replace('_', '-'));
			reader(contentHandler).parse(source);
		}

		@Implementation
		protected static void parse(Reader in, ContentHandler contentHandler) throws Exception {
			reader(contentHandler).parse(new InputSource(in));
		}

		@Implementation
		protected static void parse(String xml, ContentHandler contentHandler) throws Exception {
			parse(new java.io.StringReader(xml), contentHandler);
		}

		private static XMLReader reader(ContentHandler contentHandler) throws Exception {
			XMLReader reader = new Factory().newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			return reader;
		}
	}

	/** SAXParserFactory.newInstance() as on a device: namespace-aware. */
	public static class Factory extends SAXParserFactory {
		private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

		public Factory() {
			mFactory.setNamespaceAware(true);
		}

		@Override
		public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
			return mFactory.newSAXParser();
		}

		@Override
		public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			mFactory.setFeature(name, value);
		}

		@Override
		public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			return mFactory.getFeature(name);
		}
	}
}
