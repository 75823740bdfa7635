/*
 * Pages of the nearby section, listed as enum constants without behavior.
 */
package com.welrilio.messenger.ui

enum class NearbyPage { HOME, DIRECT, PEOPLE, QUEUE, PREPARATION, HELP }
