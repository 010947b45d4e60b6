/*
 * Turns the body of an HTTP message into text, a JSON-bound object, a JSON list or an XML DOM
 * Document. Subclasses supply getEntity for their message type. Each public method reads the
 * entity into a UTF-8 string through readAsText and then hands it to the matching protected
 * overload. Read and parse failures surface as HttpClientException with status 500.
 */
package io.ixlatra.appfuse.http;

import io.ixlatra.appfuse.http.exception.HttpClientException;
import io.ixlatra.appfuse.http.exception.NotFoundException;
import io.ixlatra.appfuse.json.ObjectMapperBuilder;
import io.ixlatra.appfuse.xml.XmlReader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.w3c.dom.Document;

import tools.jackson.databind.ObjectMapper;

@Slf4j
public abstract class AbstractHttpMessageParser<T> {
    /**
     * Built once per parser by ObjectMapperBuilder and shared by read and readAsList.
     */
    protected final ObjectMapper objectMapper;

    public AbstractHttpMessageParser() {
        this.objectMapper = ObjectMapperBuilder.defaultObjectMapper();
    }

    protected abstract HttpEntity getEntity(T message);

    public <R> R read(T message, Class<R> type) {
        String payload = readAsText(message);

        return read(payload, type);
    }

    public <R> List<R> readAsList(T message, Class<R> type) {
        String payload = readAsText(message);
        return readAsList(payload, type);
    }

    public Document readAsDocument(T message) {
        String payload = readAsText(message);

        return readAsDocument(payload);
    }

    /**
     * EntityUtils.toString consumes the entity's content, and a non-repeatable entity can be read
     * only once, so use one public method per message. A null entity yields null, which read turns
     * into NotFoundException and readAsList into an empty list.
     */
    public String readAsText(T message) {
        HttpEntity entity = getEntity(message);
        if (entity == null) return null;

        try {
            String payload = EntityUtils.toString(entity, StandardCharsets.UTF_8);

            log.debug("Receive the response: {}\n{}",
                    entity.getContentType(), payload);

            return payload;

        } catch (IOException ex) {
            throw new HttpClientException(500, "Failed to read the response.", ex);

        } catch (ParseException ex) {
            throw new HttpClientException(500, "Failed to parse the response entity.", ex);
        }
    }

    protected <R> R read(String payload, Class<R> type) {
        // The check sits outside the try, so NotFoundException reaches the caller as is rather
        // than wrapped as a 500.
        if (payload == null || payload.isEmpty()) {
            throw new NotFoundException();
        }

        try {
            return objectMapper.readValue(payload, type);

        } catch (Exception ex) {
            // The catch takes every exception type, so any Jackson binding error becomes an
            // HttpClientException.
            throw new HttpClientException(500, "Failed to read the response.", ex);
        }
    }

    protected <R> List<R> readAsList(String payload, Class<R> type) {
        if (payload == null || payload.isEmpty()) {
            return new ArrayList<>();
        }

        try {
            // The collection type carries the element class to Jackson, because with List.class
            // alone the elements would bind as maps. Example: type Foo.class gives a List of Foo.
            return objectMapper.readValue(payload,
                    objectMapper.getTypeFactory().constructCollectionType(List.class, type));

        } catch (Exception ex) {
            throw new HttpClientException(500, "Failed to read the response.", ex);
        }
    }

    protected Document readAsDocument(String text) {
        // try-with-resources closes the XmlReader whether readAll returns or throws.
        try (XmlReader xmlReader = new XmlReader(text)) {
            return xmlReader.readAll();

        } catch (IOException e) {
            throw new HttpClientException(500, "Failed to read the response.", e);
        }
    }

}
