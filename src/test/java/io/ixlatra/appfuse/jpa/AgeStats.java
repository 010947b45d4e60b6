/*
 * Row holder that TupleConstructor fills by matching tuple aliases to these property names.
 */
package io.ixlatra.appfuse.jpa;

import lombok.Data;

@Data
public class AgeStats {
    private String dept;
    private Long people;
    private Integer total;
    private Double average;
    private Integer youngest;
    private Integer oldest;
}
