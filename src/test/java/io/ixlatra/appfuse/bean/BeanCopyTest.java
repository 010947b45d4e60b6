/*
 * Tests the bean utilities. ObjectCopier copies between beans and maps, with exclusions,
 * case-insensitive keys and defaults applied only to null properties. ObjectsCopier copies
 * collections. PropertyMap is a map view over a bean that converts values as they are written
 * through it. ObjectReader reads serialized objects back.
 */
package io.ixlatra.appfuse.bean;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class BeanCopyTest {

    private final ObjectCopier copier = new ObjectCopier();

    private static Person person(String name, Integer age, String city) {
        Person p = new Person();
        p.setName(name);
        p.setAge(age);
        p.setCity(city);
        return p;
    }

    @Test
    void copiesBetweenBeansAndMapsWithExcludesAndDefaults() {
        Person target = new Person();
        // "city" is excluded, so the target keeps its null city.
        copier.copy(target, person("Ann", 30, "Oslo"), "city");
        assertThat(target).isEqualTo(person("Ann", 30, null));

        Map<String, Object> map = new HashMap<>();
        // Bean-to-map copy writes the readable properties but not the "class" pseudo-property.
        copier.copy(map, person("Bob", 41, "Rome"));
        assertThat(map).containsEntry("name", "Bob").containsEntry("age", 41).doesNotContainKey("class");

        Person fromMap = new Person();
        // Keys are matched ignoring case, and "52" is converted to the Integer property type.
        copier.copyIgnoreCase(fromMap, Map.of("NAME", "Cid", "Age", "52"));
        assertThat(fromMap.getName()).isEqualTo("Cid");
        assertThat(fromMap.getAge()).isEqualTo(52);

        Person partial = person("Dee", null, null);
        // Defaults fill only the null properties: name "Dee" is kept, while age and city come from
        // the source.
        copier.applyDefaults(partial, person("ignored", 20, "Bern"));
        assertThat(partial).isEqualTo(person("Dee", 20, "Bern"));

        Person partial2 = person(null, 5, null);
        // NAME fills the null name; CITY is excluded, so city stays null even though "city"
        // differs in case.
        copier.applyDefaultsIgnoreCase(partial2, Map.of("NAME", "Eve", "CITY", "Kyiv"), "city");
        assertThat(partial2).isEqualTo(person("Eve", 5, null));

        Map<String, Object> partialMap = new HashMap<>(Map.of("name", "Hal"));
        copier.applyDefaults(partialMap, person("ignored", 3, null));
        assertThat(partialMap).containsEntry("name", "Hal").containsEntry("age", 3).doesNotContainKey("class");
        Map<String, Object> emptyMap = new HashMap<>();
        // With a map target, the source's keys are kept as given ("NAME"), and "City" is still
        // excluded by the case-insensitive match.
        copier.applyDefaultsIgnoreCase(emptyMap, Map.of("NAME", "Ivy", "City", "Baku"), "city");
        assertThat(emptyMap).isEqualTo(Map.of("NAME", "Ivy"));

        Person tagged = person("Gus", 7, "Riga");
        tagged.setTags(new ArrayList<>(List.of("x", "y")));
        Map<String, Object> asMap = new HashMap<>();
        // Round trip bean to map to bean must keep the tags list intact.
        copier.copy(asMap, tagged);
        copier.copy(tagged, asMap);
        assertThat(tagged.getTags()).containsExactly("x", "y");

        Person original = person("Fay", 9, "Lima");
        // The clone is equal but a distinct instance.
        Person clone = copier.clone(original);
        assertThat(clone).isEqualTo(original).isNotSameAs(original);
    }

    @Test
    void collectionsCloneTheirElements() {
        ObjectsCopier copiers = new ObjectsCopier();
        assertThat(copiers.clone(new ArrayList<>(List.of("a", "b")))).containsExactly("a", "b");
        assertThat(copiers.clone(new ArrayList<>(List.of(1, 2)))).containsExactly(1, 2);

        Person ann = person("Ann", 30, "Oslo");
        List<Person> copy = new ArrayList<>();
        // Each element is copied into a new Person rather than the same reference being added.
        copiers.copy(copy, List.of(ann));
        assertThat(copy).containsExactly(ann);
        assertThat(copy.get(0)).isNotSameAs(ann);
    }

    @Test
    void propertyMapReadsConvertsAndWritesThroughTheBean() throws Exception {
        Person bean = person("Ann", 30, "Oslo");
        PropertyMap map = new PropertyMap(bean);
        // Reads go through the bean and are converted on the way out: the Integer 30 becomes "30"
        // or 30L.
        assertThat(map.getAsString("age")).isEqualTo("30");
        assertThat(map.getAsLong("age")).isEqualTo(30L);

        // Writes go through to the bean: "31" is converted to Integer, and the JSON array text
        // becomes a List.
        map.put("age", "31");
        map.put("tags", "[\"x\",\"y\"]");
        assertThat(bean.getAge()).isEqualTo(31);
        assertThat(map.getList("tags", String.class)).containsExactly("x", "y");

        // Jackson can build a PropertyMap from JSON; "7" is converted to 7 and 5 to "5" on read.
        PropertyMap fromJson = JsonMapper.builder().build().readValue("{\"n\":5,\"s\":\"7\"}", PropertyMap.class);
        assertThat(fromJson.getAsInteger("s")).isEqualTo(7);
        assertThat(fromJson.getAsString("n")).isEqualTo("5");
    }

    /**
     * The generic id type forces PropertyMap to resolve ID through the subclass; for Entity it
     * resolves to Long.
     */
    public static class Base<ID> {
        private ID id;

        public ID getId() {
            return id;
        }

        public void setId(ID id) {
            this.id = id;
        }
    }

    public static class Entity extends Base<Long> {
    }

    @Test
    void propertyMapHandlesGenericImmutableNestedAndSerializedValues() throws Exception {
        Entity entity = new Entity();
        // "42" is converted to Long because ID is bound to Long in Entity.
        new PropertyMap(entity).put("id", "42");
        assertThat(entity.getId()).isEqualTo(42L);

        Person bean = person("Ann", 30, "Oslo");
        bean.setTags(List.of("x"));
        // The bean holds an immutable List.of("x"), so put must replace the list rather than add
        // to it.
        new PropertyMap(bean).put("tags", List.of("y"));
        assertThat(bean.getTags()).containsExactly("y");

        PropertyMap one = new PropertyMap();
        one.put("a", 1);
        PropertyMap two = new PropertyMap();
        two.put("a", 1);
        two.put("nested", Map.of("b", 2));
        // The maps differ only by the nested key, which is enough for them not to be equal.
        assertThat(one).isNotEqualTo(two);
        // A nested map is rendered by its toString, giving "{b=2}".
        assertThat(two.getAsString("nested")).isEqualTo("{b=2}");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // A PropertyMap over a Serializable bean can be written with Java serialization and
            // read back with its values.
            out.writeObject(new PropertyMap(bean));
        }
        PropertyMap back = (PropertyMap) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertThat(back.getAsString("name")).isEqualTo("Ann");
    }

    @Test
    void objectReaderReadsSerializedObjects() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(person("Ann", 30, "Oslo"));
        }
        // Reads the byte array as a serialized object and returns it typed as Person.
        assertThat(new ObjectReader().readObject(bytes.toByteArray(), Person.class)).isEqualTo(person("Ann", 30, "Oslo"));
    }
}
