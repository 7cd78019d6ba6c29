/*
 * Builds Velocity engines whose only resource loader is a ModuleResourceLoader over the configured
 * module, and optionally names the runtime logger. The module is read when newVelocityEngine runs,
 * so setModule or setModuleHint must be called first. Each call creates a new loader and a new
 * initialised engine.
 */
package org.evdevia.http.velocity;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class VelocityEngineFactory {
    private Module module;
    private String loggerName;

    public VelocityEngine newVelocityEngine() {
        ResourceLoader loader = new ModuleResourceLoader(module);
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("resource.loader", "module");
        ve.setProperty("module.resource.loader.instance", loader);
        if (loggerName != null)
            ve.setProperty("runtime.log.name", loggerName);
        ve.init();
        return ve;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    /**
     * A Module is used as is, a Class gives its own module, and any other object gives the module
     * of its class. A null hint throws NullPointerException.
     */
    public void setModuleHint(Object moduleHint) {
        if (moduleHint instanceof Module mod)
            module = mod;
        else if (moduleHint instanceof Class<?> cls)
            module = cls.getModule();
        else
            module = moduleHint.getClass().getModule();
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

}
