/*
 * Part of the device stand-in (see Device): runs each test in a process of its own (a fresh
 * Robolectric sandbox, so the app's classes and their static state start anew), with Apache
 * HttpClient 4.5 (which the AndroidHttpClient stand-in hands its requests to) loaded from its own
 * jars, not from the old copies of some org.apache.http classes inside Robolectric's android-all,
 * and with the backend stand-in shared by all of them. The app's System.exit ends its process
 * (see Device.exitStatus), not the test JVM.
 */
package device;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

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
                // the screens that end the process: their System.exit goes to ProcessExit
                .addInstrumentedPackage("com.valtevo.me.client_modules.android.gui_client.InfoScreen")
                .addInstrumentedPackage("com.valtevo.me.client_modules.android.tools.AdminScreen")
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

    @Override
    protected Collection<Interceptor> findInterceptors() {
        List<Interceptor> all = new ArrayList<>(super.findInterceptors());
        all.add(new ProcessExit());
        return all;
    }

    /**
     * System.exit of the app ends its process, not the test JVM: the status goes to the system
     * property device.exit, where Device sees that the process has ended.
     */
    public static final class ProcessExit extends Interceptor {

        public ProcessExit() {
            super(new MethodRef("java.lang.System", "exit"));
        }

        public static void exit(int status) {
            System.setProperty("device.exit", Integer.toString(status));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            return MethodHandles.lookup().findStatic(ProcessExit.class, "exit", MethodType.methodType(void.class, int.class));
        }
    }
}
