/*
 * Mutable data holder for one vehicle notification entry, with defaults for history, favorite and
 * serial.
 */
package com.daltalio.lottracker.notificationbubble

data class NotificationBubble(var vehicleName: String, var address: String, var voltageSpeed: String, var timeSince: String, var isLocationHistory: Boolean = true, var isFavorite: Boolean = false, var serialNumber: String = "")
