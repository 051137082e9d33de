/*
 * Empty interface: it declares no methods or constants for implementers.
 */
package com.sydalia.net;

public interface CommunicatorListener {
}
