package com.callalin.core.requestpostman.result;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the JSON model classes. toMap() lists the instance fields of the concrete class and of
 * its model superclasses, by field name, in declaration order from the base down.
 */
public class NXClassInfo {

    /**
     * Static, transient and compiler-made fields (such as the outer reference of an inner class)
     * are left out, as Gson leaves them out. A field that cannot be read is skipped.
     */
    public Map<String, Object> toMap() {
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> cls = getClass(); cls != null && cls != NXClassInfo.class; cls = cls.getSuperclass()) {
            classes.add(0, cls);
        }

        Map<String, Object> map = new LinkedHashMap<>();
        for (Class<?> cls : classes) {
            for (Field field : cls.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    map.put(field.getName(), field.get(this));
                } catch (Exception e) {
                    // An unreadable field is left out of the map.
                }
            }
        }
        return map;
    }
}
