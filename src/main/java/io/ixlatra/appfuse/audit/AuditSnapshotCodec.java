/*
 * Converts Spring Boot AuditEvents to AuditEventSnapshot records and back. snapshot serializes the
 * event's data map to JSON through a size-capped in-memory stream, assigns a random UUID and
 * shortens long principals. event parses that JSON back into a map and rebuilds an AuditEvent; the
 * snapshot's id is not carried over. The cap is checked as Jackson writes, so an oversized payload
 * fails partway through serialization instead of first being built in full.
 */
package io.ixlatra.appfuse.audit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.actuate.audit.AuditEvent;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

final class AuditSnapshotCodec {
  private final JsonMapper mapper = JsonMapper.builder().build();
  private final int limit;

  AuditSnapshotCodec(int limit) {
    this.limit = limit;
  }

  AuditEventSnapshot snapshot(AuditEvent event) {
    BoundedOutput output = new BoundedOutput(limit);
    // Fails as soon as the JSON would pass limit bytes; the failure propagates out of snapshot and
    // no snapshot is returned.
    mapper.writeValue(output, event.getData());
    return new AuditEventSnapshot(
        UUID.randomUUID(),
        event.getTimestamp(),
        principal(event.getPrincipal()),
        event.getType(),
        output.json());
  }

  AuditEvent event(AuditEventSnapshot snapshot) {
    Map<String, Object> data =
        mapper.readValue(snapshot.dataJson(), new TypeReference<>() {});
    return new AuditEvent(
        snapshot.timestamp(), snapshot.principal(), snapshot.type(), data);
  }

  static String principal(String principal) {
    // Null and principals of up to 100 characters pass unchanged; a 101-character principal
    // becomes "sha256:" plus 64 hex digits, which is 71 characters.
    if (principal == null || principal.length() <= 100) return principal;
    try {
      return "sha256:"
          + HexFormat.of()
              .formatHex(
                  MessageDigest.getInstance("SHA-256")
                      .digest(principal.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is unavailable");
    }
  }

  private static final class BoundedOutput extends OutputStream {
    private final int limit;
    private final ByteArrayOutputStream bytes;

    BoundedOutput(int limit) {
      this.limit = limit;
      // Starts small for large limits; the buffer grows as needed but never beyond limit, because
      // check runs before every copy.
      this.bytes = new ByteArrayOutputStream(Math.min(limit, 4096));
    }

    @Override
    public void write(int value) throws IOException {
      check(1);
      bytes.write(value);
    }

    @Override
    public void write(byte[] values, int offset, int length) throws IOException {
      check(length);
      bytes.write(values, offset, length);
    }

    private void check(int count) throws IOException {
      // Written as a subtraction so size plus count cannot overflow. With limit 10, size 8 and
      // count 3, 3 > 2 throws before anything is copied.
      if (count > limit - bytes.size()) {
        throw new IOException("Audit payload exceeds limit");
      }
    }

    String json() {
      return bytes.toString(StandardCharsets.UTF_8);
    }
  }
}
