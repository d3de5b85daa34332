/*
 * The job tests' application module. It is open, so the container may reflect on and inject the
 * beans of every test package; each test starts the host over its own package. Every deployment
 * loads the build compatible extension it provides, which acts only for the bce tests.
 */
open module com.dradetor.cdi.tests {
    requires com.dradetor.cdi;
    requires jakarta.cdi;

    provides jakarta.enterprise.inject.build.compatible.spi.BuildCompatibleExtension
            with com.dradetor.cdi.tests.bce.TestExtension;
}
