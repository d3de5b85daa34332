/*
 * Injects the job's beans through its constructor, fields and an initializer method.
 */
package com.dradetor.cdi.tests.injection;

import com.dradetor.cdi.tests.injection.Beans.Box;
import com.dradetor.cdi.tests.injection.Beans.Counter;
import com.dradetor.cdi.tests.injection.Beans.Greeter;
import com.dradetor.cdi.tests.injection.Beans.Loud;
import com.dradetor.cdi.tests.injection.Beans.Recorder;
import com.dradetor.cdi.tests.injection.Beans.Store;
import com.dradetor.cdi.tests.injection.Beans.Ticket;
import com.dradetor.cdi.tests.injection.Beans.Tone;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

@Dependent
public class Client {
    public final Greeter greeter;
    public Store store;
    @Inject @Named public Greeter plainGreeter;
    @Inject @Default public Greeter byDefault;
    @Inject @Tone("casual") public Greeter casual;
    @Inject @Any public Box<String> text;
    /**
     * The wildcard accepts NumberBox, a Box<Integer>, and not TextBox, a Box<String>.
     */
    @Inject public Box<? extends Number> number;
    @Inject public Counter counter;
    @Inject public Counter sameCounter;
    @Inject public Provider<Ticket> tickets;
    @Inject public Recorder recorder;

    @Inject
    public Client(@Tone("formal") @Loud Greeter greeter) {
        this.greeter = greeter;
    }

    /**
     * MockStore at priority 20 outranks MemoryStore at 10, so it supplies the Store.
     */
    @Inject
    void initialize(Store store) {
        this.store = store;
    }
}
