/*
 * Eager singleton that plays the Jakarta CDI role over Guice. Each call looks up the bean-manager
 * adapter through IGuiceContext and hands the work to its cdiRoot Instance, so lookups, handles
 * and destruction all follow the adapter's rules. The static CDI entry point reaches this
 * singleton through JakartaCDIProvider.
 */
package com.dradetor.cdi;

import com.dradetor.client.IGuiceContext;

import jakarta.enterprise.inject.Instance;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.util.TypeLiteral;

import java.lang.annotation.Annotation;
import java.util.Iterator;

/**
 * CDI façade. Every call delegates to the root {@link Instance} of the
 * {@link GuiceCDIBeanManagerAdapterImpl} obtained through
 * {@link IGuiceContext}; the façade itself holds no resolution state.
 */
public class GuicedCDI extends jakarta.enterprise.inject.spi.CDI<Object> {
    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final GuicedCDI INSTANCE = new GuicedCDI();
    public static GuicedCDI getInstance() { return INSTANCE; }
    private GuicedCDI() {}

    @Override
    public BeanManager getBeanManager() {
        // Looked up again on every call and never cached here, so it always follows the current
        // IGuiceContext.
        return IGuiceContext.get(GuiceCDIBeanManagerAdapterImpl.class);
    }

    @Override
    public <U> Instance<U> select(Class<U> subtype, Annotation... qualifiers) {
        return root().select(subtype, qualifiers);
    }

    @Override
    public <U> Instance<U> select(TypeLiteral<U> subtype, Annotation... qualifiers) {
        return root().select(subtype, qualifiers);
    }

    @Override
    public Instance<Object> select(Annotation... qualifiers) {
        return root().select(qualifiers);
    }

    @Override
    public boolean isUnsatisfied() {
        return root().isUnsatisfied();
    }

    @Override
    public boolean isAmbiguous() {
        return root().isAmbiguous();
    }

    @Override
    public void destroy(Object instance) {
        root().destroy(instance);
    }

    @Override
    public Handle<Object> getHandle() {
        return root().getHandle();
    }

    @Override
    public Iterable<? extends Handle<Object>> handles() {
        return root().handles();
    }

    @Override
    public Object get() {
        return root().get();
    }

    @Override
    public Iterator<Object> iterator() {
        return root().iterator();
    }

    private Instance<Object> root() {
        // The cast holds because GuiceCDIBeanManagerAdapterImpl extends
        // GuiceCDIBeanManagerAdapter; every public method goes through this root Instance.
        return ((GuiceCDIBeanManagerAdapter) getBeanManager()).cdiRoot;
    }
}
