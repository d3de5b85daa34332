/*
 * Implements a CreationalContext that remembers which objects must be destroyed or have their
 * children released. create hands construction to the CdiLifecycle, or simply calls the factory
 * when there is none. track records targets by identity, and release later destroys them or
 * releases their children, collecting every failure. push does nothing.
 */
package com.dradetor.cdi;

import com.google.inject.Key;

import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.spi.Bean;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

final class CdiCreationalContext<T> implements CreationalContext<T> {
   private final CdiLifecycle lifecycle;
   private final IdentityHashMap<Object, Boolean> targets = new IdentityHashMap<>();

   CdiCreationalContext( CdiLifecycle lifecycle ) {
      this.lifecycle = lifecycle;
   }

   @Override
   public void push( T incomplete ) {
   }

   <U> U create( Bean<?> bean, Supplier<U> factory, boolean include ) {
      return lifecycle == null ? factory.get()
              : lifecycle.create( CdiNormalContext.key( bean ), this, factory, include );
   }

   synchronized void track( Object target, boolean includeTarget ) {
      if ( lifecycle != null && lifecycle.tracks( target ) ) {
         // Repeated tracking combines the flags with OR: track(x, false) followed by track(x,
         // true) leaves x marked for full destruction.
         targets.merge( target, includeTarget, Boolean::logicalOr );
      }
   }

   synchronized CdiLifecycle.Product product( Bean<?> bean, Object value ) {
      Object key = CdiNormalContext.key( bean );
      // A linear scan that matches a Product by bean key and by identity of its value.
      for ( Object target : targets.keySet() ) {
         if ( target instanceof CdiLifecycle.Product product
                 && product.key().equals( key ) && product.value() == value ) {
            return product;
         }
      }
      return null;
   }

   void dispose( CdiLifecycle.Product product ) {
      lifecycle.destroy( product );
   }

   @Override
   public void release() {
      IdentityHashMap<Object, Boolean> pending;
      synchronized ( this ) {
         // Copying and clearing under the lock lets destroy callbacks run outside the monitor, and
         // a second release finds nothing left to do.
         pending = new IdentityHashMap<>( targets );
         targets.clear();
      }
      RuntimeException failures = null;
      for ( Map.Entry<Object, Boolean> entry : pending.entrySet() ) {
         try {
            // A true flag destroys the target itself; false releases only its dependents.
            if ( entry.getValue() ) lifecycle.destroy( entry.getKey() );
            else lifecycle.releaseChildren( entry.getKey() );
         } catch ( RuntimeException | Error failure ) {
            if ( failures == null ) {
               failures = new IllegalStateException( "Could not release dependent instances" );
            }
            // Every entry is still processed; all failures surface as suppressed exceptions of one
            // IllegalStateException.
            failures.addSuppressed( failure );
         }
      }
      if ( failures != null ) throw failures;
   }
}
