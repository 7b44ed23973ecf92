/*
 * Contract with one no-argument, no-result method, getServerState.
 */
package hl.doctor.lib.services;

public interface NetServInterface {
    void getServerState();
}
