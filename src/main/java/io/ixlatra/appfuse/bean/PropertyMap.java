package io.ixlatra.appfuse.bean;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.ixlatra.appfuse.converter.Converter;
import io.ixlatra.appfuse.converter.Converters;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.lang.NonNull;

import tools.jackson.databind.ObjectMapper;

/**
 * The PropertyMap wraps an object's getters and setters for JavaBeans access and a Map for Map access. It supports get and put
 * POJOs properties and the internal collection, and simplifies the process of getting and setting entity properties.
 *
 */
public class PropertyMap implements Map<String, Object>, Serializable {

    private static final long serialVersionUID = 1L;

    private transient Converters converters = new Converters();
    private transient ObjectMapper objectMapper = new ObjectMapper();
    /**
     * When bean is a Map, map is the same object. Otherwise map is a BeanWrapperMap view over
     * bean. setBean keeps both fields in step. Only bean is serialized; readObject rebuilds map.
     */
    private Object bean;
    private transient Map<String, Object> map;

    /**
     * The internal class supports getting and putting a POJO's properties via BeanWrapper.
     *
     */
    private static class BeanWrapperMap implements Map<String, Object> {

        private final BeanWrapper beanWrapper;

        public BeanWrapperMap(@NonNull Object bean) {

            this.beanWrapper = new BeanWrapperImpl(bean);
        }

        /**
         *
         * Gets the writeMethod of propertyName.
         *
         * @param propertyName
         * @return writeMethod.
         */
        public Method getWriteMethod(@NonNull String propertyName) {

            try {
                // Spring throws for names that are not properties. These lookups turn that into
                // null so callers can test for absence.
                return beanWrapper.getPropertyDescriptor(propertyName).getWriteMethod();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         *
         * Gets the readMethod of propertyName.
         *
         * @param propertyName
         * @return readMethod.
         */
        public Method getReadMethod(@NonNull String propertyName) {

            try {
                return beanWrapper.getPropertyDescriptor(propertyName).getReadMethod();
            } catch (Exception e) {
                return null;
            }
        }

        /**
         *
         * Gets the property type of propertyName.
         *
         * @param propertyName
         * @return propertyType
         */
        public Class<?> getType(@NonNull String propertyName) {

            try {
                return beanWrapper.getPropertyDescriptor(propertyName).getPropertyType();
            } catch (Exception e) {
                // Unknown names report Object.class, which matches what PropertyMap.getType
                // returns for Map beans.
                return Object.class;
            }
        }

        @Override
        public int size() {

            // The count includes the "class" property that every bean exposes.
            return beanWrapper.getPropertyDescriptors().length;
        }

        @Override
        public boolean isEmpty() {

            return size() == 0;
        }

        @Override
        public boolean containsKey(Object key) {

            if (!(key instanceof String)) {
                return false;
            }

            // Write-only properties count as contained, even though get returns null for them.
            return beanWrapper.isWritableProperty((String) key) || beanWrapper.isReadableProperty((String) key);
        }

        @Override
        public boolean containsValue(Object value) {

            for (PropertyDescriptor pd : beanWrapper.getPropertyDescriptors()) {
                // This calls every getter until a match is found, so getter side effects and
                // exceptions surface here.
                Object propValue = beanWrapper.getPropertyValue(pd.getName());
                if (Objects.equals(propValue, value)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public Object get(Object key) {

            if (!(key instanceof String)) {
                return null;
            }

            try {
                return beanWrapper.getPropertyValue((String) key);
            } catch (Exception e) {
                // Unknown properties, unreadable properties and getters that throw all come back
                // as null, the same as a null value.
                return null;
            }
        }

        /**
         * Record the old value first, then reset the value.
         */
        @Override
        public Object put(String key, Object value) {

            // Unlike get, failures from setPropertyValue are not caught and reach the caller.
            Object oldValue = get(key);
            beanWrapper.setPropertyValue(key, value);
            return oldValue;
        }

        /**
         * Removing properties from a bean is not supported.
         */
        @Override
        public Object remove(Object key) {

            throw new UnsupportedOperationException("Cannot remove properties from bean");
        }

        @Override
        public void putAll(Map<? extends String, ?> m) {

            for (Map.Entry<? extends String, ?> entry : m.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }

        /**
         * Clearing properties from a bean is not supported.
         */
        @Override
        public void clear() {

            throw new UnsupportedOperationException("Cannot clear properties from bean");
        }

        @Override
        public Set<String> keySet() {

            // This is a snapshot that includes "class". Changing it does not affect the bean.
            Set<String> keys = new HashSet<>();
            for (PropertyDescriptor pd : beanWrapper.getPropertyDescriptors()) {
                keys.add(pd.getName());
            }
            return keys;
        }

        @Override
        public Collection<Object> values() {

            Collection<Object> values = new ArrayList<>();
            for (PropertyDescriptor pd : beanWrapper.getPropertyDescriptors()) {
                values.add(beanWrapper.getPropertyValue(pd.getName()));
            }
            return values;
        }

        @Override
        public Set<Map.Entry<String, Object>> entrySet() {

            Set<Map.Entry<String, Object>> entries = new HashSet<>();
            for (PropertyDescriptor pd : beanWrapper.getPropertyDescriptors()) {
                String name = pd.getName();
                Object value = beanWrapper.getPropertyValue(name);
                entries.add(new AbstractMap.SimpleEntry<>(name, value));
            }
            return entries;
        }
    }

    public PropertyMap(@NonNull Object bean) {

        setBean(bean);
    }

    public PropertyMap() {

        // With a HashMap backing, put stores values as given with no type conversion.
        setBean(new HashMap<>());
    }

    /**
     * Jackson first reads the JSON object into a Map and then calls this method. A null map gives
     * an empty HashMap-backed instance.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public static PropertyMap fromMap(Map<String, Object> map) {

        PropertyMap propertyMap = new PropertyMap();
        if (map != null) {
            propertyMap.putAll(map);
        }
        return propertyMap;
    }

    /**
     * A private readObject method that is called when the object is deserialized.
     * This method will set the 'converters' and 'objectMapper' to new instances if they are currently null,
     * and rebuild the map view over the restored bean.
     *
     * @param in The stream used for deserialization.
     * @throws IOException If an I/O error occurs while reading the stream.
     * @throws ClassNotFoundException If the class of a serialized object cannot be found.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

        in.defaultReadObject();

        // Transient fields come back null after deserialization. Converters registered before
        // serialization are not restored; a fresh set replaces them.
        if (converters == null) {
            converters = new Converters();
        }

        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
        }

        setBean(bean);
    }

    /**
     * Register a data type converter.
     *
     * @param converter Data Type Converter.
     * @param targetType Target Class Type for conversion.
     * @param <V> Target Class Type
     */
    public <V> void register(Converter<V> converter, Class<V> targetType) {

        // Registration applies only to this instance and its convert calls.
        converters.register(targetType, converter);
    }

    public Object getBean() {

        return bean;
    }

    @SuppressWarnings("unchecked")
    public void setBean(@NonNull Object bean) {

        this.bean = bean;
        // A Map bean is used directly, not copied, so puts and removes go straight into the
        // caller's map. The cast is unchecked, so keys that are not Strings can be present.
        if (bean instanceof Map<?, ?>) {
            this.map = (Map<String, Object>) bean;
        } else {
            // Other objects are accessed only through their getters and setters. Keys are limited
            // to the bean's properties, and remove and clear throw.
            this.map = new BeanWrapperMap(bean);
        }
    }

    /**
     * Convert value to targetType.
     *
     * @param value The value to be converted.
     * @param targetType the target type to be converted.
     * @param <V> The specified type.
     * @return The converted value.
     */
    private <V> V convert(Object value, Class<V> targetType) {

        V retval;

        // A Map value is mapped onto a new instance of the target type by copying its entries.
        // Types without an accessible no-arg constructor, such as interfaces or abstract classes,
        // and String, whose empty instance holds no entries, fall back to the registered converters.
        if (value instanceof Map<?, ?> && targetType != String.class) {
            try {
                retval = targetType.getDeclaredConstructor().newInstance();
                PropertyMap propertyMap = new PropertyMap(retval);
                // The copy writes into retval through the wrapping PropertyMap's bean, so retval
                // is filled before it is returned.
                propertyMap.copy(value);
            } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                    | InvocationTargetException | NoSuchMethodException | SecurityException e) {
                retval = converters.convert(value, targetType);
            }
        } else {
            retval = converters.convert(value, targetType);
        }

        return retval;
    }

    /**
     * Gets a string value when getting a property and the property is a string, throw a ClassCastException
     * exception when get a non-String property and think it's a string value using the method.
     *
     * @param key The property name.
     * @return the String value.
     */
    public String getString(String key) {

        return (String) get(key);
    }

    /**
     * Gets a string value when getting a property. The value will be converted to a string.
     *
     * @param key The property name.
     * @return the String value.
     */
    public String getAsString(String key) {

        return convert(get(key), String.class);
    }

    /**
     * Gets a string value when getting a property. The value will be converted to a string.
     *
     * @param key The property name.
     * @param defaultValue The value to return if the property doesn't exist.
     * @return the String value.
     */
    public String getAsString(String key, String defaultValue) {

        // The default value is converted as well, so a non-String default still comes back as a
        // String.
        return convert(get(key, defaultValue), String.class);
    }

    /**
     * Gets a date object when getting a property, throw a ClassCastException exception when get a
     * non-Date property and think it's a Date value using the method.
     *
     * @param key The property name.
     * @return the Date value.
     */
    public Date getDate(String key) {

        return (Date) get(key);
    }

    /**
     * Gets a date value when getting a property. The value will be converted to a date.
     *
     * @param key The property name.
     * @param defaultValue The value to return if the property doesn't exist.
     * @return the date value.
     */
    public Date getAsDate(String key, Date defaultValue) {

        return convert(get(key, defaultValue), Date.class);
    }

    /**
     * Gets a date value when getting a property. The value will be converted to a date.
     *
     * @param key The property name.
     * @return the date value.
     */
    public Date getAsDate(String key) {

        return convert(get(key), Date.class);
    }

    /**
     * Gets an instant value when getting a property. The value will be converted to a instant.
     *
     * @param key The property name.
     * @param defaultValue The value to return if the property doesn't exist.
     * @return the instant value.
     */
    public Instant getAsInstant(String key, String defaultValue) {

        return convert(get(key, defaultValue), Instant.class);
    }

    /**
     * Gets a instant value when getting a property. The value will be converted to a instant.
     *
     * @param key The property name.
     * @return the instant value.
     */
    public Instant getAsInstant(String key) {

        return convert(get(key), Instant.class);
    }

    /**
     * Gets a integer when getting a property, throw a ClassCastException exception when get a the
     * non-Integer properties and think it's an integer value by using this method.
     *
     * @param key The property name.
     * @return the Integer value.
     */
    public Integer getInteger(String key) {

        return (Integer) get(key);
    }

    /**
     * Gets a integer value when getting a property. The value will be converted to a integer.
     *
     * @param key The property name.
     * @return the Integer value.
     */
    public Integer getAsInteger(String key) {

        return convert(get(key), Integer.class);
    }

    /**
     * Gets a Integer value when getting a property. The value will be converted to a Integer.
     *
     * @param key The property name.
     * @param defaultValue The value to return if the property doesn't exist.
     * @return the Integer value.
     */
    public Integer getAsInteger(String key, Integer defaultValue) {

        return convert(get(key, defaultValue), Integer.class);
    }

    /**
     * Gets a long value when getting a property, throw a ClassCastException exception when get a
     * non-Long property and think it's a long value using the method.
     *
     * @param key The property name.
     * @return the Long value.
     */
    public Long getLong(String key) {

        return (Long) get(key);
    }

    /**
     * Gets a long value when getting a property. The value will be converted to a long.
     *
     * @param key The property name.
     * @return the Long value.
     */
    public Long getAsLong(String key) {

        return convert(get(key), Long.class);
    }

    /**
     * Gets a long value when getting a property. The value will be converted to a long.
     *
     * @param key The property name.
     * @param defaultValue The value to return if the property doesn't exist.
     * @return the Long value.
     */
    public Long getAsLong(String key, Long defaultValue) {

        return convert(get(key, defaultValue), Long.class);
    }

    /**
     * Gets a double value when getting a property, throw a ClassCastException exception when get a
     * non-Double property and think it's a double value using the method.
     *
     * @param key the property name.
     * @return value the Double value.
     */
    public Double getDouble(String key) {

        return (Double) get(key);
    }

    /**
     * Gets a Double value when getting a property. The value will be converted to a Double.
     *
     * @param key The property name.
     * @return the Double value.
     */
    public Double getAsDouble(String key) {

        return convert(get(key), Double.class);
    }

    /**
     * Gets a Double value when getting a property. The value will be converted to a Double.
     *
     * @param key The property name.
     * @param defaultValue The value to return if the property doesn't exist.
     * @return the Double value.
     */
    public Double getAsDouble(String key, Double defaultValue) {

        return convert(get(key, defaultValue), Double.class);
    }

    /**
     * Gets a float value when getting a property, throw a ClassCastException exception when get a
     * non-Float property and think it's a float value using the method.
     *
     * @param key The property name.
     * @return value the Float value.
     */
    public Float getFloat(String key) {

        return (Float) get(key);
    }

    /**
     * Gets of Float value when getting a property. The value will be converted to a Float.
     *
     * @param key The property name.
     * @return the Float value.
     */
    public Float getAsFloat(String key) {

        return convert(get(key), Float.class);
    }

    /**
     * Gets a Float value when getting a property. The value will be converted to a Float.
     *
     * @param key The property name.
     * @param defaultValue The value to return if the property doesn't exist.
     * @return the Float value.
     */
    public Float getAsFloat(String key, Float defaultValue) {

        return convert(get(key, defaultValue), Float.class);
    }

    /**
     * Gets a BigDecimal value when getting a property, throw a ClassCastException exception when get a
     * non-BigDecimal property and think it's a BigDecimal value using the method.
     *
     * @param key the property name.
     * @return value the BigDecimal value.
     */
    public BigDecimal getBigDecimal(String key) {

        return (BigDecimal) get(key);
    }

    /**
     * Gets a BigDecimal value when getting a property, the value will be converting to a BigDecimal.
     *
     * @param key the property name.
     * @return the BigDecimal value.
     */
    public BigDecimal getAsBigDecimal(String key) {

        return convert(get(key), BigDecimal.class);
    }

    /**
     * Gets a BigDecimal value when getting a property, the value will be converting to a BigDecimal.
     *
     * @param key The property name.
     * @param defaultValue The value to return if the property doesn't exist.
     * @return the BigDecimal value.
     */
    public BigDecimal getAsBigDecimal(String key, BigDecimal defaultValue) {

        return convert(get(key, defaultValue), BigDecimal.class);
    }

    /**
     * Gets a Boolean value when getting a property, throw a ClassCastException exception when get a
     * non-Boolean property and think it's a Boolean value using the method.
     *
     * @param key The property name.
     * @return the Boolean value.
     */
    public Boolean getBoolean(String key) {

        return (Boolean) get(key);
    }

    /**
     * Gets a Boolean value when getting a property, the value will be converted to a Boolean.
     *
     * @param key The property name.
     * @return the Boolean value.
     */
    public Boolean getAsBoolean(String key) {

        return convert(get(key), Boolean.class);
    }

    /**
     * Gets a Boolean value when getting a property, the value will be converted to a Boolean.
     *
     * @param key The property name.
     * @param defaultValue Default Value to return if the property doesn't exist.
     * @return the Boolean value.
     */
    public Boolean getAsBoolean(String key, Boolean defaultValue) {

        return convert(get(key, defaultValue), Boolean.class);
    }

    /**
     * Gets a Map when getting a property, throw an IllegalArgumentException exception when get a non-Map
     * property and think it's a Map value using the method.
     *
     * @param key The property name.
     * @return the Map value.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getMap(String key) {

        Object value = get(key);
        if (value instanceof Map<?, ?>) {
            return (Map<String, Object>) value;
        }
        // A missing or null value also ends here.
        throw new IllegalArgumentException(String.format("Failed to get the property(%s) as Map.", key));
    }

    /**
     * Gets a PropertyMap when getting a property, throw an IllegalArgumentException exception when get a
     * non-PropertyMap property and think it's a PropertyMap value using the method.
     *
     * @param key The property name.
     * @return the Map value.
     */
    public PropertyMap getPropertyMap(String key) {

        Object value = get(key);

        if (value instanceof PropertyMap) {
            return (PropertyMap) value;
        }
        throw new IllegalArgumentException(String.format("Failed to get the property(%s) as PropertyMap.", key));
    }

    /**
     * Gets a value specified by the type of the property name.
     *
     * @param key The property name.
     * @param type The target type.
     * @param <V> The Specified Type.
     * @return the value specified by the type of the property name.
     */
    public <V> V getObject(String key, Class<V> type) {

        // A null value is returned as null. A value of another type throws ClassCastException.
        return type.cast(get(key));
    }

    /**
     * Gets a object as PropertyMap if the object is a PropertyMap, return it. If not, create a new PropertyMap, wrap it
     * and return.
     *
     * @param key The property name.
     * @return From the PropertyMap value.
     */
    public PropertyMap getAsPropertyMap(String key) {

        Object value = get(key);
        return value instanceof PropertyMap propertyMap ? propertyMap : new PropertyMap(value);
    }

    /**
     * Gets an object as a PropertyMap if the object is a PropertyMap, return it. If not, create a new PropertyMap, wrap
     * it and return.
     *
     * @param key key The property name.
     * @param defaultValue The value to return if the property doesn't exist.
     * @return The PropertyMap value.
     */
    public PropertyMap getAsPropertyMap(String key, PropertyMap defaultValue) {

        Object value = get(key, defaultValue);
        return value instanceof PropertyMap propertyMap ? propertyMap : new PropertyMap(value);
    }

    /**
     *
     * Get the type list of elements.
     *
     * @param key The property name.
     * @param type Class type of elements in the list.
     * @param defaultValue The value to return if the property doesn't exist.
     * @param <V> Class type of elements in the list.
     * @return The type list of elements.
     */
    public <V> List<V> getList(String key, Class<V> type, List<V> defaultValue) {

        // No conversion is done here. Every element must already be an instance of type, and a
        // null element fails isInstance and throws ClassCastException. The result is a new list.
        Object value = get(key);
        if (value == null) {
            return defaultValue;
        }

        if (value instanceof List<?>) {

            List<V> result = new ArrayList<>();
            for (Object item : (List<?>) value) {

                if (type.isInstance(item)) {
                    result.add(type.cast(item));
                } else {
                    throw new ClassCastException("Element " + item + " is not of type " + type);
                }
            }
            return result;
        } else {
            // A non-list value is treated like a missing one.
            return defaultValue;
        }
    }

    /**
     *
     * Get the type list of elements.
     *
     * @param key The property name.
     * @param type The target type.
     * @param <V> Class type of elements in the list.
     * @return The type list of elements.
     */
    public <V> List<V> getList(String key, Class<V> type) {

        return getList(key, type, null);
    }

    /**
     *
     * Returns the type of element list as specified by elementType.
     *
     * @param key The property name.
     * @param type Target type.
     * @param defaultValue The value to return if the property doesn't exist.
     * @param <V> Specified the type of item.
     * @return The type of element list as specified by elementType.
     */
    @SuppressWarnings("unchecked")
    public <V> List<V> getAsList(String key, Class<V> type, List<V> defaultValue) {

        // A present value that is not a List throws ClassCastException here.
        List<?> values = (List<?>) get(key);

        if (values == null) {
            return defaultValue;
        }

        List<V> data = new ArrayList<>();
        for (Object value : values) {
            V item;
            if (type.equals(PropertyMap.class)) {
                // Each element is wrapped rather than converted. Map elements are shared, not
                // copied.
                item = (V) new PropertyMap(value);
            } else {
                item = convert(value, type);
            }
            data.add(item);
        }

        return data;
    }

    /**
     *
     * Returns the type of element list as specified by elementType.
     *
     * @param key The property name.
     * @param type Target type.
     * @param <V> Specified the type of item.
     * @return The type of element list as specified by elementType.
     */
    public <V> List<V> getAsList(String key, Class<V> type) {

        return getAsList(key, type, null);
    }

    /**
     *
     * Copies the contents of source to propertyMap. The source can be a Map or bean. Property names specified
     * in excludes are omitted.
     *
     * @param source The object to copy contents.
     * @param excludes The property name.
     */
    public void copy(@NonNull Object source, String... excludes) {

        ObjectCopier objectCopier = new ObjectCopier();
        objectCopier.copy(this.bean, source, excludes);
    }

    /**
     *
     * Gets the property is writable.
     *
     * @param key the property name.
     * @return property is writable.
     */
    public boolean isWritable(String key) {

        // Map beans accept every key. Beans need a setter.
        return bean instanceof Map<?, ?> || getWriteMethod(key) != null;
    }

    /**
     *
     * Gets the property writeMethod.
     *
     * @param key the property name.
     * @return property writeMethod.
     */
    public Method getWriteMethod(String key) {

        // Map beans have no setter methods, so null is returned for them.
        return map instanceof BeanWrapperMap beanWrapperMap ? beanWrapperMap.getWriteMethod(key) : null;
    }

    /**
     *
     * Gets the property readMethod.
     *
     * @param key the property name.
     * @return property readMethod.
     */
    public Method getReadMethod(String key) {

        return map instanceof BeanWrapperMap beanWrapperMap ? beanWrapperMap.getReadMethod(key) : null;
    }

    /**
     *
     * Gets the property declared type.
     *
     * @param key The property name.
     * @return property declared type.
     */
    public Class<?> getType(String key) {

        return map instanceof BeanWrapperMap beanWrapperMap ? beanWrapperMap.getType(key) : Object.class;
    }

    /**
     * Returns null for wildcards, type variables and generic array types.
     */
    private Class<?> getRawType(Type type) {

        if (type instanceof Class) {
            return (Class<?>) type;
        }

        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }

        return null;
    }

    /**
     * Returns null when the type carries no type arguments, which callers use to skip element
     * conversion.
     */
    private Type[] getTypeArguments(Type type) {

        Type[] paraTypes;
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            paraTypes = parameterizedType.getActualTypeArguments();
        } else {
            paraTypes = null;
        }
        return paraTypes;
    }

    @Override
    public int size() {

        return map.size();
    }

    @Override
    public boolean isEmpty() {

        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {

        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {

        return map.containsValue(value);
    }

    @Override
    public Object get(Object key) {

        return map.get(key);
    }

    /**
     *
     * If the target map contains the target key, return get(key), otherwise return the default value.
     *
     * @param key the key to return its associated value.
     * @param defaultValue the default value.
     * @return value or default value.
     */
    public Object get(Object key, Object defaultValue) {

        // Presence is decided by containsKey, so a key mapped to null returns null, not the
        // default. For beans, any readable or writable property counts as present.
        return map.containsKey(key) ? get(key) : defaultValue;
    }

    /**
     * Set the key value pair to the internal map.
     *
     * @param key the key to put its associated value into.
     * @param value the corresponding value to put into the map.
     * @return the old value if the bean is a Map, otherwise the value now held by the property.
     */
    @Override
    public Object put(String key, Object value) {

        try {
            if (bean instanceof Map<?, ?>) {
                return putMapProperty(key, value);
            }

            // Rejecting non-writable keys first guarantees getWriteMethod below is non-null. Map
            // beans skip this because every key is writable for them.
            validateWritable(key);
            Method writeMethod = getWriteMethod(key);
            // A JavaBeans setter has exactly one parameter. The generic type is taken so that
            // element types such as the Long in List<Long> stay available for element conversion.
            // The raw type is the property type, which also resolves a type variable such as an
            // inherited ID to the subclass's type argument.
            Type targetType = writeMethod.getGenericParameterTypes()[0];
            Class<?> targetRawType = getType(key);

            if (isCollectionProperty(targetRawType, key)) {
                putCollectionProperty(key, value, targetType);
            } else {
                putSimpleProperty(key, value, targetRawType);
            }
        } catch (Exception e) {
            // Every failure, including the not-writable check and JSON parse errors, reaches the
            // caller as an IllegalArgumentException that carries the key, the value and the
            // original cause.
            throw createPropertyException(key, value, e);
        }

        // For beans the result is read back through the getter after the write, so it reflects any
        // conversion the setter received (for example "42" put into an Integer property returns
        // 42), not the previous value.
        return get(key);
    }

    private Object putMapProperty(String key, Object value) {

        return map.put(key, value);
    }

    private void validateWritable(String key) {

        if (getWriteMethod(key) == null) {
            throw new IllegalArgumentException(String.format("Failed to put: %s is not writable.", key));
        }
    }

    private boolean isCollectionProperty(Class<?> targetRawType, String key) {

        // The collection path is taken only when the getter currently returns a non-null
        // collection, because it refills that instance. A null collection field falls through to
        // putSimpleProperty and is set as a whole value.
        return Collection.class.isAssignableFrom(targetRawType) && map.get(key) != null;
    }

    private void putCollectionProperty(String key, Object value, Type targetType) {

        Collection<?> collection = convertToCollection(value);
        Collection<Object> data = convertCollectionElements(collection, targetType);
        updateTargetCollection(key, data);
    }

    private Collection<?> convertToCollection(Object value) {

        Collection<?> collection;
        if (value == null) {
            collection = new ArrayList<>();
        } else {
            // Any value that is neither null, an array nor a Collection fails the cast below. put
            // reports that failure as an IllegalArgumentException.
            if (value.getClass().isArray()) {
                // Copy the array elements one by one so primitive arrays are handled as well
                int length = Array.getLength(value);
                // Array.get boxes primitives, so int[]{1, 2} becomes a list of Integer 1 and 2.
                List<Object> items = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    items.add(Array.get(value, i));
                }
                collection = items;
            } else {
                collection = (Collection<?>) value;
            }
        }
        return collection;
    }

    private Collection<Object> convertCollectionElements(Collection<?> collection, Type targetType) {

        Type[] paraTypes = getTypeArguments(targetType);

        // Only the first type argument is used. Each element is converted to it, e.g. ["1", "2"]
        // into a List<Long> setter goes through convert with Long.class.
        if (paraTypes != null) {
            Type paraType = paraTypes[0];
            Collection<Object> data = new ArrayList<>();
            for (Object datum : collection) {
                data.add(convert(datum, getRawType(paraType)));
            }
            return data;
        } else {
            // A raw collection type gives no element type, so elements are copied unchanged.
            return new ArrayList<>(collection);
        }
    }

    @SuppressWarnings("unchecked")
    private void updateTargetCollection(String key, Collection<Object> data) {

        Collection<Object> target = (Collection<Object>) get(key);

        // A collection is cleared and refilled in place, so the bean keeps the same collection
        // instance and anyone else holding it sees the new contents. An unmodifiable, immutable or
        // fixed-size collection cannot be refilled, so it is replaced by a fresh modifiable one
        // and written back through the setter.
        try {
            target.clear();
            target.addAll(data);
        } catch (UnsupportedOperationException e) {
            target = transformCollection(target);
            target.addAll(data);
            // For beans, map is a BeanWrapperMap, so this put calls the setter with the new
            // collection.
            map.put(key, target);
        }
    }

    private void putSimpleProperty(String key, Object value, Class<?> targetRawType) throws IOException {

        // This holds only when the setter parameter is exactly Object, so the value is stored
        // without conversion.
        if (targetRawType.isAssignableFrom(Object.class)) {
            map.put(key, value);
        } else if (targetRawType.isAssignableFrom(List.class) && value instanceof String stringValue) {
            map.put(key, objectMapper.readValue(stringValue, List.class));
        } else if (targetRawType.isAssignableFrom(Map.class) && value instanceof String stringValue) {
            map.put(key, objectMapper.readValue(stringValue, Map.class));
        } else if (targetRawType.isAssignableFrom(String.class) && (value instanceof List<?> || value instanceof Map)) {
            map.put(key, objectMapper.writeValueAsString(value));
        } else {
            // Everything else goes through convert, so Map values may be turned into a new
            // instance of the target type.
            map.put(key, convert(value, targetRawType));
        }
    }

    private IllegalArgumentException createPropertyException(String key, Object value, Exception e) {

        // Exceptions without a message, such as a bare NullPointerException, contribute their
        // class name instead, e.g. "java.lang.NullPointerException. Failed to set the
        // property(age). The value is null."
        String error = e.getMessage() == null ? e.getClass().getName() : e.getMessage();

        String message = String.format("%s. Failed to set the property(%s). The value is %s.", error, key, value);

        return new IllegalArgumentException(message, e);
    }

    private <T> Collection<T> transformCollection(Collection<?> collection) {

        Collection<T> target;
        if (collection instanceof Set) {
            // Sets are rebuilt as HashSet, so any ordering of the original set is not kept.
            // Everything else becomes an ArrayList. The result is returned empty and filled by the
            // caller.
            target = new HashSet<>();
        } else {
            target = new ArrayList<>();
        }
        return target;
    }

    @Override
    public Object remove(Object key) {

        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> source) {

        // Entries go through copy into the current bean rather than through put, so put's
        // per-property conversion path is not what handles them here.
        copy(source);
    }

    @Override
    public void clear() {

        map.clear();
    }

    @Override
    public Set<String> keySet() {

        // "class" is hidden because JavaBeans introspection reports getClass() as a property of
        // that name. For Map beans a real "class" key is hidden too. The returned set is a new
        // set, so changing it does not change the map.
        return map.keySet().stream().map(Object::toString).filter(key -> !"class".equals(key))
                .collect(Collectors.toSet());
    }

    @Override
    public Collection<Object> values() {

        return map.values();
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {

        Set<Entry<String, Object>> entrySet = map.entrySet();

        // The result is a new set built from the current entries. Adding to it or removing from it
        // leaves the map unchanged.
        return entrySet.stream().filter(entry -> !entry.getKey().equals("class")).collect(Collectors.toSet());
    }

    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }
        if (!(o instanceof PropertyMap other)) {
            return false;
        }

        // Both maps must hold the same keys, whose values are then compared. "class" is never
        // compared.
        Set<String> keys = this.keySet();
        if (!keys.equals(other.keySet())) {
            return false;
        }
        boolean allEquals = true;
        for (String key : keys) {
            Object value = this.get(key);
            Object otherValue = other.get(key);
            boolean valueEquals = (value == null && otherValue == null)
                    || (value != null && value.equals(otherValue));
            if (!valueEquals) {
                allEquals = false;
                break;
            }
        }

        return allEquals;
    }

    @Override
    public final int hashCode() {

        // Keys do not contribute and null values are skipped. One non-null value with hash h gives
        // 31 * 17 + h = 527 + h.
        int result = 17;
        Set<String> keys = this.keySet();
        for (String key : keys) {
            Object value = this.get(key);
            if (value != null) {
                result = 31 * result + value.hashCode();
            }
        }

        return result;
    }
}
