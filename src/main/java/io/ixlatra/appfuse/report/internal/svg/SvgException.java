package io.ixlatra.appfuse.report.internal.svg;

/**
 * SVG markup that cannot be drawn; the kind gives the diagnostic code.
 */
public class SvgException extends RuntimeException {

    public enum Kind {
        /** Not well-formed XML, not an svg root, or a DOCTYPE. */
        INVALID("report.svg.invalid"),
        /** An element, attribute or value this renderer does not draw. */
        UNSUPPORTED("report.svg.unsupported"),
        /** Past a size, count or depth limit. */
        TOO_COMPLEX("report.svg.too-complex"),
        /** A number or transformed coordinate past its functional range. */
        OUT_OF_RANGE("report.svg.out-of-range");

        private final String code;

        Kind(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    private final Kind kind;

    public SvgException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    public Kind kind() {
        return kind;
    }
}
