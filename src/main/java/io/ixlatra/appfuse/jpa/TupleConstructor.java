/*
 * Maps one JPA Tuple onto a new instance of entityType, writing each tuple element into it through
 * a PropertyMap keyed by the element's alias.
 */
package io.ixlatra.appfuse.jpa;

import io.ixlatra.appfuse.bean.PropertyMap;

import jakarta.persistence.Tuple;
import jakarta.persistence.TupleElement;

import java.lang.reflect.InvocationTargetException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public record TupleConstructor<T>(Class<T> entityType) {
    
    /**
     * Needs a no-arg constructor on entityType. Each tuple element is stored under its alias as
     * the property key. A reflection failure is thrown as an IllegalStateException.
     */
    public T construct(Tuple tuple) {
        
        T object = null;
        
        try {
            
            // A missing no-arg constructor surfaces as NoSuchMethodException and a throwing
            // constructor as InvocationTargetException, both rethrown below.
            object = entityType.getDeclaredConstructor().newInstance();
            
            PropertyMap propertyMap;
            // An entity that is itself a PropertyMap receives the values directly; any other
            // object is wrapped.
            if (object instanceof PropertyMap) {
                propertyMap = (PropertyMap) object;
            } else {
                propertyMap = new PropertyMap(object);
            }
            
            for (TupleElement<?> tupleElement : tuple.getElements()) {
                String key = tupleElement.getAlias();
                Object value = tuple.get(key);
                propertyMap.put(key, value);
            }
            
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new IllegalStateException(String.format("Failed to build. %s", e.getMessage()), e);
        }
        
        return object;
    }
}
