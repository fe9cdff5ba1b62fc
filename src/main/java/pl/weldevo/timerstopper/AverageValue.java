package pl.weldevo.timerstopper;

/**
 * Mean of the last ten values put, 0 before any; the vibrometer's.
 */
class AverageValue extends pl.weldevo.newvibrometer.AverageValue {
}
