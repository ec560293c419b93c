// Stand-in for the X4 server's document: the content that a process step hands on, kept as bytes.
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class X4Document {
    private final byte[] content;
    private final String charset;

    X4Document(byte[] content, String charset) {
        this.content = content;
        this.charset = charset;
    }

    public Document getAsDocument() throws DocumentException {
        return new SAXReader().read(getAsInputStream());
    }

    public String getAsString() {
        return new String(content, Charset.forName(charset));
    }

    public InputStream getAsInputStream() {
        return new ByteArrayInputStream(content);
    }
}
