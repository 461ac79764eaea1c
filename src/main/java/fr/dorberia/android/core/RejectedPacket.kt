/*
 * Thrown in this code when a route or packet fails validation.
 */
package fr.dorberia.android.core

class RejectedPacket : Exception()
