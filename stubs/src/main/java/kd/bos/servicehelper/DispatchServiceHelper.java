/*
 * Stand-in of the kd.bos platform: calls a micro-service of an app. The class behind "<app>.<service>" is named in
 * the product's settings (cvp-config.properties, key "service.<app>.<service>"); the method is found by name
 * and argument count.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class DispatchServiceHelper {
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Properties settings = new Properties();
        try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/cvp-config.properties")) {
            settings.load(in);
            Class<?> service = Class.forName(settings.getProperty("service." + appId + "." + serviceName));
            for (Method m : service.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    @SuppressWarnings("unchecked")
                    T result = (T) m.invoke(service.getDeclaredConstructor().newInstance(), params);
                    return result;
                }
            }
            throw new IllegalArgumentException("no service method " + appId + "." + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
