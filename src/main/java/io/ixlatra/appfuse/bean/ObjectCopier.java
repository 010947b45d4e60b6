/*
 * Copies values between JavaBeans and String-keyed maps in four modes: plain copy,
 * case-insensitive copy, and two fill-only-nulls variants. Each mode picks a map or bean path for
 * each side with an instanceof check. Bean access goes through Spring's BeanWrapper, and the class
 * property that getClass exposes is filtered out of the loops that enumerate bean properties. In
 * copy, values bound for a bean property pass through convertValueWithExisting, which refills a
 * collection or map the bean already holds; ignore-case copies use convertValue, and the defaults
 * modes hand raw values to the wrapper. clone makes a deep copy with a Jackson round trip, and
 * prepareTargetCollection builds empty containers for ObjectsCopier.
 */
package io.ixlatra.appfuse.bean;

import io.ixlatra.appfuse.converter.ConversionException;
import io.ixlatra.appfuse.converter.Converters;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.lang.NonNull;

import tools.jackson.databind.ObjectMapper;

/**
 * 通用对象复制器，提供浅拷贝和深拷贝功能。
 * 支持Bean、Map以及它们之间的复制操作。
 * 深拷贝实现使用Jackson库。
 */
public class ObjectCopier {
    /**
     * Name of the read-only property that bean introspection derives from getClass; the
     * descriptor-driven loops compare against it so those loops never put a Class object into a
     * target map or look for a setter for it.
     */
    private static final String PROPERTY_CLASS = "class";
    
    /**
     * Scalar converter reached only through convertValue; bean paths that bypass convertValue
     * leave any type coercion to the BeanWrapper's own setPropertyValue conversion.
     */
    private final Converters converters;
    /**
     * Mapper used only by clone; its configuration decides which classes clone can rebuild.
     */
    private final ObjectMapper objectMapper;
    
    /**
     * The overloads let a caller supply either collaborator and default the other, so a copier
     * built without arguments shares neither with any other copier.
     */
    public ObjectCopier() {
        this.converters = new Converters();
        this.objectMapper = new ObjectMapper();
    }

    public ObjectCopier(Converters converters) {
        this.converters = converters;
        this.objectMapper = new ObjectMapper();
    }

    public ObjectCopier(ObjectMapper objectMapper) {
        this.converters = new Converters();
        this.objectMapper = objectMapper;
    }

    public ObjectCopier(Converters converters, ObjectMapper objectMapper) {
        this.converters = converters;
        this.objectMapper = objectMapper;
    }

    /**
     * 通用值转换方法，使用Converters
     */
    private Object convertValue(Object value, Class<?> targetType) throws ConversionException {
        // Null passes straight through, and a value already of targetType is returned as the same
        // instance. A collection bound for a collection type, or a map bound for a map type, is
        // shallow-copied into a new container without converting its elements. Everything else
        // goes to Converters, whose ConversionException propagates to the caller. Example: a
        // LinkedList bound for an ArrayList property fails isInstance, so convertCollection builds
        // a new ArrayList holding the same element references.
        if (value == null) {
            return null;
        }
        // Skip if already correct type
        if (targetType.isInstance(value)) {
            return value;
        }
        
        // Handle special cases for collections and maps
        if (Collection.class.isAssignableFrom(targetType) && value instanceof Collection<?>) {
            // Elements are added as they are; only the container changes, since targetType carries
            // no generic element type to convert them to.
            return convertCollection((Collection<?>) value, targetType);
        }

        if (Map.class.isAssignableFrom(targetType) && value instanceof Map<?, ?>) {
            return convertMap((Map<?, ?>) value, targetType);
        }

        // For all other cases, use Converters
        return converters.convert(value, targetType);
    }

    private Object convertValueWithExisting(Object value, Class<?> targetType, Object existingValue) throws ConversionException {
        // Unlike convertValue, the collection and map checks come before any isInstance test. Even
        // a value already of the right type is therefore copied into a container instead of being
        // assigned by reference, which is what lets the target keep its own instance. A null
        // source value returns null, which replaces the target's container rather than emptying
        // it.
        if (value == null) {
            return null;
        }
        
        // For collections: try to reuse existing instance
        if (Collection.class.isAssignableFrom(targetType) && value instanceof Collection<?>) {
            return convertCollectionWithExisting((Collection<?>) value, targetType, existingValue);
        }
        
        // For maps: try to reuse existing instance
        if (Map.class.isAssignableFrom(targetType) && value instanceof Map<?, ?>) {
            return convertMapWithExisting((Map<?, ?>) value, targetType, existingValue);
        }
        
        // For other types, delegate to convertValue
        return convertValue(value, targetType);
    }

    private Object convertCollectionWithExisting(Collection<?> sourceCollection, Class<?> targetType, Object existingValue) throws ConversionException {
        // Reuses the target's current collection when there is one, clearing it and then adding
        // the source's elements in iteration order. The elements themselves are shared, not
        // copied, and the reused collection's class is not checked against targetType.
        Collection<Object> targetCollection;
        
        // Reuse the existing collection if there is one
        if (existingValue instanceof Collection<?> && existingValue != sourceCollection) {
            // The identity check matters: if target and source already hold the same collection,
            // clearing it would empty the source before the loop reads it, so a new instance is
            // built instead. A reused collection that rejects clear, such as an unmodifiable one,
            // throws UnsupportedOperationException, which the bean copy loops wrap in
            // ObjectCopyException.
            @SuppressWarnings("unchecked")
            Collection<Object> existingCollection = (Collection<Object>) existingValue;
            targetCollection = existingCollection;
            targetCollection.clear();
        } else {
            // Fall back to creating new instance
            targetCollection = createCollectionInstance(targetType, sourceCollection.getClass());
        }
        
        // Duplicates survive only if the receiving container allows them: refilling an existing
        // Set from a source list [a, a] leaves a single a.
        for (Object item : sourceCollection) {
            targetCollection.add(item);
        }
        return targetCollection;
    }

    private Object convertMapWithExisting(Map<?, ?> sourceMap, Class<?> targetType, Object existingValue) throws ConversionException {
        // Validate keys first
        for (Object key : sourceMap.keySet()) {
            // All keys are checked before a target map is chosen, so a null or non-String key
            // fails fast without clearing a reused map. The message names the offending key's
            // simple class name, or null.
            if (!(key instanceof String)) {
                throw new ObjectCopyException("Map copying only supports String type keys, found: " + 
                    (key == null ? "null" : key.getClass().getSimpleName()));
            }
        }
        
        // Same reuse rule as for collections: an existing map distinct from the source is cleared
        // and refilled, otherwise createMapInstance supplies a new container. Values are stored as
        // shared references.
        Map<String, Object> targetMap;
        
        // Reuse the existing map if there is one
        if (existingValue instanceof Map<?, ?> && existingValue != sourceMap) {
            @SuppressWarnings("unchecked")
            Map<String, Object> existingMap = (Map<String, Object>) existingValue;
            targetMap = existingMap;
            targetMap.clear();
        } else {
            // Fall back to creating new instance
            targetMap = createMapInstance(targetType, sourceMap.getClass());
        }
        
        for (Map.Entry<?, ?> entry : sourceMap.entrySet()) {
            String key = (String) entry.getKey(); // Safe cast since we validated above
            Object value = entry.getValue();
            targetMap.put(key, value);
        }
        return targetMap;
    }

    /**
     * 类型安全的集合转换方法
     */
    @SuppressWarnings("unchecked")
    private Object convertCollection(Collection<?> sourceCollection, Class<?> targetType) throws ConversionException {
        // Always builds a fresh container, even when the receiving property already holds one.
        // Because convertValue uses this, the ignore-case copies replace collection properties
        // instead of refilling them.
        Collection<Object> targetCollection = createCollectionInstance(targetType, sourceCollection.getClass());
        for (Object item : sourceCollection) {
            targetCollection.add(item);
        }
        return targetCollection;
    }

    /**
     * 类型安全的Map转换方法
     */
    private Object convertMap(Map<?, ?> sourceMap, Class<?> targetType) throws ConversionException {
        // Validate keys first
        for (Object key : sourceMap.keySet()) {
            // Same key rule as convertMapWithExisting: the whole source is scanned first, so an
            // exception leaves no partly filled map behind.
            if (!(key instanceof String)) {
                throw new ObjectCopyException("Map copying only supports String type keys, found: " + 
                    (key == null ? "null" : key.getClass().getSimpleName()));
            }
        }
        
        Map<String, Object> targetMap = createMapInstance(targetType, sourceMap.getClass());
        for (Map.Entry<?, ?> entry : sourceMap.entrySet()) {
            String key = (String) entry.getKey(); // Safe cast since we validated above
            Object value = entry.getValue();
            targetMap.put(key, value);
        }
        return targetMap;
    }

    /**
     * 创建集合实例，提供回退机制
     */
    @SuppressWarnings("unchecked")
    Collection<Object> createCollectionInstance(Class<?> targetType, Class<?> sourceType) {
        // 优先尝试使用目标类型
        if (!targetType.isInterface()) {
            // Fallback chain: the target type's no-argument constructor, then the source's runtime
            // class, then ArrayList. Interfaces are skipped up front, and any reflective failure
            // (abstract class, no such constructor, inaccessible or throwing constructor) is
            // swallowed so the next option is tried. Example: target List with a HashSet source
            // skips the interface and returns a new HashSet.
            try {
                return (Collection<Object>) targetType.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // 目标类型失败，继续尝试源类型
            }
        }
        
        // 如果目标类型是接口或失败，尝试使用源类型
        if (!sourceType.isInterface()) {
            // Reached when targetType is an interface or could not be built; the result copies the
            // source's concrete class, so a LinkedHashSet source bound for a Collection-typed
            // target yields a new LinkedHashSet.
            try {
                return (Collection<Object>) sourceType.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // 源类型也失败，使用默认值
            }
        }
        
        // 都失败了，使用默认实现
        return new ArrayList<>();
    }

    /**
     * 准备目标集合：如果提供了目标集合则复用，否则创建新的集合
     */
    @SuppressWarnings("unchecked")
    <E, T extends Collection<E>> T prepareTargetCollection(T target, Collection<?> source) {
        // A non-null target is cleared and reused, so anything it held is lost. Otherwise a new,
        // empty instance is made through createCollectionInstance, which catches its own
        // reflective failures. With both arguments null it returns Collections.emptyList(), which
        // is immutable, so a later add on it throws UnsupportedOperationException.
        if (target != null) {
            // 清空目标集合，准备复用
            target.clear();
            return target;
        } else if (source != null) {
            // 创建新集合作为目标
            try {
                // The source's own class is passed as both the preferred and the fallback type, so
                // only an uninstantiable class drops through to ArrayList.
                return (T) createCollectionInstance(source.getClass(), source.getClass());
            } catch (Exception e) {
                throw new ObjectCopyException("Failed to create target collection: " + e.getMessage(), e);
            }
        } else {
            // 都为null，返回空集合
            return (T) Collections.emptyList();
        }
    }

    /**
     * 创建Map实例，提供回退机制
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> createMapInstance(Class<?> targetType, Class<?> sourceType) {
        // 优先尝试使用目标类型
        if (!targetType.isInterface()) {
            // Mirrors createCollectionInstance with HashMap as the last resort. Example: a
            // Map-typed target with a TreeMap source yields a new TreeMap built with its
            // no-argument constructor, so keys end up in natural String order.
            try {
                return (Map<String, Object>) targetType.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // 目标类型失败，继续尝试源类型
            }
        }
        
        // 如果目标类型是接口或失败，尝试使用源类型
        if (!sourceType.isInterface()) {
            try {
                return (Map<String, Object>) sourceType.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // 源类型也失败，使用默认值
            }
        }
        
        // 都失败了，使用默认实现
        return new HashMap<>();
    }

    /**
     * 深拷贝方法，使用Jackson序列化/反序列化
     *
     * @param obj 要克隆的对象
     * @return 克隆后的新对象
     */
    public <T> T clone(T obj) {
        // Null in, null out.
        if (obj == null) {
            return null;
        }
        
        // Jackson serializes obj and binds the result back to its runtime class, so the copy
        // carries only what Jackson serializes and needs a class Jackson can construct. Given only
        // the raw class, generic contents lose their element type: cloning an ArrayList of beans
        // returns an ArrayList of maps, which is why ObjectsCopier clones elements one at a time.
        return objectMapper.convertValue(obj, (Class<T>) obj.getClass());
    }
    

    public void copy(@NonNull Object target, @NonNull Object source, String... excludes) {
        // Exclusions are exact, case-sensitive names. Routing checks the target first: a map
        // target takes either a map or a bean source, otherwise a map source fills a bean, and two
        // non-maps go bean to bean.
        List<String> excludeList = Arrays.asList(excludes);

        if (target instanceof Map && source instanceof Map) {
            copyMapToMap((Map<String, Object>) target, (Map<String, Object>) source, excludeList);
        } else if (target instanceof Map) {
            copyBeanToMap((Map<String, Object>) target, source, excludeList);
        } else if (source instanceof Map) {
            copyMapToBean(target, (Map<String, Object>) source, excludeList);
        } else {
            // Anything that is not a Map, including a collection, is treated as a bean here, so
            // only its bean properties take part.
            copyBeanToBean(target, source, excludeList);
        }
    }

    /**
     * Map到Map的复制。<br>
     */
    private void copyMapToMap(Map<String, Object> target, Map<String, Object> source, List<String> excludeList) {
        // Shallow: each non-excluded entry overwrites the target's value by reference with no
        // conversion, and target keys absent from the source are left alone. Example: target {a=1,
        // b=2}, source {b=3, c=4}, excludes [c] gives {a=1, b=3}.
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            if (!excludeList.contains(entry.getKey())) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Bean到Map的复制。<br>
     */
    private void copyBeanToMap(Map<String, Object> target, @NonNull Object source, List<String> excludeList) {
        // Every readable source property except class and the excludes lands in the map under its
        // property name, null values included, replacing whatever the map held under that name.
        // Values are stored as the getter returns them, so a collection property is shared with
        // the source bean.
        BeanWrapper sourceWrapper = new BeanWrapperImpl(source);
        
        // 获取所有可读属性
        for (PropertyDescriptor pd : sourceWrapper.getPropertyDescriptors()) {
            String propertyName = pd.getName();

            // 跳过排除的属性和class属性
            if (excludeList.contains(propertyName) || PROPERTY_CLASS.equals(propertyName)) {
                continue;
            }

            // 检查是否可读
            if (sourceWrapper.isReadableProperty(propertyName)) {
                Object value = sourceWrapper.getPropertyValue(propertyName);
                target.put(propertyName, value);
            }
        }
    }

    /**
     * Map到Bean的复制。<br>
     * 遍历Map的键值对，设置到Bean中对应的可写属性。<br>
     */
    @SuppressWarnings("unchecked")
    private void copyMapToBean(@NonNull Object target, Map<String, Object> source, List<String> excludeList) {
        // Driven by the map's keys: keys with no writable property of that name are skipped
        // silently. The first property whose conversion or setter fails aborts the copy with
        // ObjectCopyException, and properties set earlier in the loop stay set.
        BeanWrapper targetWrapper = new BeanWrapperImpl(target);
        
        // 遍历Map中的所有键值对
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = entry.getKey();
            
            // 跳过排除的属性
            if (excludeList.contains(key)) {
                continue;
            }

            // 检查目标Bean是否有对应的可写属性
            if (targetWrapper.isWritableProperty(key)) {
                try {
                    Object value = entry.getValue();
                    Class<?> targetType = targetWrapper.getPropertyType(key);
                    // The current value is read before conversion so that a collection or map
                    // already on the bean can be cleared and refilled in place; in that case the
                    // setter receives the very instance it already holds.
                    Object existingValue = targetWrapper.getPropertyValue(key);

                    // 使用智能转换策略尝试复用现有实例
                    Object convertedValue = convertValueWithExisting(value, targetType, existingValue);
                    targetWrapper.setPropertyValue(key, convertedValue);
                    
                } catch (Exception e) {
                    // 设置失败时抛出异常
                    throw new ObjectCopyException("Failed to copy property '" + key + "': " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Bean到Bean的复制。<br>
     * 先获取Target的全部属性，然后依次遍历设置。<br>
     */
    @SuppressWarnings("unchecked")
    private void copyBeanToBean(@NonNull Object target, @NonNull Object source, List<String> excludeList) {
        // Driven by the target's descriptors: a property is copied only if the target can write it
        // and the source can read a property of the exact same name. Target properties without a
        // source counterpart keep their values. As in copyMapToBean, a failure on one property
        // stops the loop, and the properties already written stay written.
        BeanWrapper targetWrapper = new BeanWrapperImpl(target);
        BeanWrapper sourceWrapper = new BeanWrapperImpl(source);
        
        // 获取所有可写属性
        for (PropertyDescriptor pd : targetWrapper.getPropertyDescriptors()) {
            String propertyName = pd.getName();

            // 跳过排除的属性和class属性
            if (excludeList.contains(propertyName) || PROPERTY_CLASS.equals(propertyName)) {
                continue;
            }

            // 检查是否可写且源对象有可读属性
            if (targetWrapper.isWritableProperty(propertyName) 
                && sourceWrapper.isReadableProperty(propertyName)) {
                try {
                    Object value = sourceWrapper.getPropertyValue(propertyName);
                    Class<?> targetType = targetWrapper.getPropertyType(propertyName);
                    Object existingValue = targetWrapper.getPropertyValue(propertyName);

                    // 使用智能转换策略尝试复用现有实例
                    Object convertedValue = convertValueWithExisting(value, targetType, existingValue);
                    // A null source value is set as null, so copy overwrites non-null target
                    // values with null.
                    targetWrapper.setPropertyValue(propertyName, convertedValue);
                    
                } catch (Exception e) {
                    // 设置失败时抛出异常
                    throw new ObjectCopyException("Failed to copy property '" + propertyName + "': " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 忽略大小写的复制方法。<br>
     * 支持Map到Map、Bean到Map、Map到Bean、Bean到Bean的忽略大小写复制。<br>
     */
    public void copyIgnoreCase(@NonNull Object target, @NonNull Object source, String... excludes) {
        // Excludes are lower-cased once with Locale.ROOT, and each candidate name is lower-cased
        // the same way before the lookup, so "UserName" excludes userName. Locale.ROOT keeps the
        // result independent of the default locale.
        List<String> excludeList = Arrays.stream(excludes)
                .map(exclude -> exclude.toLowerCase(Locale.ROOT))
                .toList();

        if (target instanceof Map && source instanceof Map) {
            copyMapToMapIgnoreCase((Map<String, Object>) target, (Map<String, Object>) source, excludeList);
        } else if (target instanceof Map) {
            copyBeanToMapIgnoreCase((Map<String, Object>) target, source, excludeList);
        } else if (source instanceof Map) {
            copyMapToBeanIgnoreCase(target, (Map<String, Object>) source, excludeList);
        } else {
            copyBeanToBeanIgnoreCase(target, source, excludeList);
        }
    }

    /**
     * Map到Map的忽略大小写复制。<br>
     */
    private void copyMapToMapIgnoreCase(Map<String, Object> target, Map<String, Object> source, List<String> excludeList) {
        // Only the exclusion test ignores case; entries are copied under their original keys.
        // Target {name=1} with source {NAME=2} therefore ends as {name=1, NAME=2} rather than one
        // updated entry.
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            if (!excludeList.contains(entry.getKey().toLowerCase(Locale.ROOT))) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Bean到Map的忽略大小写复制。<br>
     */
    private void copyBeanToMapIgnoreCase(Map<String, Object> target, @NonNull Object source, List<String> excludeList) {
        // Identical to copyBeanToMap except for the lower-cased exclusion test; map keys keep the
        // property names' own case.
        BeanWrapper sourceWrapper = new BeanWrapperImpl(source);
        
        for (PropertyDescriptor pd : sourceWrapper.getPropertyDescriptors()) {
            String propertyName = pd.getName();
            
            // 跳过排除的属性和class属性
            if (excludeList.contains(propertyName.toLowerCase(Locale.ROOT)) 
                || PROPERTY_CLASS.equals(propertyName)) {
                continue;
            }
            
            if (sourceWrapper.isReadableProperty(propertyName)) {
                Object value = sourceWrapper.getPropertyValue(propertyName);
                target.put(propertyName, value);
            }
        }
    }

    /**
     * Map到Bean的忽略大小写复制。<br>
     */
    @SuppressWarnings("unchecked")
    private void copyMapToBeanIgnoreCase(@NonNull Object target, Map<String, Object> source, List<String> excludeList) {
        // Two passes: the map's keys are indexed by their lower-case form, then each target
        // property looks itself up there, so every property is set at most once. If two source
        // keys differ only in case, such as "name" and "NAME", both index to "name", and whichever
        // the map iterates last wins.
        BeanWrapper targetWrapper = new BeanWrapperImpl(target);

        // 创建源Map的键的索引（忽略大小写）
        Map<String, String> sourceKeyMap = new HashMap<>();
        for (String sKey : source.keySet()) {
            sourceKeyMap.put(sKey.toLowerCase(Locale.ROOT), sKey);
        }

        // 遍历目标属性，查找Map中对应的键
        for (PropertyDescriptor pd : targetWrapper.getPropertyDescriptors()) {
            String propertyName = pd.getName();
            String lowerKey = propertyName.toLowerCase(Locale.ROOT);

            // 跳过排除的属性和class属性
            if (excludeList.contains(lowerKey) || PROPERTY_CLASS.equals(propertyName)) {
                continue;
            }

            // 检查是否可写
            if (targetWrapper.isWritableProperty(propertyName)) {
                // 查找Map中对应的键（忽略大小写）
                String sourceKey = sourceKeyMap.get(lowerKey);
                if (sourceKey != null) {
                    try {
                        // Values go through convertValue, not convertValueWithExisting. A
                        // collection or map property therefore gets a new container, or the
                        // source's own instance when its type already fits, instead of having its
                        // current one refilled.
                        Object value = source.get(sourceKey);
                        Class<?> targetType = targetWrapper.getPropertyType(propertyName);

                        // 使用通用转换方法
                        Object convertedValue = convertValue(value, targetType);
                        targetWrapper.setPropertyValue(propertyName, convertedValue);

                    } catch (Exception e) {
                        // The message names both the bean property and the map key, whose case may
                        // differ, that supplied its value.
                        throw new ObjectCopyException("Failed to copy property '" + propertyName +
                                "' (source key: '" + sourceKey + "'): " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Bean到Bean的忽略大小写复制。<br>
     */
    @SuppressWarnings("unchecked")
    private void copyBeanToBeanIgnoreCase(@NonNull Object target, @NonNull Object source, List<String> excludeList) {
        // Same index-then-lookup scheme as copyMapToBeanIgnoreCase, built from the source's
        // descriptors. The index may hold class, but the target loop skips that name before any
        // lookup. A match must also be readable on the source, so a write-only source property is
        // ignored.
        BeanWrapper targetWrapper = new BeanWrapperImpl(target);
        BeanWrapper sourceWrapper = new BeanWrapperImpl(source);

        // 创建源Bean的属性索引（忽略大小写）
        Map<String, String> sourceKeyMap = new HashMap<>();
        for (PropertyDescriptor pd : sourceWrapper.getPropertyDescriptors()) {
            sourceKeyMap.put(pd.getName().toLowerCase(Locale.ROOT), pd.getName());
        }

        // 遍历目标属性，查找源对象中对应的属性
        for (PropertyDescriptor pd : targetWrapper.getPropertyDescriptors()) {
            String propertyName = pd.getName();
            String lowerKey = propertyName.toLowerCase(Locale.ROOT);

            // 跳过排除的属性和class属性
            if (excludeList.contains(lowerKey) || PROPERTY_CLASS.equals(propertyName)) {
                continue;
            }

            // 检查目标是否可写
            if (targetWrapper.isWritableProperty(propertyName)) {
                // 查找源对象中对应的属性（忽略大小写）
                String sourceKey = sourceKeyMap.get(lowerKey);
                if (sourceKey != null && sourceWrapper.isReadableProperty(sourceKey)) {
                    try {
                        Object value = sourceWrapper.getPropertyValue(sourceKey);
                        Class<?> targetType = targetWrapper.getPropertyType(propertyName);

                        // 使用通用转换方法
                        Object convertedValue = convertValue(value, targetType);
                        targetWrapper.setPropertyValue(propertyName, convertedValue);

                    } catch (Exception e) {
                        throw new ObjectCopyException("Failed to copy property '" + propertyName +
                                "' (source property: '" + sourceKey + "'): " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * 只复制空值属性，目标对象中已有值的属性不会被覆盖。
     * 支持Bean、Map以及它们之间的复制。
     */
    public void applyDefaults(@NonNull Object target, @NonNull Object source, String... excludes) {
        // Fills gaps only: a bean property counts as empty when its current value is null, and a
        // map target treats both a null value and a missing key as empty. Excludes match exactly.
        // Values are passed by reference without Converters, so a bean target relies on the
        // wrapper's own conversion.
        List<String> excludeList = Arrays.asList(excludes);
        
        if (target instanceof Map && source instanceof Map) {
            defaultMapToMap((Map<String, Object>) target, (Map<String, Object>) source, excludeList);
        } else if (target instanceof Map) {
            defaultBeanToMap((Map<String, Object>) target, source, excludeList);
        } else if (source instanceof Map) {
            defaultMapToBean(target, (Map<String, Object>) source, excludeList);
        } else {
            defaultBeanToBean(target, source, excludeList);
        }
    }

    /**
     * Map到Map的默认值复制。只复制空值属性。
     */
    private void defaultMapToMap(Map<String, Object> target, Map<String, Object> source, List<String> excludeList) {
        // The first pass writes only to keys the target already has, replacing values rather than
        // adding entries while entrySet is being iterated; the second pass adds the keys the
        // target lacks. Example: target {a=null, b=1}, source {a=5, b=2, c=3} gives {a=5, b=1,
        // c=3}. A source value of null is copied as null, which keeps the key present.
        for (Map.Entry<String, Object> entry : target.entrySet()) {
            String key = entry.getKey();
            Object currentValue = entry.getValue();
            
            // 只有当target中的值为null且不在排除列表中时才复制
            if (currentValue == null && !excludeList.contains(key)) {
                if (source.containsKey(key)) {
                    target.put(key, source.get(key));
                }
            }
        }

        // target中没有的键同样视为空值
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            if (!target.containsKey(entry.getKey()) && !excludeList.contains(entry.getKey())) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Bean到Map的默认值复制。只复制空值属性。
     */
    private void defaultBeanToMap(Map<String, Object> target, @NonNull Object source, List<String> excludeList) {
        // Same two passes as defaultMapToMap, with the source bean's readable properties in place
        // of map entries. A null target entry whose name matches no readable property stays null.
        BeanWrapper sourceWrapper = new BeanWrapperImpl(source);
        
        for (Map.Entry<String, Object> entry : target.entrySet()) {
            String key = entry.getKey();
            Object currentValue = entry.getValue();
            
            // 只有当target中的值为null且不在排除列表中时才复制
            if (currentValue == null && !excludeList.contains(key) && !PROPERTY_CLASS.equals(key)) {
                if (sourceWrapper.isReadableProperty(key)) {
                    Object sourceValue = sourceWrapper.getPropertyValue(key);
                    target.put(key, sourceValue);
                }
            }
        }

        // target中没有的键同样视为空值
        for (PropertyDescriptor pd : sourceWrapper.getPropertyDescriptors()) {
            String key = pd.getName();
            if (!target.containsKey(key) && !excludeList.contains(key) && !PROPERTY_CLASS.equals(key)
                    && sourceWrapper.isReadableProperty(key)) {
                target.put(key, sourceWrapper.getPropertyValue(key));
            }
        }
    }

    /**
     * Map到Bean的默认值复制。只复制空值属性。
     */
    private void defaultMapToBean(@NonNull Object target, Map<String, Object> source, List<String> excludeList) {
        // Walks the target's writable properties and fills each one whose getter returns null from
        // the map entry of the same name. A primitive property reads back as a boxed value such as
        // 0 or false, never null, so it is never filled from the map.
        BeanWrapper targetWrapper = new BeanWrapperImpl(target);
        
        for (PropertyDescriptor pd : targetWrapper.getPropertyDescriptors()) {
            String propertyName = pd.getName();

            // 跳过class属性和排除列表中的属性
            if (PROPERTY_CLASS.equals(propertyName) || excludeList.contains(propertyName)) {
                continue;
            }

            if (targetWrapper.isWritableProperty(propertyName)) {
                // 获取当前值
                Object currentValue = targetWrapper.getPropertyValue(propertyName);

                // 只有当当前值为null时才设置
                if (currentValue == null && source.containsKey(propertyName)) {
                    Object sourceValue = source.get(propertyName);
                    targetWrapper.setPropertyValue(propertyName, sourceValue);
                }
            }
        }
    }

    /**
     * Bean到Bean的默认值复制。只复制空值属性。
     */
    private void defaultBeanToBean(@NonNull Object target, @NonNull Object source, List<String> excludeList) {
        // Same rule as defaultMapToBean with a source bean: the property must be writable on the
        // target, readable on the source and currently null on the target. Unlike the copy paths,
        // a failing setter is not wrapped in ObjectCopyException, so the wrapper's own exception
        // reaches the caller.
        BeanWrapper targetWrapper = new BeanWrapperImpl(target);
        BeanWrapper sourceWrapper = new BeanWrapperImpl(source);
        
        for (PropertyDescriptor pd : targetWrapper.getPropertyDescriptors()) {
            String propertyName = pd.getName();

            // 跳过class属性和排除列表中的属性
            if (PROPERTY_CLASS.equals(propertyName) || excludeList.contains(propertyName)) {
                continue;
            }

            if (targetWrapper.isWritableProperty(propertyName) 
                    && sourceWrapper.isReadableProperty(propertyName)) {
                // 获取当前值
                Object currentValue = targetWrapper.getPropertyValue(propertyName);
                
                // 只有当当前值为null时才设置
                if (currentValue == null) {
                    Object sourceValue = sourceWrapper.getPropertyValue(propertyName);
                    targetWrapper.setPropertyValue(propertyName, sourceValue);
                }
            }
        }
    }

    /**
     * 忽略大小写的默认值复制方法。只复制空值属性。
     */
    public void applyDefaultsIgnoreCase(@NonNull Object target, @NonNull Object source, String... excludes) {
        // Lower-cases the excludes as copyIgnoreCase does and routes to the case-insensitive fill
        // variants. Within them, names are matched on their Locale.ROOT lower-case form, while
        // writes keep each side's own spelling.
        List<String> excludeList = Arrays.stream(excludes)
                .map(exclude -> exclude.toLowerCase(Locale.ROOT))
                .toList();
        
        if (target instanceof Map && source instanceof Map) {
            defaultMapToMapIgnoreCase((Map<String, Object>) target, (Map<String, Object>) source, excludeList);
        } else if (target instanceof Map) {
            defaultBeanToMapIgnoreCase((Map<String, Object>) target, source, excludeList);
        } else if (source instanceof Map) {
            defaultMapToBeanIgnoreCase(target, (Map<String, Object>) source, excludeList);
        } else {
            defaultBeanToBeanIgnoreCase(target, source, excludeList);
        }
    }

    /**
     * Map到Map的忽略大小写默认值复制。只复制空值属性。
     */
    private void defaultMapToMapIgnoreCase(Map<String, Object> target, Map<String, Object> source, List<String> excludeList) {
        // 创建源Map的键索引（忽略大小写）
        Map<String, String> sourceKeyMap = new HashMap<>();
        // Indexes source keys by their lower-case form; keys that differ only in case collapse to
        // the one iterated last. It also snapshots the target's lower-case keys before any write,
        // so the second pass judges absence against the target as it was on entry.
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            sourceKeyMap.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getKey());
        }
        Set<String> targetKeys = target.keySet().stream()
                .map(key -> key.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        
        // 遍历target，只复制空值
        for (Map.Entry<String, Object> entry : target.entrySet()) {
            String key = entry.getKey();
            Object currentValue = entry.getValue();
            
            // Example: target {Name=null}, source {NAME=x, age=3}. The first pass fills Name=x
            // under the target's spelling. In the second pass name is already among the target
            // keys and is skipped, while age is added under the source's spelling, giving {Name=x,
            // age=3}.
            if (currentValue == null) {
                String lowerKey = key.toLowerCase(Locale.ROOT);
                if (!excludeList.contains(lowerKey)) {
                    String sourceKey = sourceKeyMap.get(lowerKey);
                    if (sourceKey != null) {
                        target.put(key, source.get(sourceKey));
                    }
                }
            }
        }

        // target中没有的键同样视为空值
        for (Map.Entry<String, String> entry : sourceKeyMap.entrySet()) {
            if (!targetKeys.contains(entry.getKey()) && !excludeList.contains(entry.getKey())) {
                target.put(entry.getValue(), source.get(entry.getValue()));
            }
        }
    }

    /**
     * Bean到Map的忽略大小写默认值复制。只复制空值属性。
     */
    private void defaultBeanToMapIgnoreCase(Map<String, Object> target, @NonNull Object source, List<String> excludeList) {
        // Same scheme with the source bean's descriptors as the index. The class name is filtered
        // by exact comparison in both passes, and each source property must still be readable
        // before its value is taken.
        BeanWrapper sourceWrapper = new BeanWrapperImpl(source);
        
        // 创建源Bean的属性索引（忽略大小写）
        Map<String, String> sourceKeyMap = new HashMap<>();
        for (PropertyDescriptor pd : sourceWrapper.getPropertyDescriptors()) {
            sourceKeyMap.put(pd.getName().toLowerCase(Locale.ROOT), pd.getName());
        }
        Set<String> targetKeys = target.keySet().stream()
                .map(key -> key.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        
        // 遍历target，只复制空值
        for (Map.Entry<String, Object> entry : target.entrySet()) {
            String key = entry.getKey();
            Object currentValue = entry.getValue();
            
            if (currentValue == null) {
                String lowerKey = key.toLowerCase(Locale.ROOT);
                if (!excludeList.contains(lowerKey) && !PROPERTY_CLASS.equals(key)) {
                    String sourceKey = sourceKeyMap.get(lowerKey);
                    if (sourceKey != null && sourceWrapper.isReadableProperty(sourceKey)) {
                        Object sourceValue = sourceWrapper.getPropertyValue(sourceKey);
                        target.put(key, sourceValue);
                    }
                }
            }
        }

        // target中没有的键同样视为空值
        for (Map.Entry<String, String> entry : sourceKeyMap.entrySet()) {
            if (!targetKeys.contains(entry.getKey()) && !excludeList.contains(entry.getKey())
                    && !PROPERTY_CLASS.equals(entry.getValue())
                    && sourceWrapper.isReadableProperty(entry.getValue())) {
                target.put(entry.getValue(), sourceWrapper.getPropertyValue(entry.getValue()));
            }
        }
    }

    /**
     * Map到Bean的忽略大小写默认值复制。只复制空值属性。
     */
    @SuppressWarnings("unchecked")
    private void defaultMapToBeanIgnoreCase(@NonNull Object target, Map<String, Object> source, List<String> excludeList) {
        // Per target property: skip class and excludes, require writability, and fill only when
        // the getter returns null, using the map key that matches case-insensitively. The map
        // value is set as it is, null included.
        BeanWrapper targetWrapper = new BeanWrapperImpl(target);

        // 创建源Map的键索引（忽略大小写）
        Map<String, String> sourceKeyMap = new HashMap<>();
        for (String sKey : source.keySet()) {
            sourceKeyMap.put(sKey.toLowerCase(Locale.ROOT), sKey);
        }
        
        // 遍历target Bean属性，只复制空值
        for (PropertyDescriptor pd : targetWrapper.getPropertyDescriptors()) {
            String propertyName = pd.getName();
            String lowerKey = propertyName.toLowerCase(Locale.ROOT);

            if (PROPERTY_CLASS.equals(propertyName) || excludeList.contains(lowerKey)) {
                continue;
            }

            if (targetWrapper.isWritableProperty(propertyName)) {
                // 获取当前值
                Object currentValue = targetWrapper.getPropertyValue(propertyName);

                // 只有当当前值为null时才设置
                if (currentValue == null) {
                    String sourceKey = sourceKeyMap.get(lowerKey);
                    if (sourceKey != null) {
                        targetWrapper.setPropertyValue(propertyName, source.get(sourceKey));
                    }
                }
            }
        }
    }

    /**
     * Bean到Bean的忽略大小写默认值复制。只复制空值属性。
     */
    @SuppressWarnings("unchecked")
    private void defaultBeanToBeanIgnoreCase(@NonNull Object target, @NonNull Object source, List<String> excludeList) {
        // Bean counterpart of defaultMapToBeanIgnoreCase: the source property found through the
        // lower-case index must also be readable. When two source names differ only in case, the
        // later one in descriptor order wins the index slot.
        BeanWrapper targetWrapper = new BeanWrapperImpl(target);
        BeanWrapper sourceWrapper = new BeanWrapperImpl(source);
        
        // 创建源Bean的属性索引（忽略大小写）
        Map<String, String> sourceKeyMap = new HashMap<>();
        for (PropertyDescriptor pd : sourceWrapper.getPropertyDescriptors()) {
            sourceKeyMap.put(pd.getName().toLowerCase(Locale.ROOT), pd.getName());
        }
        
        // 遍历target Bean属性，只复制空值
        for (PropertyDescriptor pd : targetWrapper.getPropertyDescriptors()) {
            String propertyName = pd.getName();
            String lowerKey = propertyName.toLowerCase(Locale.ROOT);
            
            if (PROPERTY_CLASS.equals(propertyName) || excludeList.contains(lowerKey)) {
                continue;
            }
            
            if (targetWrapper.isWritableProperty(propertyName)) {
                // 获取当前值
                Object currentValue = targetWrapper.getPropertyValue(propertyName);
                
                // 只有当当前值为null时才设置
                if (currentValue == null) {
                    String sourceKey = sourceKeyMap.get(lowerKey);
                    if (sourceKey != null && sourceWrapper.isReadableProperty(sourceKey)) {
                        Object sourceValue = sourceWrapper.getPropertyValue(sourceKey);
                        targetWrapper.setPropertyValue(propertyName, sourceValue);
                    }
                }
            }
        }
    }

}
