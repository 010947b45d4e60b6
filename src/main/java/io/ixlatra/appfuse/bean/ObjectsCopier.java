/*
 * Copies collections element by element, deep-copying each non-null element with
 * ObjectCopier.clone so that every element keeps its own runtime class; the new container comes
 * from prepareTargetCollection.
 */
package io.ixlatra.appfuse.bean;

import java.util.ArrayList;
import java.util.Collection;

public class ObjectsCopier {

    private final ObjectCopier objectCopier;

    public ObjectsCopier() {
        this.objectCopier = new ObjectCopier();
    }

    public ObjectsCopier(ObjectCopier objectCopier) {
        this.objectCopier = objectCopier;
    }

    public <T extends Collection<E>, E> T clone(T collection) {
        if (collection == null) {
            // A null input still yields a new, empty ArrayList, because the fallback chain
            // rebuilds the ArrayList class passed as the source.
            return objectCopier.prepareTargetCollection(null, new ArrayList<>());
        }
        
        // 先创建新集合
        T newCollection = objectCopier.prepareTargetCollection(null, collection);
        
        // 然后复制内容
        copy(newCollection, collection);
        
        return newCollection;
    }

    /**
     * Appends to target without clearing it, and nulls keep their positions. Any RuntimeException
     * from cloning an element aborts the copy with ObjectCopyException, and elements already added
     * stay in target.
     */
    public <T> void copy(Collection<T> target, Collection<T> source) {
        if (target == null || source == null) {
            return;
        }
        
        // 遍历source集合，复制到target集合
        for (T item : source) {
            if (item == null) {
                target.add(null);
                continue;
            }
            
            try {
                target.add(objectCopier.clone(item));
            } catch (RuntimeException e) {
                // 元素类无法通过无参构造函数实例化时抛出异常
                throw new ObjectCopyException("Failed to copy collection elements. Ensure element class has a public no-arg constructor.", e);
            }
        }
    }

}
