package io.ixlatra.appfuse.pdf;

/**
 * A fixed-form document cannot be laid out: the code names the problem, the location the
 * element it concerns.
 */
public class FixedLayoutException extends RuntimeException {

    private final String code;
    private final String location;

    public FixedLayoutException(String code, String location, String message) {
        super(location == null ? code + ": " + message : code + " at " + location + ": " + message);
        this.code = code;
        this.location = location;
    }

    public String getCode() {
        return code;
    }

    public String getLocation() {
        return location;
    }
}
