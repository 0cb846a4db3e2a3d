/*
 * Reports whether an Iris shader pack is in use, reaching Iris only through reflection so the
 * class loads without it. The loader check and API lookup run once during static initialization,
 * and active() queries that API on each call.
 */
package com.ralrivio.amnetic.client.render;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

public final class ShaderPackCompatibility {
    private static final boolean INSTALLED = FabricLoader.getInstance().isModLoaded("iris");
    /**
     * Must stay below INSTALLED, since findApi reads it during static initialization and would
     * otherwise see the default false.
     */
    private static final Method ACTIVE = findApi();

    private ShaderPackCompatibility() {
    }

    private static Method findApi() {
        if (!INSTALLED) {
            return null;
        }
        // Tries both known package names in order; the first class exposing isShaderPackInUse
        // wins.
        for (String className : new String[]{"net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi"}) {
            try {
                return Class.forName(className).getMethod("isShaderPackInUse");
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        return null;
    }

    public static boolean active() {
        if (!INSTALLED) {
            return false;
        }
        // Iris is present but its API can't be queried: assume a shader pack is in use.
        if (ACTIVE == null) {
            return true;
        }
        try {
            // getInstance is static, so it is invoked with a null receiver and looked up again on
            // every call.
            Object api = ACTIVE.getDeclaringClass().getMethod("getInstance").invoke(null);
            return (Boolean) ACTIVE.invoke(api);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return true;
        }
    }
}
