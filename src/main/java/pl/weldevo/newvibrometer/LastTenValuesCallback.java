/*
 * Declares one callback that receives a single averaged float value.
 */
package pl.weldevo.newvibrometer;

public interface LastTenValuesCallback {
	public void twentyValuesGathered(float averageValue);
}
