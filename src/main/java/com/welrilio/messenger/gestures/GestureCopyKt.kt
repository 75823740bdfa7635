/*
 * Supplies the user-visible text for gesture kinds and gesture events, each through uiText with a
 * resource id and an inline fallback literal. displayTitle and displayAction give a separate
 * string per kind, displayAcceptedTitle replaces the title for some kinds once a gesture is
 * accepted, and displayLabel picks between the title and the accepted title from an event's accept
 * flag.
 */
package com.welrilio.messenger.gestures

import com.welrilio.messenger.R
import com.welrilio.messenger.i18n.uiText

/**
 * The when has no else branch, so adding a GestureKind entry stops compilation until a title is
 * given here; displayAction below has the same rule.
 */
internal val GestureKind.displayTitle get() = when(this) {
    GestureKind.HANDSHAKE -> uiText(R.string.gesture_handshake, "Рукопожатие"); GestureKind.HUG -> uiText(R.string.copy_5f8c687e4d01, "Объятие"); GestureKind.TOAST -> uiText(R.string.copy_59405580d910, "Чокнуться"); GestureKind.FIST -> uiText(R.string.copy_04103fccb479, "Кулачок"); GestureKind.HIGHFIVE -> uiText(R.string.copy_9aa10eaa1871, "Дать пять")
    GestureKind.COFFEE -> uiText(R.string.copy_4f4fa815941d, "Тебе кофе"); GestureKind.BLANKET -> uiText(R.string.copy_929e034c4bd6, "Тёплый плед"); GestureKind.TOMATO -> uiText(R.string.copy_51aab6b817fc, "Лови помидор"); GestureKind.SHAKE -> uiText(R.string.copy_4a334176f44c, "Потормошить"); GestureKind.LISTEN -> uiText(R.string.copy_7d8d3b82f166, "Дать послушать") }
/**
 * HANDSHAKE, TOAST, FIST, HIGHFIVE, SHAKE and LISTEN use the same resource as their title, so
 * their action text and title text cannot differ.
 */
internal val GestureKind.displayAction get() = when(this) { GestureKind.HANDSHAKE -> uiText(R.string.gesture_handshake, "Рукопожатие"); GestureKind.HUG -> uiText(R.string.copy_d72b5c4cdeba, "Обнять"); GestureKind.TOAST -> uiText(R.string.copy_59405580d910, "Чокнуться"); GestureKind.FIST -> uiText(R.string.copy_04103fccb479, "Кулачок"); GestureKind.HIGHFIVE -> uiText(R.string.copy_9aa10eaa1871, "Дать пять"); GestureKind.COFFEE -> uiText(R.string.copy_e81804c3e2e1, "Кофе"); GestureKind.BLANKET -> uiText(R.string.copy_d2d66d820946, "Укрыть пледом"); GestureKind.TOMATO -> uiText(R.string.copy_8b2241089227, "Помидор"); GestureKind.SHAKE -> uiText(R.string.copy_4a334176f44c, "Потормошить"); GestureKind.LISTEN -> uiText(R.string.copy_7d8d3b82f166, "Дать послушать") }
/**
 * Only TOAST, FIST and HIGHFIVE get their own accepted text; every other kind falls back to
 * displayTitle, so an accepted HUG reads the same as a sent one.
 */
internal val GestureKind.displayAcceptedTitle get() = when(this) { GestureKind.TOAST -> uiText(R.string.copy_5f0dbc01a597, "Чокнулись"); GestureKind.FIST -> uiText(R.string.copy_3e2845aeda88, "Кулачками!"); GestureKind.HIGHFIVE -> uiText(R.string.copy_b7aa7d1fffbf, "Дали пять!"); else -> displayTitle }
/**
 * For an event with accept = true and kind TOAST this yields the accepted text, while the same
 * event with accept = false yields TOAST's plain title.
 */
internal val GestureEvent.displayLabel get() = if(accept) kind.displayAcceptedTitle else kind.displayTitle
