/*
 * Stand-in for the device's GL renderer (there is no GPU here). It takes every GL10 call and draws
 * nothing; it hands out texture ids from glGenTextures and counts the draw calls.
 */
package device;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class StandInGL {
    public static int draws;
    public static int textures;

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "glGenTextures" -> {
                    int[] ids = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) {
                        ids[(Integer) args[2] + i] = ++textures;
                    }
                }
                case "glDrawArrays", "glDrawElements" -> draws++;
            }
            Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return false;
            }
            // glGetString gives null here, where a real GL10 gives a string.
            return type.isPrimitive() && type != void.class ? 0 : null;
        });
    }
}
