package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs a test class inside the phone: JUnit finds the tests on the class as usual, and each
 * test runs on a copy of the class that MicroEmulator's MIDlet class loader loaded, so the
 * test sees the running game's own objects.
 */
public final class PhoneRunner extends BlockJUnit4ClassRunner {
    private final Class<?> inPhone;

    public PhoneRunner(Class<?> test) throws InitializationError {
        super(test);
        try {
            // Loading the test by name through the phone's loader gives a second class whose
            // references reach the running game's objects, not copies from JUnit's loader.
            inPhone = Phone.boot().loadClass(test.getName());
        } catch (ClassNotFoundException e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected Object createTest() throws Exception {
        return inPhone.getConstructor().newInstance();
    }

    @Override
    protected Statement methodInvoker(FrameworkMethod method, final Object test) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The FrameworkMethod belongs to JUnit's copy, so the no-arg method is looked up
                // again by name. The cause is rethrown so assertion failures report as themselves.
                Method m = inPhone.getMethod(method.getName());
                try {
                    m.invoke(test);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }
}
