// Stand-in for the X4 server's document factory.
package de.lanritro.integration.util.x4documents;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;

public final class X4DocumentFactory {
    private X4DocumentFactory() {
    }

    public static X4Document createX4Document(Document document) {
        return new X4Document(document.asXML().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8.name());
    }

    public static X4Document createX4Document(String content, String charset, String mimeType) {
        return new X4Document(content.getBytes(Charset.forName(charset)), charset);
    }

    public static X4Document createX4Document(InputStream stream, String charset, String mimeType) {
        try (InputStream in = stream) {
            return new X4Document(in.readAllBytes(), charset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
