/*
 * Job: interceptors.
 */
package com.dradetor.cdi.tests.interceptors;

import static jakarta.enterprise.inject.spi.InterceptionType.AROUND_CONSTRUCT;
import static jakarta.enterprise.inject.spi.InterceptionType.AROUND_INVOKE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dradetor.client.IGuiceContext;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.annotation.Priority;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.Stereotype;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.inject.spi.DefinitionException;
import jakarta.enterprise.inject.spi.DeploymentException;
import jakarta.enterprise.inject.spi.Interceptor;
import jakarta.interceptor.AroundConstruct;
import jakarta.interceptor.AroundInvoke;
import jakarta.interceptor.InvocationContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class InterceptorsTest {
    /**
     * Only the first test reads and clears this list. Entries that the other tests add are never
     * checked.
     */
    static final List<String> LOG = new ArrayList<>();

    @Stereotype
    @Logged
    @Retention(RetentionPolicy.RUNTIME)
    @interface Audited {
    }

    /** Runs second by priority, though first by name. */
    @Logged
    @jakarta.interceptor.Interceptor
    @Priority(20)
    static class Alpha {
        /**
         * The constructor's class is logged before proceed. After proceed, getTarget holds the new
         * Greeter, so "constructed" follows.
         */
        @AroundConstruct
        void construct(InvocationContext context) throws Exception {
            LOG.add("construct " + context.getConstructor().getDeclaringClass().getSimpleName());
            context.proceed();
            LOG.add(context.getTarget() instanceof Greeter ? "constructed" : "none");
        }

        @AroundInvoke
        Object invoke(InvocationContext context) throws Exception {
            // "by" is present only because Zulu, which runs earlier with priority 10, put it into
            // the context data. The log therefore reads "alpha zulu".
            LOG.add("alpha " + context.getContextData().get("by"));
            return context.proceed();
        }

        @PostConstruct
        void post(InvocationContext context) throws Exception {
            LOG.add("post");
            context.proceed();
        }

        @PreDestroy
        void pre(InvocationContext context) throws Exception {
            LOG.add("pre");
            context.proceed();
        }
    }

    @Logged
    @jakarta.interceptor.Interceptor
    @Priority(10)
    static class Zulu {
        /**
         * last keeps the most recent around-invoke context, so the test can inspect its target,
         * method and bindings after the call returns.
         */
        static InvocationContext last;

        @AroundInvoke
        Object invoke(InvocationContext context) throws Exception {
            last = context;
            context.getContextData().put("by", "zulu");
            Object[] parameters = context.getParameters();
            // Only one-argument calls are changed. Adding "!" to the Object turns it into a
            // String, so greet("bob") receives "bob!" and returns "hi bob!", which is then wrapped
            // to "[hi bob!]".
            if (parameters.length == 1) {
                parameters[0] += "!";
                context.setParameters(parameters);
            }
            return "[" + context.proceed() + "]";
        }
    }

    /**
     * Levels.one, whose note is "levels", is expected to return "one:1". Matching against this
     * binding therefore depends on value and not on note.
     */
    @Logged(value = 1, note = "one")
    @jakarta.interceptor.Interceptor
    @Priority(5)
    static class One {
        @AroundInvoke
        Object invoke(InvocationContext context) throws Exception {
            return "one:" + context.proceed();
        }
    }

    @Logged(3)
    @jakarta.interceptor.Interceptor
    @Priority(1)
    static class Swap {
        /**
         * Each test assigns this array before calling Params.add. Swap then hands it to
         * setParameters unchanged.
         */
        static Object[] replacement;

        @AroundInvoke
        Object invoke(InvocationContext context) throws Exception {
            context.setParameters(replacement);
            return context.proceed();
        }
    }

    @Audited
    @Dependent
    static class Greeter {
        public String greet(String name) {
            return "hi " + name;
        }

        @AroundInvoke
        Object own(InvocationContext context) throws Exception {
            LOG.add("own " + context.getMethod().getName());
            return context.proceed();
        }

        @PostConstruct
        void init() {
            LOG.add("init");
        }

        @PreDestroy
        void close() {
            LOG.add("close");
        }
    }

    @Logged(value = 1, note = "levels")
    @Dependent
    static class Levels {
        public String one() {
            return "1";
        }

        @Logged(2)
        public String two() {
            return "2";
        }

        @Logged
        public String zero() {
            return "0";
        }
    }

    @Dependent
    static class Params {
        @Logged(3)
        public String add(int number, String text) {
            return number + text;
        }
    }

    private static <T> Instance<T> start(Class<T> type) {
        // Every test deploys the whole package, so all four interceptors and all three beans are
        // active each time.
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.interceptors");
        return CDI.current().select(type);
    }

    @AfterEach
    void stop() {
        IGuiceContext.instance().destroy();
    }

    @Test
    void interceptorsWrapConstructionCallsAndLifecycleInPriorityOrder() {
        LOG.clear();
        Instance<Greeter> greeters = start(Greeter.class);
        Greeter greeter = greeters.get();
        // Construction follows a fixed order: the around-construct entries come first, then the
        // interceptor's post-construct, then the bean's own init.
        assertEquals(List.of("construct Greeter", "constructed", "post", "init"), LOG);
        assertEquals("[hi bob!]", greeter.greet("bob"));
        // The first four log entries belong to construction, so the invocation entries start at
        // index 4.
        assertEquals(List.of("alpha zulu", "own greet"), LOG.subList(4, 6));
        assertInstanceOf(Greeter.class, Zulu.last.getTarget());
        assertEquals("greet", Zulu.last.getMethod().getName());
        Logged logged = Audited.class.getAnnotation(Logged.class);
        assertEquals(Set.of(logged), Zulu.last.getInterceptorBindings());
        greeters.destroy(greeter);
        assertEquals(List.of("pre", "close"), LOG.subList(6, 8));

        var manager = CDI.current().getBeanManager();
        // resolveInterceptors sorts by ascending priority, so Zulu (10) comes before Alpha (20).
        // Only Alpha declares @AroundConstruct.
        assertEquals(List.of(Zulu.class, Alpha.class), manager.resolveInterceptors(AROUND_INVOKE, logged).stream()
                .map(Interceptor::getBeanClass).toList());
        assertEquals(List.of(Alpha.class), manager.resolveInterceptors(AROUND_CONSTRUCT, logged).stream()
                .map(Interceptor::getBeanClass).toList());
    }

    @Test
    void bindingsMatchOnBindingMembersAndMethodBindingsReplaceTheClassOnes() {
        Levels levels = start(Levels.class).get();
        assertEquals("one:1", levels.one());
        assertEquals("2", levels.two());
        assertEquals("[0]", levels.zero());
    }

    @Test
    void setParametersChecksCountAndTypes() {
        Params params = start(Params.class).get();
        // The Integer 7 fits the int slot by unboxing, and null is allowed for the String slot, so
        // the result is "7null".
        Swap.replacement = new Object[] {7, null};
        assertEquals("7null", params.add(1, "a"));
        // Each case is rejected for a different reason: too few values, a Long for the int slot,
        // null for the primitive, and an Integer for the String slot.
        for (Object[] bad : new Object[][] {{7}, {7L, "x"}, {null, "x"}, {7, 8}}) {
            Swap.replacement = bad;
            assertThrows(IllegalArgumentException.class, () -> params.add(1, "a"));
        }
    }

    @Test
    void nonDependentInterceptorsAndBindingsOnFinalMethodsFailDeployment() {
        assertThrows(DefinitionException.class,
                () -> IGuiceContext.instance().inject("com.dradetor.cdi.tests.interceptorsscoped"));
        // The final-method error arrives as a DeploymentException, and the DefinitionException is
        // its cause.
        assertInstanceOf(DefinitionException.class, assertThrows(DeploymentException.class,
                () -> IGuiceContext.instance().inject("com.dradetor.cdi.tests.interceptorsfinal")).getCause());
    }
}
