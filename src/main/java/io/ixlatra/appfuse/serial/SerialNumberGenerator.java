package io.ixlatra.appfuse.serial;

import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Generator interface for serial numbers.
 * Implementations can customize the generation strategy.
 */
@FunctionalInterface
public interface SerialNumberGenerator {

    /**
     * Generates a serial number based on the provided context.
     *
     * @param context the context containing generation parameters
     * @return the generated serial number
     */
    String generate(SerialNumberContext context);

    /**
     * Creates a generator with a custom prefix-based format.
     *
     * @param sequenceSupplier supplier for the sequence number
     * @return a generator using the prefix-based format
     */
    static SerialNumberGenerator withPrefix(Supplier<Integer> sequenceSupplier) {
        return context -> {
            // Unboxing a null from the supplier throws NullPointerException.
            int seq = sequenceSupplier.get();
            // sequenceLength is the zero-pad width. Length 4 and sequence 7 give "0007", and a
            // longer sequence is printed whole: 12345 stays "12345". The prefix is printed as is.
            return String.format("%s%0" + context.sequenceLength() + "d",
                    context.prefix(), seq);
        };
    }

    /**
     * Creates a generator with a date-based format.
     *
     * @param sequenceSupplier function that accepts the prefix and returns the next sequence
     * @return a generator using the date-based format
     */
    static SerialNumberGenerator withDate(Function<String, Integer> sequenceSupplier) {
        return context -> {
            // Unlike fullPrefix(), no part is skipped: a null tenant prints "null-" and an empty
            // date leaves "--". The same prefix string goes to the supplier and into the result.
            String prefix = context.tenantCode() + "-" + context.datePart() + "-";
            int seq = sequenceSupplier.apply(prefix);
            return String.format("%s%0" + context.sequenceLength() + "d",
                    prefix, seq);
        };
    }
}
