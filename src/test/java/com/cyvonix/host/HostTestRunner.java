package com.cyvonix.host;

import java.lang.reflect.Field;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host. Robolectric never loads "com.sun." classes into its sandbox, but the
 * app's web-request and path classes live in com.sun.me: they must share the sandbox with the rest of
 * the app, or they would see a second, uninitialised copy of it. org.apache.http comes from the class
 * path, where httpclient stands before android-all's older copies of some of its classes.
 */
public class HostTestRunner extends RobolectricTestRunner {
    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration c = super.createClassLoaderConfig(method);
        return new InstrumentationConfiguration((java.util.Map) field(c, "classNameTranslations"),
                (java.util.Collection) field(c, "interceptedMethods"), (java.util.Collection) field(c, "instrumentedPackages"),
                (java.util.Collection) field(c, "instrumentedClasses"), (java.util.Collection) field(c, "classesToNotAcquire"),
                (java.util.Collection) field(c, "packagesToNotAcquire"), (java.util.Collection) field(c, "classesToNotInstrument"),
                (java.util.Collection) field(c, "packagesToNotInstrument"), (String) field(c, "classesToNotInstrumentRegex")) {
            @Override
            public boolean shouldAcquire(String name) {
                return !name.startsWith("org.apache.http.") && (name.startsWith("com.sun.me.") || super.shouldAcquire(name));
            }
        };
    }

    private static Object field(Object o, String name) {
        try {
            Field f = InstrumentationConfiguration.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
