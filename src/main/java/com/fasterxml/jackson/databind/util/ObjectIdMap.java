package com.fasterxml.jackson.databind.util;

import java.util.IdentityHashMap;

/**
 * Simple {@link java.util.IdentityHashMap} extension with methods for looking up
 * and inserting object ids.
 */
public class ObjectIdMap
    extends IdentityHashMap<Object, Object>
{
    /**
     * Expected size of 16 only presizes the table; the map still grows past it.
     */
    public ObjectIdMap() {
        super(16);
    }

    /**
     * Keys match by identity, not equals(), so equal but distinct POJOs get separate ids. Returns
     * null when no id is stored.
     */
    public Object findId(Object forPojo) {
        return get(forPojo);
    }

    /**
     * Replaces any id already stored for the same instance.
     */
    public void insertId(Object forPojo, Object id) {
        put(forPojo, id);
    }
}
