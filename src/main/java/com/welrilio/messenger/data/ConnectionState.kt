/*
 * Defines five connection states as enum constants, with no behaviour attached.
 */
package com.welrilio.messenger.data

enum class ConnectionState { LOCAL_ONLY, CONNECTING, ONLINE, OFFLINE, SERVER_UNREACHABLE }
