/*
 * Job: normal scopes and pseudo-scopes. Application-scoped beans behind lazy client proxies,
 * request-scoped beans per host call, dependent and singleton beans; scopes from stereotypes and
 * superclasses; unproxyable normal-scoped types fail deployment.
 */
package com.dradetor.cdi.tests.scopes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradetor.cdi.CdiClientProxy;
import com.dradetor.cdi.CdiRequestContext;
import com.dradetor.client.IGuiceContext;
import com.dradetor.client.scopes.CallScoper;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.ContextNotActiveException;
import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.inject.Stereotype;
import jakarta.enterprise.inject.UnproxyableResolutionException;
import jakarta.enterprise.inject.spi.CDI;
import jakarta.enterprise.inject.spi.DeploymentException;
import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScopesTest {
    static final List<Object> CREATED = new ArrayList<>(), DESTROYED = new ArrayList<>();

    public interface Api {
        Object self();
    }

    /** Records creation and destruction; self() returns the instance behind any proxy. */
    public static class Base {
        @PostConstruct
        void created() {
            CREATED.add(this);
        }

        @PreDestroy
        void destroyed() {
            DESTROYED.add(this);
        }

        /**
         * Called through a client proxy, this returns the underlying instance, which lets tests
         * compare real identities.
         */
        public Object self() {
            return this;
        }
    }

    @ApplicationScoped
    public static class Shared extends Base {
    }

    /**
     * A final class cannot be subclassed into a proxy, so it is reached through Api via a
     * java.lang.reflect.Proxy; it does not extend Base and is not recorded.
     */
    @ApplicationScoped
    public static final class FinalApi implements Api {
        @Override
        public Object self() {
            return this;
        }
    }

    @RequestScoped
    public static class PerCall extends Base {
    }

    public interface CallApi {
        Object self();
    }

    /**
     * Final and request-scoped, so it is proxied through CallApi; extending Base records its
     * destruction at call exit.
     */
    @RequestScoped
    public static final class FinalCallApi extends Base implements CallApi {
    }

    @Dependent
    public static class Fresh extends Base {
    }

    /**
     * Created while the first Holder is injected, after that Holder's Fresh, as the CREATED order
     * in the first test shows.
     */
    @Singleton
    public static class One extends Base {
    }

    @Dependent
    public static class Holder {
        @Inject
        Shared shared;
        @Inject
        PerCall perCall;
        @Inject
        Fresh fresh;
        @Inject
        One one;
    }

    /** Final normal-scoped classes injected through their interfaces. */
    @Dependent
    public static class ApiHolder {
        @Inject
        Api api;
        @Inject
        CallApi callApi;
    }

    @Stereotype
    @RequestScoped
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Action {
    }

    @Action
    public static class Acted extends Base {
    }

    @ApplicationScoped
    public static class Application extends Base {
    }

    /** Unannotated subclasses of an application-scoped class inherit its scope... */
    public static class InheritsApplication extends Application {
    }

    /** ...unless a class between them declares another scope. */
    @Dependent
    public static class DependentApplication extends Application {
    }

    /**
     * The abstract class re-declares a scope, so InheritsRequest takes request scope instead of
     * Application's.
     */
    @RequestScoped
    public abstract static class RequestApplication extends Application {
    }

    public static class InheritsRequest extends RequestApplication {
    }

    @BeforeEach
    void start() {
        CREATED.clear();
        DESTROYED.clear();
        // Each test gets a new container over this package; stop() tears it down.
        IGuiceContext.instance().inject("com.dradetor.cdi.tests.scopes");
    }

    @AfterEach
    void stop() {
        IGuiceContext.instance().destroy();
    }

    private static <T> T get(Class<T> type) {
        return CDI.current().select(type).get();
    }

    /**
     * Enters a call scope, checks that two calls reach the same instance within the call, and
     * returns it; exit() destroys it, so it then appears in DESTROYED.
     */
    private static Object inCall(Base bean) {
        var call = IGuiceContext.get(CallScoper.class);
        call.enter();
        try {
            assertSame(bean.self(), bean.self());
            return bean.self();
        } finally {
            call.exit();
        }
    }

    @Test
    void eachScopeSharesOrRenewsItsInstances() {
        var first = get(Holder.class);
        var second = get(Holder.class);
        assertTrue(CdiClientProxy.isProxy(first.shared));
        // Shared is behind a lazy proxy and PerCall needs an active call, so only the two Fresh
        // instances and One have been created so far.
        assertEquals(List.of(first.fresh, first.one, second.fresh), CREATED);
        assertSame(first.shared.self(), second.shared.self());
        // The first self() on Shared creates its instance, and the second Holder shares it, giving
        // 4.
        assertEquals(4, CREATED.size());
        assertNotSame(first.fresh, second.fresh);
        assertSame(first.one, second.one);
        // No call scope is entered, so the request-scoped proxy has no context to resolve against.
        assertThrows(ContextNotActiveException.class, first.perCall::self);
        var call = inCall(first.perCall);
        assertEquals(List.of(call), DESTROYED);
        // Each call gets its own request-scoped instance, and each is destroyed at its exit.
        assertNotSame(call, inCall(second.perCall));
        assertEquals(2, DESTROYED.size());
        Api api = get(Api.class);
        assertTrue(Proxy.isProxyClass(api.getClass()));
        assertSame(api.self(), get(Api.class).self());
    }

    @Test
    void requestContextActsOnTheCurrentCall() {
        var context = IGuiceContext.get(CdiRequestContext.class);
        var bean = get(Holder.class).perCall;
        var call = IGuiceContext.get(CallScoper.class);
        call.enter();
        try {
            var first = bean.self();
            // Destroys the current call's request-scoped instances mid-call; the next self()
            // creates a new one.
            context.destroyInstances();
            assertEquals(List.of(first), DESTROYED);
            assertNotSame(first, bean.self());
            // While the context is inactive, calls fail even though a call is entered;
            // reactivating it reuses the second instance.
            context.setActive(false);
            assertThrows(ContextNotActiveException.class, bean::self);
            context.setActive(true);
            bean.self();
        } finally {
            call.exit();
        }
        // Two destroyed: the first from destroyInstances and the second at call exit, since the
        // deactivate/reactivate round trip did not destroy it.
        assertEquals(2, DESTROYED.size());
    }

    @Test
    void scopesComeFromStereotypesAndSuperclasses() {
        // Outside a call, both fail, proving request scope came from the stereotype and from the
        // abstract superclass.
        assertThrows(ContextNotActiveException.class, get(Acted.class)::self);
        assertThrows(ContextNotActiveException.class, get(InheritsRequest.class)::self);
        assertNotSame(inCall(get(Acted.class)), inCall(get(Acted.class)));
        assertSame(get(InheritsApplication.class).self(), get(InheritsApplication.class).self());
        // The @Dependent on the subclass overrides the inherited application scope, so each lookup
        // creates a new instance.
        assertNotSame(get(DependentApplication.class).self(), get(DependentApplication.class).self());
    }

    @Test
    void finalClassesAreInjectedThroughTheirInterfaces() {
        var first = get(ApiHolder.class);
        var second = get(ApiHolder.class);
        assertTrue(Proxy.isProxyClass(first.api.getClass()));
        assertInstanceOf(FinalApi.class, first.api.self());
        assertSame(first.api.self(), second.api.self());
        var call = IGuiceContext.get(CallScoper.class);
        call.enter();
        Object perCall;
        try {
            perCall = assertInstanceOf(FinalCallApi.class, first.callApi.self());
            // Both holders' proxies reach the same FinalCallApi during one call; it is destroyed
            // at exit.
            assertSame(perCall, second.callApi.self());
        } finally {
            call.exit();
        }
        assertEquals(List.of(perCall), DESTROYED);
    }

    @Test
    void unproxyableNormalScopedTypesFailDeployment() {
        // start() already deployed the scopes package, so it is torn down before each failing
        // deployment is tried.
        stop();
        for (var failure : List.of(List.of("finalclass", "cannot subclass"), List.of("finalmethod", "final method"),
                List.of("privateconstructor", "inaccessible constructor"))) {
            var thrown = assertThrows(DeploymentException.class, () -> IGuiceContext.instance()
                    .inject("com.dradetor.cdi.tests.unproxyable." + failure.getFirst()));
            // The UnproxyableResolutionException must be the direct cause, and its message must
            // contain the listed text for that package.
            var cause = assertInstanceOf(UnproxyableResolutionException.class, thrown.getCause());
            assertTrue(cause.getMessage().contains(failure.getLast()), cause.getMessage());
        }
    }
}
