/*
 * Part of the device stand-in (see Device): runs each test in a process of its own (a fresh
 * Robolectric sandbox, so the app's classes and their static state start anew), with Apache
 * HttpClient 4.5 (which the AndroidHttpClient stand-in hands its requests to) loaded from its own
 * jars, not from the old copies of some org.apache.http classes inside Robolectric's android-all,
 * and with the backend stand-in shared by all of them.
 */
package device;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class DeviceRunner extends RobolectricTestRunner {

    public DeviceRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("standin.")
                .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }

    /** The device's geocoding service stands behind Android's Geocoder. */
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        Class<?>[] shadows = super.getExtraShadows(method);
        shadows = java.util.Arrays.copyOf(shadows, shadows.length + 1);
        shadows[shadows.length - 1] = DeviceGeocoder.class;
        return shadows;
    }
}
