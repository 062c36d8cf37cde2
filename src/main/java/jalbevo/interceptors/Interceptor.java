/*
 * Interceptors are configured by init from preferences and an engine, then started and stopped.
 */
package jalbevo.interceptors;

import java.util.prefs.Preferences;

import jalbevo.engine.Constants;
import jalbevo.engine.Engine;

public interface Interceptor extends Constants {
    boolean init(Preferences prefs, Engine engine);
    
    boolean start();
    
    boolean stop();
}
