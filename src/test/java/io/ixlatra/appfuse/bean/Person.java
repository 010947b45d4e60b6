/*
 * Lombok @Data bean with value equality, Serializable for the serialization tests.
 */
package io.ixlatra.appfuse.bean;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class Person implements Serializable {
    private String name;
    private Integer age;
    private String city;
    private List<String> tags;
}
