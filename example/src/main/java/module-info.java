/*
 * The example application: an open module, so the container may reflect on and inject its beans.
 */
open module com.dradetor.example {
    requires com.dradetor.cdi;
    requires jakarta.cdi;
}
