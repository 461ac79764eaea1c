/*
 * Three states a delivery can be marked with: queued, delivered or received.
 */
package fr.dorberia.android.core

enum class DeliveryStatus { QUEUED, DELIVERED, RECEIVED }
