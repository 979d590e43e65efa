/*
 * Keeps a process-wide registry that maps string keys to generators, which build objects from
 * loose argument arrays, so callers can create entities by key alone. Registration rejects a key
 * already bound to a non-null generator. Lookup or generation for an unknown key returns null. The
 * map is a plain HashMap with no locking.
 */
package com.zenvelor.core;

import com.zenvelor.core.other.CodeMessageException;

import java.util.HashMap;

public class EntityGeneratorProtocol {

    private static final HashMap<String, EntityGenerator> generators;

    static {
        generators = new HashMap<>();
    }


    public interface EntityGenerator {

        <ENTITY> ENTITY generateEntity(Object... params) throws Exception;

        <RESULT> RESULT invokeStaticMethod(String name, Object[] params) throws Exception;

    }

    /**
     * The duplicate check uses get, so a key registered with a null value counts as free and can
     * be registered again.
     */
    public static void registerGenerator(String key, EntityGenerator value) throws Exception {
        if (generators.get(key) != null) {
            throw new CodeMessageException(257,
                    key + "已经存在，重复注册，请检查重复的Key值，防止代码无法正常运行。");
        }
        generators.put(key, value);
    }

    public static void unregisterGenerator(String key) {
        generators.remove(key);
    }

    public static EntityGenerator getGenerator(String key) {
        return generators.get(key);
    }

    /**
     * Returns null both for an unknown key and when the generator itself returns null, so callers
     * cannot tell the two apart.
     */
    public static <ENTITY> ENTITY generateEntity(String key, Object... params) throws Exception {
        EntityGenerator generator = generators.get(key);
        if (generator != null) {
            return generator.generateEntity(params);
        }
        return null;
    }


}
