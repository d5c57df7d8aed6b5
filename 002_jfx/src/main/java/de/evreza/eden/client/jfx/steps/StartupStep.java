/*
 * Contract for startup tasks: canRun() decides whether run() should be invoked.
 */
package de.evreza.eden.client.jfx.steps;

public interface StartupStep extends Runnable {

	public boolean canRun();

}
